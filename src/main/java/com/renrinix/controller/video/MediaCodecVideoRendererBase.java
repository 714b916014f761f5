/*
 * Wraps a hardware H.264 decoder that draws straight into a full-size SurfaceView. Subclasses call
 * startMediaCodec to create the decoder, then initMediaCodec with the stream's two codec-specific
 * buffers to configure it on the view's surface, start it and fetch its input buffers.
 * stopMediaCodec stops, releases and clears it before running the subclass reset hook.
 */
package com.renrinix.controller.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;

/**
 * Subclass of {@link ARVideoViewControllerRenderer} utilizing a {@link MediaCodec} class
 */
@TargetApi(16)
public abstract class MediaCodecVideoRendererBase extends ARVideoViewControllerRenderer<SurfaceView>
{
    /**
     * Standard MediaFormat keys for codec-specific data; for video/avc they carry the SPS and PPS
     * parameter sets.
     */
    public static final String MEDIA_FORMAT_CSD_0 = "csd-0";
    public static final String MEDIA_FORMAT_CSD_1 = "csd-1";

    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 368;
    private static final String VIDEO_MIME_TYPE = "video/avc";

    protected MediaCodec mediaCodec;

    protected ByteBuffer[] inputBuffers;

    /**
     * Held by startMediaCodec and stopMediaCodec while they replace mediaCodec; subclasses can
     * take it around their own use of mediaCodec and inputBuffers.
     */
    protected final Object lock = new Object();

    protected MediaCodecVideoRendererBase(Context context)
    {
        super(new SurfaceView(context));
        surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    protected void startMediaCodec()
    {
        try
        {
            synchronized (lock)
            {
                mediaCodec = MediaCodec.createDecoderByType(VIDEO_MIME_TYPE);
            }
        }
        catch (Throwable t)
        {
            // Rethrow unchanged, without declaring the checked exception.
            throw MediaCodecVideoRendererBase.<RuntimeException>sneakyThrow(t);
        }
    }

    protected void stopMediaCodec()
    {
        // Clean the media codec.
        synchronized (lock)
        {
            // Check if not already destroyed.
            if (mediaCodec != null)
            {
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
                inputBuffers = null;

                // Reached only when a decoder was actually released, so a repeated stop does not
                // reset twice.
                reset();
            }
        }
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume()
    {

    }

    /**
     * Needs startMediaCodec to have run first, or mediaCodec is null; inputBuffers is read only
     * after start.
     */
    protected void initMediaCodec(ByteBuffer csd0, ByteBuffer csd1)
    {
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        mediaFormat.setByteBuffer(MEDIA_FORMAT_CSD_0, csd0);
        mediaFormat.setByteBuffer(MEDIA_FORMAT_CSD_1, csd1);

        mediaCodec.configure(mediaFormat, surfaceView.getHolder()
                                                     .getSurface(), null, 0);
        mediaCodec.start();

        inputBuffers = mediaCodec.getInputBuffers();
    }

    protected abstract void reset();

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
