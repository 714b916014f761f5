// Stand-in for the SDK's answer of ARNetworkManager.onCallback: what to do with a frame whose
// acknowledgement timed out.
package com.renrinix.arsdk.arnetwork;

public enum ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM
{
    ARNETWORK_MANAGER_CALLBACK_RETURN_DEFAULT,
    ARNETWORK_MANAGER_CALLBACK_RETURN_RETRY,
    ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP,
    ARNETWORK_MANAGER_CALLBACK_RETURN_FLUSH
}
