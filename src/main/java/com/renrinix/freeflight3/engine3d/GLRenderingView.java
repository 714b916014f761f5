package com.renrinix.freeflight3.engine3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.renrinix.freeflight3.flightplan.OnSnapshotReadyListener;
import com.renrinix.freeflight3.utils.GLExtensionsSupport;

/**
 * <p>Wrapper on GLSurfaceView to remove basic/barebone setup of a view.</p>
 * <p>Use OpenGL ES 2.0</p>
 */
public class GLRenderingView extends GLSurfaceView implements GLThreadInterface {

    /**
     * Context version and config chooser must be set before setRenderer, which starts the GL
     * thread.
     */
    private static final String TAG = "GLRenderingView";
    /**
     * <p>Open Gl version that will be used during creation of the surface</p>
     */
    private static final int OPENGL_ES_VERSION = 2;

    /**
     * <p>{@link GLSurfaceView.Renderer} implementation use for creating this view</p>
     */
    private final GLRenderer renderer = new GLRenderer();

    /**
     * {@inheritDoc}
     */
    public GLRenderingView(Context context) {
        super(context);
        init();
    }

    /**
     * {@inheritDoc}
     */
    public GLRenderingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * <p>Setup the view and the renderer</p>
     */
    private void init() {

        // set opengl es version
        setEGLContextClientVersion(OPENGL_ES_VERSION);

        // handle transparency
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // for transparency
        getHolder().setFormat(PixelFormat.RGBA_8888);

        // set our renderer to this glsurface view
        setRenderer(renderer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // notify renderer that the view is interrupted for rendering
        renderer.onPause();
        // call super method
        super.onPause();
    }

    /**
     * <p>Setup the scene to render</p>
     * <p>This scene will be set into the renderer use</p>
     * @param scene Scene you want to use in the renderer
     */
    public void setScene(Scene scene) {
        renderer.setScene(scene);
    }

    /**
     * <p>Runs the specified action on the rendering thread.</p>
     * <p>To manage resources that needs to be created/updated/deleted on OpenGL thread</p>
     * <p>called queueEvent from GLSurfaceView</p>
     * @param action the action to run on the rendering thread
     */
    @Override
    public void runOnGLThread(Runnable action) {
        // The action runs later on the GL thread, not before this call returns.
        queueEvent(action);
    }

    public void snapshot(final OnSnapshotReadyListener onSnapshotReadyListener) {
        // The view is made visible until the GL thread has drawn the snapshot frame; its visibility
        // is restored on the UI thread after the listener fires from onDrawFrame on the GL thread.
        final int visibility = getVisibility();
        if(visibility != VISIBLE) {
            setVisibility(VISIBLE);
        }

        renderer.snapshot(new OnSnapshotReadyListener() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                onSnapshotReadyListener.onSnapshotReady(bitmap);
                if(visibility != VISIBLE) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(visibility);
                        }
                    });
                }
            }
        });
        requestRender();
    }

    public GLExtensionsSupport getGLExtensionsSupport () {
        return renderer.getGLExtensionsSupport();
    }
}
