/*
 * Stand-in for the SDK's video stream library (arstream), a plain stand-in: the sending side of a
 * video stream. Only its network buffer layout is used (by the router, which plays the device
 * towards the controller); it matches ARStreamReader.newDataARNetworkIOBufferParam.
 */
package com.renrinix.arsdk.arstream;

import com.renrinix.arsdk.arnetwork.ARNetworkIOBufferParam;

public class ARStreamSender
{
    private ARStreamSender()
    {
    }

    /** Send-side buffer for the video fragments. */
    public static ARNetworkIOBufferParam newDataARNetworkIOBufferParam(int bufferId, int maxFragmentSize, int maxNumberOfFragment)
    {
        return ARStreamReader.newDataARNetworkIOBufferParam(bufferId, maxFragmentSize, maxNumberOfFragment);
    }
}
