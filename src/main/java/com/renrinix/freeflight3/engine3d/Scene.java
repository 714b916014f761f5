package com.renrinix.freeflight3.engine3d;

import android.opengl.Matrix;

/**
 * <p>Abstract class for 3D scene for showing 3D shapes on screen</p>
 * <p>The method {@link Scene#onContextCreated()} should be use carefully</p>
 * <p>It is called on the thread GLThread, the thread from OpenGL</p>
 */
public abstract class Scene {

    /**
     * <p>View matrix representing camera/eye position on the 3D scene</p>
     */
    protected float[] viewMatrix;

    /**
     * <p>Camera used to update view matrix to compute MVP matrix</p>
     */
    protected GLCamera camera;

    /**
     * <p>Projection matrix of the 3D scene</p>
     */
    protected float[] projectionMatrix;

    /**
     * <p>Projection used to update projection matrix to compute MVP matrix</p>
     */
    protected GLProjection projection;

    /**
     * <p>MVP matrix representing camera/eye perspective with your object based</p>
     */
    protected float[] vpMatrix;

    /**
     * <p>Scene width in pixel</p>
     */
    protected int width;

    /**
     * <p>Scene height in pixel</p>
     */
    protected int height;

    /**
     * <p>Stored width / 2 for position calculation</p>
     */
    protected int halfWidth;

    /**
     * <p>Stored height / 2 for position calculation</p>
     */
    protected int halfHeight;

    /**
     * <p>Default constructor, will set default identity matrix</p>
     */
    public Scene() {

        // create the camera matrix
        this.viewMatrix = new float[GLConstant.GL_4X4_MATRIX_SIZE];
        // Set the camera position (View matrix)
        Matrix.setIdentityM(this.viewMatrix, 0);

        // create the projection matrix
        this.projectionMatrix = new float[GLConstant.GL_4X4_MATRIX_SIZE];
        // Set the projection matrix to identity
        Matrix.setIdentityM(this.projectionMatrix, 0);

        // With view, projection and view-projection all identity, positions pass through unchanged
        // as clip coordinates until a subclass updates them.
        this.vpMatrix = new float[GLConstant.GL_4X4_MATRIX_SIZE];
        // Set the view-projection matrix to identity
        Matrix.setIdentityM(this.vpMatrix, 0);
    }

    /**
     * <p>Called when {@Link GLRendering View } buffer 's size has changed</p>
     * <p>Also called when the view is created</p>
     *
     * @param width  Screen width, in pixel
     * @param height Screen height, in pixel
     */
    public void onContextChanged(final int width, final int height) {
        // Both stay 0 until the first onContextChanged. GLRenderer uses them as the snapshot size.
        this.width = width;
        this.height = height;

        // Integer division: a width of 1081 gives halfWidth 540, so odd sizes lose half a pixel.
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
    }

    /**
     * <p>Called when the OpenGL context is created</p>
     * <p>The OpenGL context will be different every time the activity is resumed/started</p>
     */
    public abstract void onContextCreated();

    /**
     * <p>Called when the OpenGL context is released</p>
     * <p>The context will be release every time the activity is paused/stopped</p>
     * <p>The context will be recreated after that</p>
     */
    public abstract void onContextReleased();

    /**
     * <p>Render or draw each visible object on the screen</p>
     * <p>Most of the computation should be run on another thread and notified to OpenGL through {@link GLThreadInterface#runOnGLThread(Runnable)}</p>
     * <p>Try to reduce render time to avoid freeze on screen</p>
     */
    public abstract void render();

    /**
     * Read on the GL thread by GLRenderer when taking a snapshot.
     */
    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
