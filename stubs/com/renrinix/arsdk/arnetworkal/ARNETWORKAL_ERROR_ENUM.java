// Stand-in for the SDK's result of the network abstraction layer (ARNetworkALManager) calls.
package com.renrinix.arsdk.arnetworkal;

public enum ARNETWORKAL_ERROR_ENUM
{
    ARNETWORKAL_OK,
    ARNETWORKAL_ERROR,
    ARNETWORKAL_ERROR_BAD_PARAMETER
}
