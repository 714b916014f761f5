/*
 * Stand-in for the SDK's video codecs library (arcodecs), a plain stand-in: the real decoder is a
 * native H264/MJPEG library that can't be had here, and the stand-in devices send no video. The
 * manager pulls each encoded frame through getNextDataCallback() as the decoder would, but decodes
 * nothing: decode() always answers false and leaves the output frame untouched.
 */
package com.renrinix.arsdk.arcodecs;

import com.renrinix.arsdk.arsal.ARNativeData;

public abstract class ARCodecsManager
{
    private final ARCODECS_TYPE_ENUM type;
    private boolean disposed;

    public ARCodecsManager(ARCODECS_TYPE_ENUM type)
    {
        this.type = type;
    }

    /** Supplies the next encoded frame to decode. */
    public abstract ARNativeData getNextDataCallback();

    /**
     * Takes the next encoded frame and decodes it into frame.
     *
     * @return true when a picture was decoded; always false here
     */
    public boolean decode(ARCodecsDecodedFrame frame)
    {
        if (disposed || type == ARCODECS_TYPE_ENUM.eARCODECS_TYPE_UNKNOWN_ENUM_VALUE)
        {
            return false;
        }
        getNextDataCallback();
        return false;
    }

    public void dispose()
    {
        disposed = true;
    }
}
