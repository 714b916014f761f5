/*
 * Receives stream frames from an ARStreamReader, which runs on its own data and acknowledgement
 * threads, and queues the completed frames for a consumer. Frames come from a fixed pool of 40:
 * the reader fills the frame it was last given, and each didUpdateFrameStatus call returns the
 * frame it should use next. Consumers take completed frames with getFrame, getFrameWithTimeout or
 * tryGetFrame and must return each one with freeFrame, or the pool can run out. startStream and
 * stopStream bracket a session, and dispose releases the pool.
 */
package com.renrinix.controller.video;

import com.renrinix.arsdk.arnetwork.ARNetworkManager;
import com.renrinix.arsdk.arsal.ARNativeData;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.arsdk.arstream.ARSTREAM_READER_CAUSE_ENUM;
import com.renrinix.arsdk.arstream.ARStreamReader;
import com.renrinix.arsdk.arstream.ARStreamReaderListener;
import com.renrinix.controller.stream.ARFrame;
import com.renrinix.controller.stream.ARStreamPool;
import com.renrinix.controller.stream.ARStreamQueue;
import com.renrinix.controller.video.framesaving.FrameSaver;

public class ARStreamManager implements ARStreamReaderListener
{
    private static final String TAG = ARStreamManager.class.getSimpleName();

    private static final int nbFramesInPool = 40;

    private ARNetworkManager netManager;
    private int dataBufferId;
    private int ackBufferId;
    private int fragmentSize;
    private int maxAckInterval;
    private ARStreamReader streamReader;
    private boolean running;
    /**
     * Holds a frame the reader has outgrown until the reader reports COPY_COMPLETE for the larger
     * frame.
     */
    private ARFrame oldFrame = null;
    private ARStreamPool framePool = new ARStreamPool (nbFramesInPool);
    private ARStreamQueue readyQueue = new ARStreamQueue (nbFramesInPool, true);

    private Thread dataThread;
    private Thread ackThread;

    /**
     * Kept across sessions: while true, each startStream creates a new FrameSaver.
     */
    private boolean saveFrames;
    private FrameSaver frameSaver;

        /*
     * Constructor
     */

    public ARStreamManager(ARNetworkManager netManager, int dataBufferId, int ackBufferId, int maxFragmentSize, int maxAckInterval)
    {
        super ();
        this.netManager = netManager;
        this.running = false;
        this.dataBufferId = dataBufferId;
        this.ackBufferId = ackBufferId;
        this.fragmentSize = maxFragmentSize;
        this.maxAckInterval = maxAckInterval;
    }

	/*
     * Public methods
	 */

    public void startStream()
    {
        if (!running)
        {
            // The reader needs a buffer to fill from the start; later buffers are supplied through
            // didUpdateFrameStatus.
            ARFrame firstFrame = framePool.getNextFreeFrame ();
            streamReader = new ARStreamReader (netManager, dataBufferId, ackBufferId, firstFrame, this, fragmentSize, maxAckInterval);

            dataThread = new Thread (streamReader.getDataRunnable ());
            ackThread = new Thread (streamReader.getAckRunnable ());

            dataThread.start ();
            ackThread.start ();

            if (saveFrames)
            {
                startSavingFrames ();
            }

            running = true;
        }
    }

    public void enableFrameSaving()
    {
        // If the stream is not running, only the flag is set and the saver starts with the next
        // startStream; the !saveFrames check avoids creating a second saver.
        if (running && !saveFrames)
        {
            startSavingFrames ();
        }
        saveFrames = true;
    }

    public void disableFrameSaving()
    {
        saveFrames = false;
        // stopSavingFrames does nothing when no saver exists, so this works whether or not a
        // stream is running.
        stopSavingFrames ();
    }

    private void startSavingFrames()
    {
        frameSaver = new FrameSaver ();
        frameSaver.startSavingFrames ();
    }

    private void stopSavingFrames()
    {
        if (frameSaver != null)
        {
            frameSaver.stopSavingFrames ();
            frameSaver = null;
        }
    }

    public void stopStream()
    {
        if (running)
        {
            // Both threads are joined before dispose so the reader is not released while its
            // runnables still run; if a join is interrupted, dispose still goes ahead.
            streamReader.stop ();
            try
            {
                dataThread.join ();
                ackThread.join ();
            } 
            catch (InterruptedException e)
            {
                e.printStackTrace ();
            }

            boolean ok = streamReader.dispose ();

            if (!ok)
            {
                ARSALPrint.e (TAG, "Error while closing ARStreamReader");
            }

            if (saveFrames)
            {
                stopSavingFrames ();
            }

            running = false;
        }
    }

    public void dispose()
    {
        framePool.dispose ();
    }

    public void freeFrame(ARFrame frame)
    {
        if (frame != null)
        {
            // Marks the frame free so the pool can hand it to the reader again; a null frame is
            // ignored.
            frame.setAvailable (true);
        }
    }

    public ARFrame getFrame() throws InterruptedException
    {
        return readyQueue.pop ();
    }

    public ARFrame getFrameWithTimeout(long timeout)
    {
        return readyQueue.popWithTimeout (timeout);
    }

    public ARFrame tryGetFrame()
    {
        return readyQueue.tryPop ();
    }

	/*
	 * ARStreamReader Listener methods 
	 * @see com.renrinix.arsdk.arstream.ARStreamReaderListener#didUpdateFrameStatus(com.renrinix.arsdk.arstream.ARSTREAM_READER_CAUSE_ENUM, com.renrinix.arsdk.arsal.ARNativeData, boolean, int, int)
	 */
    
    @Override
    public ARNativeData didUpdateFrameStatus(ARSTREAM_READER_CAUSE_ENUM cause, ARNativeData currentFrame, boolean isFlushFrame, int nbSkippedFrames, int newBufferCapacity)
    {
        // The reader reports the native buffer it was filling, which is mapped back to its pool
        // frame.
        ARFrame frame = framePool.getFrameFromData (currentFrame);

        if (frame != null)
        {
            switch (cause)
            {
                case ARSTREAM_READER_CAUSE_FRAME_COMPLETE:
                    // The reader's flush flag is stored as the frame's I-frame marker.
                    frame.setIFrame (isFlushFrame);
                    if (saveFrames && frameSaver != null)
                    {
                        frameSaver.saveFrame (frame);
                    }
                    readyQueue.push (frame);
                    // The completed frame now belongs to the queue, so a fresh frame is returned
                    // for the next data; this can be null when every pool frame is in use.
                    frame = framePool.getNextFreeFrame ();
                    break;
                case ARSTREAM_READER_CAUSE_FRAME_TOO_SMALL:
                    // The current frame is too small. It is kept in oldFrame and a new frame of at
                    // least newBufferCapacity is returned: a reader needing 8192 bytes gets a
                    // frame grown to at least 8192.
                    oldFrame = frame;
                    frame = framePool.getNextFreeFrame ();
                    if (frame != null)
                    {
                        frame.ensureCapacityIsAtLeast (newBufferCapacity);
                    }
                    else
                    {
                        ARSALPrint.e (TAG, "there is no free frame");
                    }

                    break;
                case ARSTREAM_READER_CAUSE_COPY_COMPLETE:
                    // The reader is done with the old, smaller frame, so it goes back to the pool;
                    // the current frame is returned so the reader keeps filling it.
                    if (oldFrame != null)
                    {
                        oldFrame.setAvailable (true);
                        oldFrame = null;
                    }
                    break;
                case ARSTREAM_READER_CAUSE_CANCEL:
                    // The reader no longer uses the cancelled frame: it goes back to the pool and
                    // is not returned, so it cannot be handed out twice.
                    frame.setAvailable (true);
                    frame = null;
                    break;
                // Other causes return the same frame, so the reader keeps using it.
                default:
                    break;
            }
        }
        else
        {
            // A buffer unknown to the pool yields null.
            ARSALPrint.e (TAG, "error current frame not found in the frame pool");
        }

        return frame;
    }
}
