package com.renrinix.freeflight3.engine3d;

import android.content.res.Resources;
import android.support.annotation.WorkerThread;

/**
 * create, update and delete touch GL state and are meant to run on the GL thread through the
 * GLResources runnables. areResourcesCreated is what gates creation.
 */
public interface IGLResources {

    /**
     * <p>Create OpenGL information/resources needed to have it working</p>
     * @param res Resources that will be used for loading some OpenGL files like texture
     * @return Return true if the resources have been created correctly
     */
    @WorkerThread
    boolean createGLResources(final Resources res);

    /**
     * <p>Update some OpenGL resources</p>
     * <p>For now, it's only texture that can be updated</p>
     * @param res Resources that will be used for loading some OpenGL files like texture
     */
    @WorkerThread
    void updateResources(final Resources res);

    /**
     * <p>Delete OpenGL information created for the selected object</p>
     */
    @WorkerThread
    void deleteGLResources();

    /**
     * <p>Return true, if helper classes have created the corresponding OpenGL element</p>
     */
    boolean areResourcesCreated();

    /**
     * Implementations may ignore this; GLTexture2D derives its state from its texture name.
     */
    void markResourcesCreated(final boolean resourcesCreated);
}
