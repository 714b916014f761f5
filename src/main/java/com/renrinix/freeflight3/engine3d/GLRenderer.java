package com.renrinix.freeflight3.engine3d;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.renrinix.freeflight3.flightplan.ARFlightPlanUtils;
import com.renrinix.freeflight3.flightplan.OnSnapshotReadyListener;
import com.renrinix.freeflight3.utils.GLExtensionsSupport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * <p>Handle 3D events that occurs on the GLThread</p>
 * <p>It contains a Scene that the interface GLThreadInterface will provide</p>
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Callbacks here run on the GL thread, except onPause, which GLRenderingView calls from its
     * own onPause before the GL thread is paused.
     */
    private static final String TAG = "GLRenderer";
    /**
     * <p>Current scene to use to notify time and event occurrence</p>
     */
    private Scene scene;

    /**
     * <p>Handle use of extensions</p>
     */
    private final GLExtensionsSupport glExtensionsSupport = new GLExtensionsSupport();

    /**
     * <p>Provide the scene to use</p>
     * @param scene Instance of the scene that this renderer will use
     */
    public void setScene (Scene scene) {
        // May be null; every callback skips the scene until one is set.
        this.scene = scene;
    }

    /**
     * <p>Notify that OpenGL Context has been created</p>
     * @param gl OpenGL interface
     * @param config EGLConfig to use for rendering
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // Runs on every new surface, before the scene is told about the new context.
        glExtensionsSupport.initialize();
        Log.d(TAG, "onSurfaceCreated " + scene);
        // send event to the scene
        if (scene != null) {
            scene.onContextCreated();
        }
    }

    /**
     * <p>Notify that OpenGL context size has changed (Size on screen) and help to reset the viewPort extent</p>
     * @param gl OpenGL interface
     * @param width output surface width in pixels
     * @param height output surface height in pixels
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged " + width + " " + height);

        // send event to the scene
        if (scene != null) {
            scene.onContextChanged(width, height);
        }
    }

    /**
     * <p>Called when OpenGL is ready to render the scene</p>
     * @param gl OpenGL interface
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // send event to the scene for rendering
        if (scene != null) {
            scene.render();

            // The snapshot is read in the same frame, right after render, so it holds the pixels
            // just drawn at the scene's current size.
            if(onSnapshotReadyListener != null) {
                Bitmap bmp = ARFlightPlanUtils.createBitmapFromGLSurface(0, 0, scene.getWidth(), scene.getHeight());
                onSnapshotReadyListener.onSnapshotReady(bmp);
                // One-shot: cleared so that only one bitmap is delivered per snapshot request.
                onSnapshotReadyListener = null;
            }
        }
    }

    /**
     * <p>Indicate that the rendering was interrupted</p>
     */
    public void onPause() {
        if (scene != null) {
            // send event to the scene
            scene.onContextReleased();
        }
    }


    /**
     * A second snapshot call before the next frame replaces this listener, and the first one never
     * fires.
     */
    private OnSnapshotReadyListener onSnapshotReadyListener;
    public void snapshot(OnSnapshotReadyListener onSnapshotReadyListener) {
        this.onSnapshotReadyListener = onSnapshotReadyListener;
    }

    public GLExtensionsSupport getGLExtensionsSupport () {
        return glExtensionsSupport;
    }
}
