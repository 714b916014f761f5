/*
 * Callbacks from an ARMotionManager for pitch, roll and horizon values, compass heading in
 * degrees, and shake detection, each passing the reporting manager first.
 */
package com.renrinix.freeflight3.generic;

public interface ARMotionManagerListener
{
    public abstract void onARMotionManagerPitchChange(ARMotionManager motionManager, float accelerometerPitch);
    public abstract void onARMotionManagerRollChange(ARMotionManager motionManager, float accelerometerRoll);
    public abstract void onARMotionManagerHeadingChange(ARMotionManager motionManager, float compassHeadingInDegrees);
    public abstract void onARMotionManagerHorizonChange(ARMotionManager motionManager, float accelerometerHorizon);
    public abstract void onARMotionManagerShakeDetection(ARMotionManager motionManager);

}
