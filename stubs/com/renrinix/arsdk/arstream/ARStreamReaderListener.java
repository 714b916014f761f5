/*
 * Stand-in for the SDK's video stream library (arstream): the listener an ARStreamReader hands
 * its frame buffers to.
 */
package com.renrinix.arsdk.arstream;

import com.renrinix.arsdk.arsal.ARNativeData;

public interface ARStreamReaderListener
{
    /**
     * @return the buffer the reader goes on filling (at least newBufferCapacity bytes after
     * FRAME_TOO_SMALL)
     */
    ARNativeData didUpdateFrameStatus(ARSTREAM_READER_CAUSE_ENUM cause, ARNativeData currentFrame, boolean isFlushFrame, int nbSkippedFrames, int newBufferCapacity);
}
