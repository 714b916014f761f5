package com.renrinix.freeflight3.engine3d;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

/**
 * <p>Runnable that can be used for updating IGLResources objects asynchronously</p>
 * <p>Should only be run on the OpenGL thread (see {@link GLThreadInterface#runOnGLThread(Runnable)})
 * because resources update wants/needs an OpenGL context</p>
 */
public class GLResourcesUpdator implements Runnable {

    private static final String TAG = "GLResourcesCreator";
    /**
     * <p>OpenGL ressources interface for the Object that needs to have his resources updated</p>
     */
    private final IGLResources objectNeedingResourceUpdate;

    private final Resources res;

    /**
     * <p>Creates a new instance of GLResourcesUpdator.</p>
     * @param objectNeedingResourceUpdate the object that needs to have its resources updated asynchronously for OpenGL
     * @param res Resources for loading Bitmap
     */
    public GLResourcesUpdator(@NonNull final Resources res, @NonNull final IGLResources objectNeedingResourceUpdate) {
        this.res = res;
        this.objectNeedingResourceUpdate = objectNeedingResourceUpdate;
    }

    /**
     * <p>Will update the resources for OpenGL</p>
     */
    @Override
    @WorkerThread
    public void run() {
        // Updates with no areResourcesCreated check; GLTexture2D skips the update when it has no
        // texture name yet.
        objectNeedingResourceUpdate.updateResources(res);
    }
}
