/*
 * Holds the six bounds of an orthographic box, fixed at construction, and writes the matching
 * projection matrix on request.
 */
package com.renrinix.freeflight3.engine3d;

import android.opengl.Matrix;

/**
 * <p>Box of the view space that an orthographic projection maps onto the screen: the bounds
 * left/right on x, bottom/top on y and near/far along the view direction</p>
 */
public class GLProjection {

    public final float left, right, bottom, top, near, far;

    public GLProjection(final float left, final float right, final float bottom, final float top, final float near, final float far) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
        this.near = near;
        this.far = far;
    }

    /**
     * <p>Writes the orthographic projection matrix taking the box to the -1..1 cube</p>
     * @param projectionMatrix 4x4 column-major matrix to fill
     */
    public void computeOrthoMatrix(final float[] projectionMatrix) {
        // Each axis maps linearly: with left 0 and right 800, x 400 lands at 0 and x 800 at 1.
        // Equal bounds on an axis give no valid matrix.
        Matrix.orthoM(projectionMatrix, 0, left, right, bottom, top, near, far);
    }
}
