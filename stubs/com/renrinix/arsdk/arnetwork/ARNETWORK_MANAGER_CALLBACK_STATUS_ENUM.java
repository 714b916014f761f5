// Stand-in for the SDK's reason ARNetworkManager.onCallback is called for a sent frame.
package com.renrinix.arsdk.arnetwork;

public enum ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM
{
    ARNETWORK_MANAGER_CALLBACK_STATUS_SENT,
    ARNETWORK_MANAGER_CALLBACK_STATUS_ACK_RECEIVED,
    ARNETWORK_MANAGER_CALLBACK_STATUS_TIMEOUT,
    ARNETWORK_MANAGER_CALLBACK_STATUS_CANCEL,
    /** Last call for a frame: its data and custom data may be released. */
    ARNETWORK_MANAGER_CALLBACK_STATUS_FREE
}
