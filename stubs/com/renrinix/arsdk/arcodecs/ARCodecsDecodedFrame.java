/*
 * Stand-in for the SDK's video codecs library (arcodecs): a decoded picture as planes (Y, U, V
 * for YUV output), its size and the flags copied from the encoded frame. Plain stand-in: see
 * ARCodecsManager; as nothing is decoded, the component array stays null.
 */
package com.renrinix.arsdk.arcodecs;

public class ARCodecsDecodedFrame
{
    private ARCodecsDecodedFrameComponent[] componentArray;
    private int width;
    private int height;
    private long missed;
    private boolean isIFrame;

    public ARCodecsDecodedFrameComponent[] getComponentArray()
    {
        return componentArray;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public long getMissed()
    {
        return missed;
    }

    public void setMissed(long missed)
    {
        this.missed = missed;
    }

    public boolean isIFrame()
    {
        return isIFrame;
    }

    public void setIsIFrame(boolean isIFrame)
    {
        this.isIFrame = isIFrame;
    }
}
