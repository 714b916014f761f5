// Stand-in for the SDK's kind of frame an ARNetwork buffer carries.
package com.renrinix.arsdk.arnetworkal;

public enum ARNETWORKAL_FRAME_TYPE_ENUM
{
    ARNETWORKAL_FRAME_TYPE_ACK,
    /** Sent once, not acknowledged. */
    ARNETWORKAL_FRAME_TYPE_DATA,
    ARNETWORKAL_FRAME_TYPE_DATA_LOW_LATENCY,
    /** Acknowledged by the other end. */
    ARNETWORKAL_FRAME_TYPE_DATA_WITH_ACK
}
