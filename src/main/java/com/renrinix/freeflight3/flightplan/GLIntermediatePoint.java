package com.renrinix.freeflight3.flightplan;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.GLTexture2D;
import com.renrinix.freeflight3.engine3d.IGLResources;
import com.renrinix.freeflight3.engine3d.objects.GLMesh;
import com.renrinix.freeflight3.engine3d.objects.GLObject3D;
import com.renrinix.freeflight3.engine3d.objects.GLRect3D;

/**
 * Represents an intermediate waypoint/line connector.
 */
public class GLIntermediatePoint extends GLObject3D implements IGLResources {

    // The center of the waypoint
    private GLMesh mCenter;

    // The arrow of the waypoint
    private GLMesh mArrow;

    // Object scale
    private float scale;

    // Camera tilt
    private float mCameraTilt;

    // Camera bearing
    private float mCameraBearing;

    // Yaw
    private float mYaw;

    /**
     * Constructor.
     *
     * @param scale        The size of the waypoint.
     * @param shader       The shader to draw the waypoint.
     * @param centerBitmap The bitmap used as center of the waypoint.
     * @param arrowBitmap  The bitmap used as arrow of the waypoint.
     */
    public GLIntermediatePoint(float scale, GLShader shader, @Nullable Bitmap centerBitmap, @Nullable Bitmap arrowBitmap) {

        // Either bitmap may be null; the matching part is then never created and every method
        // skips it.
        if (centerBitmap != null) {
            mCenter = new GLRect3D(shader, new GLTexture2D(centerBitmap, 0));
            mCenter.setFrontColor(FlightPlanConstants.GL_WHITE_COLOR);
        }

        if (arrowBitmap != null) {
            mArrow = new GLRect3D(shader, new GLTexture2D(arrowBitmap, 0));
            mArrow.setFrontColor(FlightPlanConstants.GL_WHITE_COLOR);
            mArrow.setBackColor(FlightPlanConstants.GL_WHITE_COLOR);
        }

        setScale(scale);
    }

    public void updateBitmaps(@Nullable Bitmap centerBitmap, @Nullable Bitmap arrowBitmap) {

        if (mCenter != null && centerBitmap != null) {
            mCenter.updateTextureBitmap(centerBitmap);
        }

        if (mArrow != null && arrowBitmap != null) {
            mArrow.updateTextureBitmap(arrowBitmap);
        }
    }

    /**
     * Changes the shader of the GL object.
     * Needed for example in case of changing mode: Day/Night.
     *
     * @param shader New shader to set.
     */
    public void setShader(@NonNull GLShader shader) {
        if (mCenter != null) {
            mCenter.setShader(shader);
        }

        if (mArrow != null) {
            mArrow.setShader(shader);
        }
    }

    @Override
    public void setPosition(float x, float y) {
        // Also sets this object's own position before moving its parts.
        setPosition(x, y, posZ, true);

        if (mCenter != null) {
            mCenter.setPosition(x, y, posZ, true);
        }

        if (mArrow != null) {
            // The arrow sits 0.1 above the center on Z so it is drawn over it.
            mArrow.setPosition(x, y, posZ + 0.1f, true);
        }
    }

    @Override
    public void setPosition(float x, float y, float z) {
        // Passing false here while the two-argument overload passes true; both then move the
        // parts.
        super.setPosition(x, y, z, false);
        if (mCenter != null) {
            mCenter.setPosition(x, y, z);
        }
        if (mArrow != null) {
            mArrow.setPosition(x, y, z + 0.1f);
        }
    }

    /**
     * Updates the object rotations.
     *
     * @param cameraTilt    camera tilt in degrees.
     * @param cameraBearing camera bearing in degrees.
     */
    public void setCameraRotationInfo(float cameraTilt, float cameraBearing) {
        mCameraTilt = cameraTilt;
        mCameraBearing = cameraBearing;
        updateObjectsRotations();
    }

    public float getCameraBearing() {
        return mCameraBearing;
    }

    /**
     * Updates the angle of the arrow.
     *
     * @param yaw The new angle to set in degrees.
     */
    public void setYaw(float yaw) {
        mYaw = yaw;
        updateObjectsRotations();
    }

    private void updateObjectsRotations() {

        if (mArrow != null) {
            // Only the arrow rotates; the center is not rotated here.
            mArrow.setRotation(-mCameraTilt, 0.0f, mCameraBearing + mYaw);
        }
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        this.scale = scale;

        if (mCenter != null) {
            mCenter.setScale(scale);
        }

        if (mArrow != null) {
            // Arrow drawn at twice the scale, matching ARROW_SIZE used in getArrowScale.
            mArrow.setScale(scale * FlightPlanConstants.ARROW_SIZE);
        }
    }

    /**
     * Get the object scale.
     *
     * @return The object scale.
     */
    public float getScale() {
        return this.scale;
    }

    /**
     * Get the scale of the waypoint arrow.
     *
     * @return The scale of the arrow.
     */
    public float getArrowScale() {
        return scale * FlightPlanConstants.ARROW_SIZE;
    }

    @Override
    public void draw(float[] matrixVP, float[] matrixV, float[] matrixP) {
        if (mCenter != null) {
            mCenter.draw(matrixVP, matrixV, matrixP);
        }

        if (mArrow != null) {
            mArrow.draw(matrixVP, matrixV, matrixP);
        }
    }

    @Override
    @WorkerThread
    public boolean createGLResources(Resources res) {
        if (mCenter != null) {
            mCenter.createGLResources(res);
        }

        if (mArrow != null) {
            mArrow.createGLResources(res);
        }

        return true;
    }

    @Override
    @WorkerThread
    public void updateResources(Resources res) {
        if (mCenter != null) {
            mCenter.updateResources(res);
        }

        if (mArrow != null) {
            mArrow.updateResources(res);
        }
    }

    @Override
    @WorkerThread
    public void deleteGLResources() {
        if (mArrow != null) {
            mArrow.deleteGLResources();
        }

        if (mCenter != null) {
            mCenter.deleteGLResources();
        }
    }

    @Override
    public boolean areResourcesCreated() {
        // Resource state follows the center only; a point without center counts as created.
        return mCenter == null || mCenter.areResourcesCreated();
    }

    @Override
    public void markResourcesCreated(boolean resourcesCreated) {
        if (mCenter != null) {
            mCenter.markResourcesCreated(resourcesCreated);
        }
    }

    /**
     * Set the colors of the GL objects.
     *
     * @param centerColor Color of the center of the intermediate point.
     * @param arrowColor  Color of the arrow of the intermediate point.
     */
    public void setColor(float[] centerColor, float[] arrowColor) {
        if (mCenter != null) {
            // Center front stays white whatever color is given; only its back takes centerColor.
            mCenter.setFrontColor(FlightPlanConstants.GL_WHITE_COLOR);
            mCenter.setBackColor(centerColor);
        }

        if (mArrow != null) {
            mArrow.setFrontColor(arrowColor);
            mArrow.setBackColor(arrowColor);
        }
    }
}
