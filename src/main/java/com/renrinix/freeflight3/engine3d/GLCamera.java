/*
 * Holds a fixed camera pose as nine floats and turns it into a view matrix on request; because
 * every field is final, moving the camera means making a new instance.
 */
package com.renrinix.freeflight3.engine3d;

import android.opengl.Matrix;

/**
 * <p>Eye of a 3D scene: where it stands, the point it looks at and its up direction</p>
 * <p>The view matrix moves the world so the eye sits at the origin looking down -z</p>
 */
public class GLCamera {

    public final float posX, posY, posZ;
    public final float lookAtX, lookAtY, lookAtZ;
    public final float upX, upY, upZ;

    public GLCamera(final float posX, final float posY, final float posZ,
                    final float lookAtX, final float lookAtY, final float lookAtZ,
                    final float upX, final float upY, final float upZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.lookAtX = lookAtX;
        this.lookAtY = lookAtY;
        this.lookAtZ = lookAtZ;
        this.upX = upX;
        this.upY = upY;
        this.upZ = upZ;
    }

    /**
     * <p>Writes the camera's view (look-at) matrix</p>
     * @param viewMatrix 4x4 column-major matrix to fill
     */
    public void computeViewMatrix(final float[] viewMatrix) {
        // viewMatrix needs at least 16 entries from index 0. The position and the look-at point
        // must differ, and up must not lie along the line between them, or the view has no defined
        // direction.
        Matrix.setLookAtM(viewMatrix, 0, posX, posY, posZ, lookAtX, lookAtY, lookAtZ, upX, upY, upZ);
    }
}
