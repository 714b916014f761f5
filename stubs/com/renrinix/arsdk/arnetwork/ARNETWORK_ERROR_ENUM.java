// Stand-in for the SDK's result of ARNetworkManager calls.
package com.renrinix.arsdk.arnetwork;

public enum ARNETWORK_ERROR_ENUM
{
    ARNETWORK_OK,
    ARNETWORK_ERROR,
    /** No buffer of that id in this manager. */
    ARNETWORK_ERROR_ID_UNKNOWN,
    /** Nothing came in the buffer before the timeout. */
    ARNETWORK_ERROR_BUFFER_EMPTY,
    /** The manager is stopped. */
    ARNETWORK_ERROR_MANAGER_STOPPED
}
