/*
 * Shows decoded video on an OpenGL view: while started, frames from the device controller are
 * decoded by an ARDecoder and copied into one reused texture that is then passed to the GL view.
 * The listener is registered in onStart and removed in onStop. Decoding, listener changes and
 * closing the decoder all hold the inherited lock, so destroy cannot close the decoder in the
 * middle of a decode.
 */
package com.renrinix.controller.video;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcodecs.ARCODECS_TYPE_ENUM;
import com.renrinix.arsdk.arcodecs.ARCodecsDecodedFrame;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceControllerVideoStreamListener;
import com.renrinix.controller.stream.ARFrame;
import com.renrinix.controller.video.openGL.AROpenGLTexture;
import com.renrinix.controller.video.openGL.ARRenderer;
import com.renrinix.controller.video.openGL.GLView;

public class ARStream1GlVideoRenderer extends ARVideoViewControllerRenderer<GLView>
{
    private final ARDecoder arDecoder;
    private final DeviceController deviceController;
    /**
     * One texture object is refilled for every decoded picture and handed to the view again each
     * time.
     */
    private final AROpenGLTexture texture;

    public ARStream1GlVideoRenderer(GLView surfaceView, ARCODECS_TYPE_ENUM codecsType, DeviceController deviceController)
    {
        super(surfaceView);
        arDecoder = new ARDecoder(codecsType);
        this.deviceController = deviceController;
        texture = new AROpenGLTexture();
        surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.setTextureScaleMode(ARRenderer.SCALE_MODE_ENUM.SCALE_MODE_ASPECT_FILL);
    }

    @Override
    protected void onStart()
    {
        synchronized (lock)
        {
            deviceController.setVideoStreamListener(mDeviceControllerVideoListener);
        }
    }

    @Override
    protected void onStop()
    {
        synchronized (lock)
        {
            // Clearing the listener stops further frames reaching onReceiveFrame once the view is
            // stopped.
            deviceController.setVideoStreamListener(null);
        }
    }

    @Override
    public void destroy()
    {
        synchronized (lock)
        {
            arDecoder.close();
        }
    }

    @Override
    public void onPause()
    {
        surfaceView.onPause();
    }

    @Override
    public void onResume()
    {
        surfaceView.onResume();
    }

    private DeviceControllerVideoStreamListener mDeviceControllerVideoListener = new DeviceControllerVideoStreamListener()
    {
        @Override
        public void onReceiveFrame(final ARFrame frame)
        {
            // Routes frames to the outer method so that decoding happens under the renderer's
            // lock.
            ARStream1GlVideoRenderer.this.onReceiveFrame(frame);
        }

        @Override
        public void onVideoStopped()
        {
        }
    };

    private void onReceiveFrame(final ARFrame frame)
    {
        synchronized (lock)
        {
            final ARCodecsDecodedFrame decodedFrame = arDecoder.decodeFrame(frame);
            // decodeFrame returns null while waiting for an I-frame or after a decode error; such
            // frames leave the texture unchanged.
            if (decodedFrame != null && decodedFrame.getComponentArray() != null)
            {
                texture.getImageSize().setHeight(decodedFrame.getHeight());
                texture.getImageSize().setWidth(decodedFrame.getWidth());

                // Texture size is set equal to image size, so the whole texture holds picture
                // data; a 1280x720 frame sets both sizes to 1280x720.
                texture.getTextureSize().setHeight(decodedFrame.getHeight());
                texture.getTextureSize().setWidth(decodedFrame.getWidth());

                texture.setComponentArray(decodedFrame.getComponentArray());

                texture.incrementNumPictureDecoded();

                surfaceView.setTexture(texture);
            }
        }
    }
}
