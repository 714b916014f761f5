/*
 * Pairs a native data buffer with per-frame metadata. Only the availability flag is synchronized;
 * the I-frame flag and the missed count are plain fields.
 */
package com.renrinix.controller.stream;

import com.renrinix.arsdk.arsal.ARNativeData;

/**
 * One encoded video frame: the stream reader writes into its buffer, the pool hands it out while
 * it is available, and the I-frame flag and the count of missed frames travel with it.
 */
public class ARFrame extends ARNativeData
{
    /**
     * A new frame starts available, so it can be handed out at once.
     */
    private boolean available = true;
    private boolean iFrame;
    private long missed;

    public ARFrame()
    {
        super();
    }

    public ARFrame(int capacity)
    {
        super(capacity);
    }

    /**
     * Read and written under the frame's monitor, unlike the metadata below.
     */
    public synchronized boolean isAvailable()
    {
        return available;
    }

    public synchronized void setAvailable(boolean available)
    {
        this.available = available;
    }

    public boolean isIFrame()
    {
        return iFrame;
    }

    public void setIFrame(boolean iFrame)
    {
        this.iFrame = iFrame;
    }

    /**
     * Number of frames lost before this one; the decoder waits for the next I-frame when it is
     * not 0.
     */
    public long getMissed()
    {
        return missed;
    }

    public void setMissed(long missed)
    {
        this.missed = missed;
    }
}
