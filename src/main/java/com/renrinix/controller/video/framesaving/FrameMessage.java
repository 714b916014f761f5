/*
 * Pairs one frame's raw bytes with the timestamp line written beside them in the log.
 */
package com.renrinix.controller.video.framesaving;

import android.support.annotation.NonNull;

public class FrameMessage
{
    public final byte[] mjpeg;
    public final String timestamp;

    public FrameMessage(byte[] mjpeg, @NonNull String timestamp)
    {
        this.mjpeg = mjpeg;
        this.timestamp = timestamp;
    }
}
