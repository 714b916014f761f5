/*
 * Stand-in for the SDK's sync library (arsync): told once the report upload is over, with its
 * status (an ARSYNC_ERROR_ENUM value: ARSYNC_OK's when every report was sent).
 */
package com.renrinix.arsdk.arsync;

public interface ARSyncMacgyverListener
{
    void onFinishReports(int status);
}
