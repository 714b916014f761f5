/*
 * Stand-in for the SDK's video stream library (arstream), a plain stand-in: the reader would
 * rebuild video frames from the fragments arriving on a network buffer and send acks on another.
 * The stand-in devices send no video, so its data and ack loops run until stop() and deliver no
 * frame; on stop the data loop hands the buffer it holds back to the listener with
 * ARSTREAM_READER_CAUSE_CANCEL.
 */
package com.renrinix.arsdk.arstream;

import com.renrinix.arsdk.arnetwork.ARNetworkIOBufferParam;
import com.renrinix.arsdk.arnetwork.ARNetworkManager;
import com.renrinix.arsdk.arnetworkal.ARNETWORKAL_FRAME_TYPE_ENUM;
import com.renrinix.arsdk.arsal.ARNativeData;

public class ARStreamReader
{
    /** Default longest time in ms between two acks; 0 acks every fragment. */
    public static final int DEFAULT_MAX_ACK_INTERVAL = 0;

    /** Frame number (2 bytes), flags, fragment number and fragments per frame (1 byte each). */
    static final int FRAGMENT_HEADER_SIZE = 5;
    /** Frame number (2 bytes) and a 128-bit mask of the fragments received. */
    private static final int ACK_SIZE = 18;

    private final ARStreamReaderListener listener;
    private final Object lock = new Object();
    private ARNativeData currentFrame;
    private boolean stopped;
    private int runningLoops;

    public ARStreamReader(ARNetworkManager netManager, int dataBufferId, int ackBufferId, ARNativeData frameBuffer, ARStreamReaderListener listener, int maxFragmentSize, int maxAckInterval)
    {
        this.listener = listener;
        this.currentFrame = frameBuffer;
    }

    /** Receive-side buffer for the video fragments. */
    public static ARNetworkIOBufferParam newDataARNetworkIOBufferParam(int bufferId, int maxFragmentSize, int maxNumberOfFragment)
    {
        return new ARNetworkIOBufferParam(bufferId, ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA, 0,
                ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER, ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER,
                maxNumberOfFragment, maxFragmentSize + FRAGMENT_HEADER_SIZE, true);
    }

    /** Send-side buffer for the acks: one cell, the newest ack overwrites an unsent one. */
    public static ARNetworkIOBufferParam newAckARNetworkIOBufferParam(int bufferId)
    {
        return new ARNetworkIOBufferParam(bufferId, ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA, 0,
                ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER, ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER,
                1, ACK_SIZE, true);
    }

    public Runnable getDataRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                waitForStop();
                ARNativeData frame;
                synchronized (lock)
                {
                    frame = currentFrame;
                    currentFrame = null;
                }
                if (frame != null)
                {
                    listener.didUpdateFrameStatus(ARSTREAM_READER_CAUSE_ENUM.ARSTREAM_READER_CAUSE_CANCEL, frame, false, 0, 0);
                }
                loopEnded();
            }
        };
    }

    public Runnable getAckRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                waitForStop();
                loopEnded();
            }
        };
    }

    private void waitForStop()
    {
        synchronized (lock)
        {
            runningLoops++;
            while (!stopped)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private void loopEnded()
    {
        synchronized (lock)
        {
            runningLoops--;
            lock.notifyAll();
        }
    }

    /** Ends both loops. */
    public void stop()
    {
        synchronized (lock)
        {
            stopped = true;
            lock.notifyAll();
        }
    }

    /**
     * @return false while a loop is still running (call stop() and wait for the threads first)
     */
    public boolean dispose()
    {
        synchronized (lock)
        {
            return runningLoops == 0;
        }
    }
}
