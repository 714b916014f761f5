// Stand-in for the SDK's ARNetworkManager: carries the frames of a connection in-process. The
// input buffers (inputParamArray) are the ones this side sends on, the output buffers the ones it
// reads. sendData() queues a copy of the bytes; m_sendingRunnable (run it on a thread, as with the
// SDK) hands each frame to the far end and then calls onCallback (SENT, ACK_RECEIVED for an
// acknowledged buffer, FREE). The far end is another manager of this process whose link ports are
// the mirror of this one's (it gets the frame in its output buffer of the same id), else the
// stand-in device (ARStandInDevice), which queues its answers in this manager's output buffers;
// it takes the commands of the data buffers, not what a low-latency buffer streams (sound).
// readDataWithTimeout() takes the oldest frame of an output buffer.
package com.renrinix.arsdk.arnetwork;

import com.renrinix.arsdk.arnetworkal.ARNETWORKAL_FRAME_TYPE_ENUM;
import com.renrinix.arsdk.arnetworkal.ARNetworkALManager;
import com.renrinix.arsdk.arsal.ARNativeData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ARNetworkManager
{
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final List<ARNetworkManager> RUNNING = new CopyOnWriteArrayList<ARNetworkManager>();

    private final long cId = NEXT_ID.getAndIncrement();
    private final ARNetworkALManager alManager;
    private final Map<Integer, ARNetworkIOBufferParam> inputs = new ConcurrentHashMap<Integer, ARNetworkIOBufferParam>();
    private final Map<Integer, ARNetworkIOBufferParam> outputs = new ConcurrentHashMap<Integer, ARNetworkIOBufferParam>();
    private final Map<Integer, BlockingQueue<byte[]>> received = new ConcurrentHashMap<Integer, BlockingQueue<byte[]>>();
    private final BlockingQueue<Runnable> toSend = new LinkedBlockingQueue<Runnable>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final boolean initialized;
    private ARStandInDevice device;

    public final Runnable m_sendingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                while (stopped.getCount() > 0)
                {
                    Runnable frame = toSend.poll(100, TimeUnit.MILLISECONDS);
                    if (frame != null)
                    {
                        frame.run();
                    }
                }
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
    };

    /** Frames arrive in the output buffers directly; this runnable only lasts until stop(). */
    public final Runnable m_receivingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                stopped.await();
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
    };

    public ARNetworkManager(ARNetworkALManager osSpecificManager, ARNetworkIOBufferParam[] inputParamArray, ARNetworkIOBufferParam[] outputParamArray, int timeBetweenPingsMs)
    {
        alManager = osSpecificManager;
        boolean ok = (osSpecificManager != null) && (inputParamArray != null) && (outputParamArray != null);
        for (ARNetworkIOBufferParam param : ok ? inputParamArray : new ARNetworkIOBufferParam[0])
        {
            ok &= (param != null) && (inputs.put(param.getId(), param) == null);
        }
        for (ARNetworkIOBufferParam param : ok ? outputParamArray : new ARNetworkIOBufferParam[0])
        {
            ok &= (param != null) && (outputs.put(param.getId(), param) == null);
            if (ok)
            {
                received.put(param.getId(), new LinkedBlockingQueue<byte[]>());
            }
        }
        initialized = ok;
        if (ok)
        {
            RUNNING.add(this);
        }
    }

    public boolean isCorrectlyInitialized()
    {
        return initialized;
    }

    public long getCId()
    {
        return cId;
    }

    public ARNETWORK_ERROR_ENUM sendData(final int inputBufferID, final ARNativeData data, final Object customData, boolean doDataCopy)
    {
        final ARNetworkIOBufferParam param = inputs.get(inputBufferID);
        if (param == null)
        {
            return ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR_ID_UNKNOWN;
        }
        if (!isRunning() || data == null || !data.isValid())
        {
            return isRunning() ? ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR : ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR_MANAGER_STOPPED;
        }
        final byte[] bytes = data.getByteData();
        toSend.add(new Runnable()
        {
            @Override
            public void run()
            {
                deliver(inputBufferID, bytes);
                ARNativeData sent = new ARNativeData(bytes.length);
                System.arraycopy(bytes, 0, sent.getData(), 0, bytes.length);
                sent.setUsedSize(bytes.length);
                onCallback(inputBufferID, sent, ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM.ARNETWORK_MANAGER_CALLBACK_STATUS_SENT, customData);
                if (param.getDataType() == ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA_WITH_ACK)
                {
                    onCallback(inputBufferID, sent, ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM.ARNETWORK_MANAGER_CALLBACK_STATUS_ACK_RECEIVED, customData);
                }
                onCallback(inputBufferID, sent, ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM.ARNETWORK_MANAGER_CALLBACK_STATUS_FREE, customData);
            }
        });
        return ARNETWORK_ERROR_ENUM.ARNETWORK_OK;
    }

    public ARNETWORK_ERROR_ENUM readDataWithTimeout(int outputBufferID, ARNativeData data, int timeoutMs)
    {
        BlockingQueue<byte[]> queue = received.get(outputBufferID);
        if (queue == null)
        {
            return ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR_ID_UNKNOWN;
        }
        byte[] bytes;
        try
        {
            bytes = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR;
        }
        if (bytes == null)
        {
            return ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR_BUFFER_EMPTY;
        }
        if (data == null || !data.ensureCapacityIsAtLeast(bytes.length))
        {
            return ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR;
        }
        System.arraycopy(bytes, 0, data.getData(), 0, bytes.length);
        data.setUsedSize(bytes.length);
        return ARNETWORK_ERROR_ENUM.ARNETWORK_OK;
    }

    /** Ends m_sendingRunnable and m_receivingRunnable; frames still queued are dropped. */
    public void stop()
    {
        stopped.countDown();
        RUNNING.remove(this);
    }

    public void dispose()
    {
        stop();
        toSend.clear();
    }

    /** Called for each frame sent, from the thread running m_sendingRunnable. */
    public ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM onCallback(int IoBufferId, ARNativeData data, ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM status, Object customData)
    {
        return ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DEFAULT;
    }

    /** Called when the link is lost; the stand-in links are never lost. */
    public void onDisconnect(ARNetworkALManager alManager)
    {
    }

    boolean isRunning()
    {
        return stopped.getCount() > 0;
    }

    /**
     * Queues a frame from the far end in an output buffer. Acknowledged buffers keep every frame
     * (the far end would resend it); a full plain buffer drops its oldest frame when it may
     * overwrite, else the new one.
     */
    void receive(int outputBufferID, byte[] bytes)
    {
        BlockingQueue<byte[]> queue = received.get(outputBufferID);
        ARNetworkIOBufferParam param = outputs.get(outputBufferID);
        if (queue == null || !isRunning())
        {
            return;
        }
        boolean bounded = param.getNumberOfCell() > 0 && param.getDataType() != ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA_WITH_ACK;
        if (bounded && queue.size() >= param.getNumberOfCell())
        {
            if (!param.isOverwriting())
            {
                return;
            }
            queue.poll();
        }
        queue.add(bytes);
    }

    /**
     * The output buffer the device answers on: an acknowledged one, else the plain data one of
     * highest id (the video buffers come below it).
     */
    int answerBufferId()
    {
        int id = -1;
        for (ARNetworkIOBufferParam param : outputs.values())
        {
            if (param.getDataType() == ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA_WITH_ACK)
            {
                return param.getId();
            }
            if (param.getId() > id && param.getDataType() == ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA)
            {
                id = param.getId();
            }
        }
        return id;
    }

    private void deliver(int bufferId, byte[] bytes)
    {
        for (ARNetworkManager peer : RUNNING)
        {
            ARNetworkALManager other = peer.alManager;
            if (peer != this && other.getAddress() != null && alManager.getSendingPort() >= 0
                    && other.getReceivingPort() == alManager.getSendingPort() && other.getSendingPort() == alManager.getReceivingPort())
            {
                peer.receive(bufferId, bytes);
                return;
            }
        }
        if (inputs.get(bufferId).getDataType() == ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA_LOW_LATENCY)
        {
            return;
        }
        if (device == null)
        {
            device = new ARStandInDevice(alManager.getSendingPort(), alManager.getAddress());
        }
        device.receive(this, bytes);
    }
}
