package com.renrinix.freeflight3.engine3d;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

/**
 * <p>Runnable that can be used for creating IGLResources objects asynchronously</p>
 * <p>Should only be run on the OpenGL thread (see {@link GLThreadInterface#runOnGLThread(Runnable)})
 * because resources creation wants/needs an OpenGL context</p>
 */
public class GLResourcesCreator implements Runnable {

    private static final String TAG = "GLResourcesCreator";
    /**
     * <p>OpenGL ressources interface for the Object that needs to have his resources created</p>
     */
    private final IGLResources objectNeedingResourceCreation;

    /**
     * Used only to load bitmaps while the resources are created.
     */
    private final Resources res;

    /**
     * <p>Creates a new instance of GLResourcesCreator.</p>
     * @param objectNeedingResourceCreation the object that needs to have its resources created asynchronously for OpenGL
     * @param res Resources for loading Bitmap
     */
    public GLResourcesCreator(@NonNull final Resources res, @NonNull final IGLResources objectNeedingResourceCreation) {
        this.res = res;
        this.objectNeedingResourceCreation = objectNeedingResourceCreation;
    }

    /**
     * <p>Will check if resources are created or not, and will create them if they are not</p>
     */
    @Override
    @WorkerThread
    public void run() {
        // Queuing the same creator twice creates only once, as long as areResourcesCreated
        // reflects the first creation.
        if (!objectNeedingResourceCreation.areResourcesCreated()) {
            objectNeedingResourceCreation.createGLResources(res);
        }
    }
}
