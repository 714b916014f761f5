package com.renrinix.controller.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;

import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceControllerVideoStreamListener;
import com.renrinix.controller.stream.ARFrame;

import java.nio.ByteBuffer;

/**
 * Handles display of video decoded by an android {@link android.media.MediaCodec}
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ARStream1MediaCodecVideoRenderer extends MediaCodecVideoRendererBase
{
    private static final String TAG = ARStream1MediaCodecVideoRenderer.class.getSimpleName ();

    private static final int VIDEO_DEQUEUE_TIMEOUT = 33000; // Timeout of 33 ms => around 30 fps

    /**
     * Listener that listens to SDK video frame related event
     */
    private final DeviceControllerVideoStreamListener mDeviceControllerVideoListener;

    /**
     * Device controller
     */
    private final DeviceController deviceController;

    /**
     * Creates the renderer
     *
     * @param context          the view context
     * @param deviceController device controller associated
     */
    protected ARStream1MediaCodecVideoRenderer (final Context context, final DeviceController deviceController)
    {
        super (context);

        mDeviceControllerVideoListener = new DeviceControllerVideoStreamListener ()
        {
            @Override
            public void onReceiveFrame (final ARFrame frame)
            {
                ARStream1MediaCodecVideoRenderer.this.onReceiveFrame (frame);
            }

            @Override
            public void onVideoStopped ()
            {

            }
        };

        this.deviceController = deviceController;
    }

    @Override
    protected void onStart ()
    {
        startMediaCodec ();
        deviceController.setVideoStreamListener (mDeviceControllerVideoListener);
    }

    @Override
    protected void onStop ()
    {
        stopMediaCodec ();
        deviceController.setVideoStreamListener (null);
    }

    @Override
    protected void reset ()
    {
        // nothing to do
    }

    @Override
    public void destroy ()
    {
        // nothing to do
    }

    /**
     * Feeds one frame to MediaCodec and then drains every output buffer that is already ready to
     * the surface.
     */
    public void onReceiveFrame (final ARFrame frame)
    {
        synchronized (lock)
        {
            // mediaCodec is null while stopped, in which case frames are dropped.
            if (mediaCodec != null)
            {
                if (frame.isIFrame ())
                {
                    if (inputBuffers == null) // configure the media codec only once instead of on each I frame
                    {
                        ByteBuffer[] spsPps = getSpsPps (frame);
                        if (spsPps != null)
                        {

                            initMediaCodec (spsPps[0], spsPps[1]);
                        }
                    }
                }

                if (inputBuffers != null) // put in another "if" in case we have successfully called initMediaCodec here
                {
                    // Blocks up to 33 ms, the timeout being in microseconds; if it runs out, this
                    // frame is lost.
                    int index = mediaCodec.dequeueInputBuffer (VIDEO_DEQUEUE_TIMEOUT);
                    if (index >= 0)
                    {
                        ByteBuffer buffer = inputBuffers[index];
                        buffer.clear ();
                        // Assumes the frame fits in the codec input buffer; a larger frame makes
                        // put throw a BufferOverflowException.
                        buffer.put (frame.getByteData (), 0, frame.getDataSize ());
                        mediaCodec.queueInputBuffer (index, 0, frame.getDataSize (), 0, 0);
                    }
                    else
                    {
                        Log.e (TAG, "MediaCodec: No more input buffer");
                    }

                    //  show the output
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo ();
                    // A timeout of 0 returns at once, so the loop ends on the first negative
                    // index, format and buffer change notices included.
                    do
                    {
                        int outIndex = mediaCodec.dequeueOutputBuffer (bufferInfo, 0);
                        if (outIndex >= 0)
                        {
                            mediaCodec.releaseOutputBuffer (outIndex, true);
                        }
                        else
                        {
                            break;
                        }
                    } while (true);
                }

            }
        }
    }

    /**
     * Tries to extract SPS and PPS from the sample
     *
     * @param frame the sample
     * @return a list of ByteBuffers ready to be used in MediaFormat.setByteBuffer ("csd-0" for SPS, "csd-1" for PPS) if SUCCESS else null
     */
    private ByteBuffer[] getSpsPps (ARFrame frame)
    {
        ByteBuffer sps = null;
        ByteBuffer pps = null;
        byte[] frameData = frame.getByteData ();
        int i, j;

        int spsEndIdx = -1;
        int ppsEndIdx = -1;

        // Scanning starts at 4 to skip the leading 00 00 00 01 start code of the SPS and ends so
        // that i + 3 stays in bounds.
        for (i = 4; i <= frame.getDataSize () - 4; i++) // ignore stream start code
        {
            if (frameData[i] == 0 && frameData[i + 1] == 0 && frameData[i + 2] == 0 && frameData[i + 3] == 1)
            {
                spsEndIdx = i;
                break;
            }
        }

        if (spsEndIdx > 0)
        {
            // sps keeps its own start code. For example, with the next start code at 14, sps
            // covers bytes 0 to 13.
            sps = ByteBuffer.wrap (frameData, 0, spsEndIdx);

            for (j = spsEndIdx + 4; j <= frame.getDataSize () - 4; j++)
            {
                if (frameData[j] == 0 && frameData[j + 1] == 0 && frameData[j + 2] == 0 && frameData[j + 3] == 1)
                {
                    ppsEndIdx = j;
                    break;
                }
            }

            if (ppsEndIdx > 0)
            {
                // pps runs from its own start code up to the following one, for example bytes 14
                // to 21 when that one is at 22; data after it is left for the codec.
                pps = ByteBuffer.wrap (frameData, spsEndIdx, ppsEndIdx - spsEndIdx);
            }
        }

        // Null unless both NAL boundaries were found, which means the frame needs at least three
        // start codes.
        return (pps != null && sps != null) ? new ByteBuffer[] { sps, pps } : null;
    }
}
