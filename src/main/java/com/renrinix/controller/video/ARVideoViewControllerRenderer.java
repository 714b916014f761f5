package com.renrinix.controller.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Super class to all sub controller.
 * <p>
 * V must be a {@link SurfaceView} like {@link android.opengl.GLSurfaceView}.
 *
 * @param <V> View type of this controller
 */
public abstract class ARVideoViewControllerRenderer<V extends SurfaceView>
{
    /**
     * Reference to thread mutex object.
     */
    protected final Object lock = new Object();

    /**
     * Reference to the display view.
     */
    protected final V surfaceView;

    /**
     * Constructs a {@link ARVideoViewControllerRenderer}.
     *
     * @param surfaceView View for the controller
     */
    protected ARVideoViewControllerRenderer(V surfaceView)
    {
        this.surfaceView = surfaceView;
        // The callback drives onStart and onStop, so a renderer only works with the surface while
        // it exists.
        surfaceView.getHolder()
                   .addCallback(mSurfaceHolderCallback);
    }

    /**
     * Callback of {@link #surfaceView}.
     */
    private final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // Called when the surface becomes available; subclasses start decoding or rendering
            // here.
            onStart();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // The surface is about to be released, so subclasses must stop using it before this
            // returns.
            onStop();
        }
    };

    /**
     * Retrieves the display view.
     *
     * @return the display view
     */
    public SurfaceView getView()
    {
        return surfaceView;
    }

    /**
     * Destroys the video renderer and all of its subcomponents.
     */
    public abstract void destroy();

    /**
     * Callback used when the hosting fragment is paused.
     */
    public abstract void onPause();

    /**
     * Callback used when the hosting fragment is resumed.
     */
    public abstract void onResume();

    /**
     * Callback called when the {@link SurfaceHolder.Callback#surfaceCreated(SurfaceHolder)} was called.
     *
     * @see SurfaceHolder.Callback#surfaceCreated(SurfaceHolder)
     */
    protected abstract void onStart();

    /**
     * Callback called when the {@link SurfaceHolder.Callback#surfaceDestroyed(SurfaceHolder)}.
     *
     * @see SurfaceHolder.Callback#surfaceDestroyed(SurfaceHolder)
     */
    protected abstract void onStop();
}
