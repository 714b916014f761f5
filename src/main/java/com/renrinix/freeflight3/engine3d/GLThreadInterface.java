package com.renrinix.freeflight3.engine3d;

/**
 * Used to run action on OpenGL thread
 */
public interface GLThreadInterface {

    /**
     * Runs the specified action on the OpenGL thread.
     *
     * @param action the action to run on the OpenGL thread
     */
    void runOnGLThread(Runnable action);
}
