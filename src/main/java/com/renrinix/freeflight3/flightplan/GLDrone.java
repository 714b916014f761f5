package com.renrinix.freeflight3.flightplan;

import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.GLTexture;
import com.renrinix.freeflight3.engine3d.objects.GLRect3D;

/**
 * Drone marker whose vertical position is offset by a Y correction applied on every setPosition.
 */
public class GLDrone extends GLRect3D {

    private static final String TAG = "GLDrone";

    private float cameraTilt;
    private float cameraBearing;
    private float yCorrection;

    private DroneSpacePosition droneSpacePosition;

    public GLDrone(GLShader shader, GLTexture tex, DroneSpacePosition droneSpacePosition, float initalSize) {
        super(shader, tex);
        setScale(initalSize);
        setFrontColor(new float[]{1.0f, 1.0f, 1.0f, 1.0f});
        setBackColor(new float[]{0.0f, 0.0f, 0.0f, 1.0f});

        this.droneSpacePosition = droneSpacePosition;
    }

    /**
     * Sets the Y axis correction value.
     * The flight plan object moves inside the drop down view, we need to only take care of X and Z movements.
     *
     * @param YCorrection The Y correction.
     */
    public void setYCorrection(float YCorrection) {
        this.yCorrection = YCorrection;
    }

    /**
     * Updates the object rotations.
     *
     * @param cameraTilt    camera tilt in degrees.
     * @param cameraBearing camera bearing in degrees.
     */
    public void setCameraRotationInfo(float cameraTilt, float cameraBearing) {
        this.cameraTilt = cameraTilt;
        this.cameraBearing = cameraBearing;
        updateObjectsRotations();
    }

    /**
     * Updates the angle of the arrow.
     *
     * @param yaw The new angle to set in degrees.
     */
    public void setYaw(float yaw) {
        droneSpacePosition.setYaw(yaw);
        updateObjectsRotations();
    }

    private void updateObjectsRotations() {
        // Tilt is negated and yaw is added to the camera bearing so the marker faces the viewer
        // and points in the drone heading on screen.
        setRotation(-cameraTilt, 0.0f, cameraBearing + droneSpacePosition.getYaw());
    }

    public DroneSpacePosition getProperties() {
        return droneSpacePosition;
    }

    @Override
    public void setPosition(float x, float y) {
        // Keeps the current Z while applying the Y correction.
        setPosition(x, yCorrection + y, posZ, true);
    }

    @Override
    public void setPosition(float x, float y, float z) {
        // Applies the Y correction only here; callers pass uncorrected Y.
        super.setPosition(x, yCorrection + y, z);
    }

}
