/*
 * Feeds H.264 data assembled by the device controller's stream-2 receiver into an Android
 * MediaCodec that renders the video. The listener is registered in the constructor. The codec and
 * receiver start only once onStart has been called and the controller has reported video
 * available, in whichever order these arrive. The receiver then calls onSpsPpsReady to configure
 * the codec and get its input buffers, getFreeBuffer to reserve an input slot, and onBufferReady
 * once that slot is filled. onBufferReady queues the slot and renders all decoded output that is
 * ready.
 */
package com.renrinix.controller.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;

import com.renrinix.arsdk.arstream2.ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceControllerVideoStream2Listener;

import java.nio.ByteBuffer;

/**
 * Handles display of video decoded by an android {@link android.media.MediaCodec}
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ARStream2MediaCodecVideoRenderer extends MediaCodecVideoRendererBase
{
    private static final String TAG = ARStream2MediaCodecVideoRenderer.class.getSimpleName();

    private static final int VIDEO_DEQUEUE_TIMEOUT = 33000; // Timeout of 33 ms => around 30 fps

    /**
     * Device controller
     */
    private final DeviceController deviceController;

    /**
     * Set by onVideoAvailable and cleared by onVideoStopped; onStart only starts the stream while
     * this is true.
     */
    private boolean videoStreamAvailable;

    /**
     * True between onStart and onStop, so a late onVideoAvailable knows whether to start the
     * stream.
     */
    private boolean started;

    /**
     * Creates the renderer
     *
     * @param context
     *            the view context
     * @param deviceController
     *            device controller associated
     */
    protected ARStream2MediaCodecVideoRenderer(Context context, DeviceController deviceController) {
        super(context);
        this.deviceController = deviceController;
        this.deviceController.setVideoStream2Listener(videoStream2Listener);
    }

    @Override
    protected void onStart() {
        started = true;
        if (!videoStreamAvailable) return;
        startVideoStream();
    }

    @Override
    protected void onStop() {
        started = false;
        stopVideoStream();
    }

    @Override
    protected void reset() {
        // nothing to do
    }

    @Override
    public void destroy() {
        deviceController.setVideoStream2Listener(null);
    }

    private void startVideoStream() {
        // The codec side is prepared before the receiver starts delivering callbacks that use it.
        startMediaCodec();
        deviceController.startVideoStream2Receiver();
    }

    private void stopVideoStream() {
        // The receiver is stopped first, so no new buffers are fed to the codec while it is being
        // stopped.
        deviceController.stopVideoStream2Receiver();
        stopMediaCodec();
    }

    private final DeviceControllerVideoStream2Listener videoStream2Listener = new DeviceControllerVideoStream2Listener() {
        @Override
        public void onVideoAvailable() {
            videoStreamAvailable = true;
            if(started) {
                startVideoStream();
            }
        }

        @Override
        public void onVideoStopped() {
            videoStreamAvailable = false;
            // Only the codec is stopped here; clearing availability makes a later onStart wait for
            // the next onVideoAvailable.
            stopMediaCodec();
        }

        @Override
        public ByteBuffer[] onSpsPpsReady(ByteBuffer sps, ByteBuffer pps) {
            ByteBuffer[] inputBuffers = null;
            synchronized (lock) {
                try {
                    // Any failure is logged and null is returned to the receiver instead of the
                    // codec's input buffers.
                    initMediaCodec(sps, pps);
                    inputBuffers = ARStream2MediaCodecVideoRenderer.this.inputBuffers;
                } catch (Throwable e) {
                    Log.e(TAG, "exception in initMediaCodec", e);
                }
            }
            return inputBuffers;
        }

        @Override
        public int getFreeBuffer() {
            int result = -1;
            synchronized (lock) {
                try {
                    // The timeout is in microseconds, so this waits up to 33 ms; a negative
                    // result, including the -1 kept after an exception, means no buffer is free.
                    result = mediaCodec.dequeueInputBuffer(VIDEO_DEQUEUE_TIMEOUT);
                } catch (Throwable e) {
                    Log.e(TAG, "exception in mediaCodec.dequeueInputBuffer", e);
                }
            }
            return result;
        }

        @Override
        public void onBufferReady(int bufferIdx, long auTimestamp, long auTimestampShifted, ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM auSyncType) {
            synchronized (lock) {
                // The receiver writes the access unit into the buffer, so the buffer's position is
                // the data length; the presentation time is passed as 0 and the timestamps and
                // sync type are not used.
                mediaCodec.queueInputBuffer(bufferIdx, 0, inputBuffers[bufferIdx].position(), 0, 0);
                //show the output
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                do {
                    // A zero timeout drains only what is ready. Each output buffer is released
                    // with render set to true, which draws it, and any negative status such as
                    // try-again or format-changed ends the loop.
                    int outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                    if (outIndex >= 0) {
                        mediaCodec.releaseOutputBuffer(outIndex, true);
                    } else {
                        break;
                    }
                } while (true);
            }
        }
    };
}
