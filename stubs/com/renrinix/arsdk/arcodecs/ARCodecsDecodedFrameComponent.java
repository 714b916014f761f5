/*
 * Stand-in for the SDK's video codecs library (arcodecs): one plane of a decoded picture (its
 * bytes and the length of one line in bytes). Plain stand-in: see ARCodecsManager.
 */
package com.renrinix.arsdk.arcodecs;

public class ARCodecsDecodedFrameComponent
{
    private final byte[] data;
    private final int lineSize;

    public ARCodecsDecodedFrameComponent(byte[] data, int lineSize)
    {
        this.data = data;
        this.lineSize = lineSize;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getlineSize()
    {
        return lineSize;
    }
}
