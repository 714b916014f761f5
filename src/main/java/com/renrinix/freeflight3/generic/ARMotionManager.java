/*
 * Turns accelerometer and magnetometer samples into piloting inputs for one listener at a time.
 * start registers the sensors. Each accelerometer sample is checked for a shake, smoothed into the
 * gravity vector and rotated into the screen's frame for the current mode. Every sample from
 * either sensor then recomputes the heading. Mode and display rotation can change at any time and
 * apply from the next sample. stop drops the listener, so later samples are ignored.
 */
package com.renrinix.freeflight3.generic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;

/**
 * Pilots with the phone's motion. The accelerometer gives the gravity in the screen's frame (x to
 * the right, y up, z out of the screen, after the display rotation); from it, in REGULAR mode,
 * the tilt forward/backward and left/right since the mode was entered, as a fraction of
 * MAX_TILT_DEGREES (-1 to 1, forward and right positive), and in HORIZONTAL_REF mode the screen's
 * turn away from level like a steering wheel, in radians (clockwise positive). The compass heading
 * (degrees) and shakes are reported in every mode.
 */
public class ARMotionManager implements SensorEventListener
{
    public enum eARMOTIONMANAGER_MOTION_MODE
    {
        ARMOTIONMANAGER_MOTION_MODE_DISABLED,
        ARMOTIONMANAGER_MOTION_MODE_ENABLED_REGULAR,
        ARMOTIONMANAGER_MOTION_MODE_ENABLED_HORIZONTAL_REF,
    }

    /**
     * A tilt of this many degrees away from the reference already gives the full ±1.
     */
    public static final float MAX_TILT_DEGREES = 30f;
    /** Share of a new accelerometer sample in the smoothed gravity. */
    private static final float GRAVITY_FILTER = 0.2f;
    /** A sample this much above gravity (m/s²) is a shake. */
    private static final float SHAKE_THRESHOLD = 2.5f * SensorManager.GRAVITY_EARTH;
    /**
     * At most one shake is reported per second, however many strong samples arrive.
     */
    private static final long SHAKE_INTERVAL_MS = 1000;

    private static ARMotionManager instance;

    private SensorManager sensorManager;
    private ARMotionManagerListener listener;
    private boolean running;
    private int displayRotation = Surface.ROTATION_0;
    private eARMOTIONMANAGER_MOTION_MODE motionMode = eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED;

    /**
     * Low-pass filtered accelerometer vector in the device frame; it is valid only once hasGravity
     * is true.
     */
    private final float[] gravity = new float[3];
    private boolean hasGravity;
    private float[] geomagnetic;
    /**
     * Set when REGULAR mode is entered; the next accelerometer sample then becomes the reference
     * pitch and roll.
     */
    private boolean needReference;
    private float referencePitch;
    private float referenceRoll;
    private long lastShakeTime;

    public static synchronized ARMotionManager getInstance()
    {
        if (instance == null)
        {
            instance = new ARMotionManager();
        }
        return instance;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Starts listening to the sensors for the listener.
     */
    public void start(Context context, ARMotionManagerListener listener)
    {
        this.listener = listener;
        // Readings from an earlier session are dropped, so the filter and the heading restart from
        // fresh samples.
        hasGravity = false;
        geomagnetic = null;
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null)
        {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer != null)
            {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }
            if (magnetometer != null)
            {
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        running = true;
    }

    public void stop()
    {
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this);
        }
        listener = null;
        running = false;
    }

    /**
     * @param rotation the display rotation, one of the Surface.ROTATION_ values
     */
    public void onDisplayRotationChange(int rotation)
    {
        displayRotation = rotation;
    }

    /**
     * Entering REGULAR mode takes the phone's tilt at that moment as the level one.
     */
    public void setMotionMode(eARMOTIONMANAGER_MOTION_MODE mode)
    {
        // Only a change into REGULAR asks for a new reference; setting REGULAR again while already
        // in it keeps the current one.
        if ((mode == eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_ENABLED_REGULAR) && (motionMode != mode))
        {
            needReference = true;
        }
        motionMode = mode;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // After stop the listener is null, so late samples are dropped.
        if (listener == null)
        {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            onAcceleration(event.values);
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            // Copied so the kept reading does not depend on the event object after this callback.
            geomagnetic = event.values.clone();
            onHeading();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    private void onAcceleration(float[] values)
    {
        float norm = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        long now = SystemClock.elapsedRealtime();
        // The raw magnitude, gravity included, is compared with about 24.5 m/s²; a phone at rest
        // reads about 9.8 and never triggers it.
        if ((norm > SHAKE_THRESHOLD) && (now - lastShakeTime > SHAKE_INTERVAL_MS))
        {
            lastShakeTime = now;
            listener.onARMotionManagerShakeDetection(this);
        }

        for (int i = 0; i < 3; i++)
        {
            // Exponential smoothing: with gravity 0 and a sample of 10, the new value is 0 + 0.2 ×
            // 10 = 2. The first sample is taken whole so the filter does not start from zero.
            gravity[i] = hasGravity ? gravity[i] + GRAVITY_FILTER * (values[i] - gravity[i]) : values[i];
        }
        hasGravity = true;

        float[] screen = toScreenFrame(gravity);
        switch (motionMode)
        {
            case ARMOTIONMANAGER_MOTION_MODE_ENABLED_REGULAR:
                // Both angles are measured from the screen's z axis: lying flat face up, gravity
                // reads about (0, 0, 9.8) and pitch and roll are both 0.
                float pitch = (float) Math.toDegrees(Math.atan2(-screen[1], screen[2]));
                float roll = (float) Math.toDegrees(Math.atan2(-screen[0], screen[2]));
                if (needReference)
                {
                    referencePitch = pitch;
                    referenceRoll = roll;
                    needReference = false;
                }
                // Example: a reference pitch of 10° and a current pitch of 25° give (25 − 10) / 30
                // = 0.5.
                listener.onARMotionManagerPitchChange(this, toPercent(pitch - referencePitch));
                listener.onARMotionManagerRollChange(this, toPercent(roll - referenceRoll));
                break;
            case ARMOTIONMANAGER_MOTION_MODE_ENABLED_HORIZONTAL_REF:
                // Held upright in the displayed orientation, gravity reads about (0, 9.8, 0),
                // which gives 0. The value is the angle of gravity within the screen plane, in
                // radians from −π to π.
                listener.onARMotionManagerHorizonChange(this, (float) Math.atan2(-screen[0], screen[1]));
                break;
            default:
                break;
        }
        // The heading is also refreshed on every accelerometer sample, so it follows the smoothed
        // gravity.
        onHeading();
    }

    private void onHeading()
    {
        if (hasGravity && (geomagnetic != null))
        {
            float[] rotation = new float[9];
            // Uses device-frame gravity, not the screen frame. getRotationMatrix returns false
            // when the vectors give no usable orientation, as in free fall, and no heading is sent
            // then.
            if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
            {
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotation, orientation);
                float heading = (float) Math.toDegrees(orientation[0]);
                // The azimuth comes in −180..180; negative values are moved up, so −90 becomes
                // 270.
                listener.onARMotionManagerHeadingChange(this, (heading < 0) ? heading + 360f : heading);
            }
        }
    }

    /**
     * @return the device-frame vector in the frame of the screen as displayed
     */
    float[] toScreenFrame(float[] v)
    {
        // Example for ROTATION_90: (1, 2, 3) becomes (−2, 1, 3). Any value other than the three
        // rotations is treated as ROTATION_0.
        switch (displayRotation)
        {
            case Surface.ROTATION_90:
                return new float[] {-v[1], v[0], v[2]};
            case Surface.ROTATION_180:
                return new float[] {-v[0], -v[1], v[2]};
            case Surface.ROTATION_270:
                return new float[] {v[1], -v[0], v[2]};
            default:
                return new float[] {v[0], v[1], v[2]};
        }
    }

    /**
     * The wrap stops a crossing of ±180 from jumping: a roll of 170 against a reference of −170
     * gives 340, which wraps to −20, so the result is −20 / 30 ≈ −0.67. Beyond 30° the result is
     * clamped, so 45 gives 1.
     */
    private static float toPercent(float degrees)
    {
        // angles wrap at ±180°
        if (degrees > 180f)
        {
            degrees -= 360f;
        }
        else if (degrees < -180f)
        {
            degrees += 360f;
        }
        return Math.max(-1f, Math.min(1f, degrees / MAX_TILT_DEGREES));
    }
}
