/*
 * Stand-in for the SDK's video stream library (arstream): why the reader hands a frame buffer
 * back to its listener. See ARStreamReader.
 */
package com.renrinix.arsdk.arstream;

public enum ARSTREAM_READER_CAUSE_ENUM
{
    /** The buffer holds a complete frame. */
    ARSTREAM_READER_CAUSE_FRAME_COMPLETE(0),
    /** The buffer is too small for the incoming frame: the listener returns a bigger one. */
    ARSTREAM_READER_CAUSE_FRAME_TOO_SMALL(1),
    /** The content of the too-small buffer has been copied into the new one. */
    ARSTREAM_READER_CAUSE_COPY_COMPLETE(2),
    /** The reader stops and no longer uses the buffer. */
    ARSTREAM_READER_CAUSE_CANCEL(3),
    ARSTREAM_READER_CAUSE_MAX(4);

    private final int value;

    ARSTREAM_READER_CAUSE_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
