/*
 * Single callback that receives a bitmap once a snapshot is ready.
 */
package com.renrinix.freeflight3.flightplan;

import android.graphics.Bitmap;

public interface OnSnapshotReadyListener
{
	void onSnapshotReady(Bitmap bitmap);
}
