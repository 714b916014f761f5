package com.renrinix.freeflight3.engine3d;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

/**
 * <p>Runnable that can be used for deleting IGLResources objects asynchronously</p>
 * <p>Should only be run on the OpenGL thread (see {@link GLThreadInterface#runOnGLThread(Runnable)})
 * because resources deletion wants/needs an OpenGL context</p>
 */
public class GLResourcesDeletor implements Runnable {

    /**
     * <p>OpenGL ressources interface for the Object that needs to have his resources deleted</p>
     */
    private final IGLResources objectNeedingResourceDeletion;

    /**
     * <p>Creates a new instance of GLResourcesDeletor.</p>
     * @param objectNeedingResourceDeletion the object that needs to have its resources deleted asynchronously for OpenGL
     */
    public GLResourcesDeletor(@NonNull final IGLResources objectNeedingResourceDeletion) {
        this.objectNeedingResourceDeletion = objectNeedingResourceDeletion;
    }

    /**
     * <p>Will delete resources for OpenGL</p>
     */
    @Override
    @WorkerThread
    public void run() {
        // Deletes with no areResourcesCreated check; the object must handle being called when
        // nothing exists (GLTexture2D checks its texture name).
        objectNeedingResourceDeletion.deleteGLResources();
    }
}
