/*
 * Base for drawable objects. It keeps position, rotation in degrees and scale, and builds a model
 * matrix from them. Setters with an updateMatrix flag let callers change several properties and
 * rebuild only once, while setPosX, setPosY and setPosZ never rebuild, so updateModelMatrix must
 * follow them. mvpMatrix is scratch space that subclasses fill in during draw; draw itself does
 * nothing here.
 */
package com.renrinix.freeflight3.engine3d.objects;

import android.opengl.Matrix;

import com.renrinix.freeflight3.engine3d.GLConstant;

public class GLObject3D implements IGLDrawable {

    private static final String TAG = "Object3D";

    protected float[] modelMatrix = new float[GLConstant.GL_4X4_MATRIX_SIZE];
    protected float[] mvpMatrix = new float[GLConstant.GL_4X4_MATRIX_SIZE];

    protected float posX, posY, posZ;
    protected float rotX, rotY, rotZ;
    /**
     * Scale is 0 until a setScale call, which would collapse the object, so subclasses here set it
     * to 1 in their constructors.
     */
    protected float scaleX, scaleY, scaleZ;

    public void setPosition(final float posX, final float posY) {
        // The current posZ is kept, and the matrix is rebuilt.
        setPosition(posX, posY, posZ, true);
    }

    public void setPosition(final float posX, final float posY, final float posZ) {
        setPosition(posX, posY, posZ, true);
    }

    public void setPosX(final float posX) {
        this.posX = posX;
    }

    public float getPosX() {
        return this.posX;
    }

    public void setPosY(final float posY) {
        this.posY = posY;
    }

    public float getPosY() {
        return this.posY;
    }

    public void setPosZ(final float posZ) {
        this.posZ = posZ;
    }

    public float getPosZ() {
        return this.posZ;
    }

    public void setPosition(final float posX, final float posY, final float posZ, final boolean updateMatrix) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        if (updateMatrix) {
            updateModelMatrix();
        }
    }

    public void setRotation(final float rotX, final float rotY, final float rotZ) {
        setRotation(rotX, rotY, rotZ, true);
    }

    public void setRotation(final float rotX, final float rotY, final float rotZ, final boolean updateMatrix) {
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        if (updateMatrix) {
            updateModelMatrix();
        }
    }

    public void setScale(final float scaleXYZ) {
        setScale(scaleXYZ, scaleXYZ, scaleXYZ, true);
    }

    public void setScale(final float scaleX, final float scaleY, final float scaleZ) {
        setScale(scaleX, scaleY, scaleZ, true);
    }

    public void setScale(final float scaleX, final float scaleY, final float scaleZ, final boolean updateMatrix) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
        if (updateMatrix) {
            updateModelMatrix();
        }
    }
    /**
     * Called if position, rotation or scale are modified. Make a call to this method as soon as
     * possible. If your update position, rotation or scale one by one, you can do this separately
     * by passing to last parameter of these methods. Save some cycles.
     */
    public void updateModelMatrix() {
        // Each call post-multiplies, so M = T·Rx·Ry·Rz·S, and a vertex is scaled first, then
        // rotated about Z, Y and X, then translated. Zero angles are skipped; the result is the
        // same as applying an identity rotation.
        Matrix.setIdentityM(modelMatrix, 0);

        Matrix.translateM(modelMatrix, 0, posX, posY, posZ);

        if (rotX != 0) {
            Matrix.rotateM(modelMatrix, 0, rotX, 1, 0, 0);
        }
        if (rotY != 0) {
            Matrix.rotateM(modelMatrix, 0, rotY, 0, 1, 0);
        }
        if (rotZ != 0) {
            Matrix.rotateM(modelMatrix, 0, rotZ, 0, 0, 1);
        }

        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, scaleZ);
    }

    /*
     *  IGLDrawable
     */

    @Override
    public void draw(float[] viewProjection, float[] view, float[] projection) {
        // Do nothing !!! please override method
    }

}
