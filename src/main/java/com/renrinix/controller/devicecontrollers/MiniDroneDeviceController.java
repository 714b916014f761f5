/*
 * Runs as a started Android service for a mini-drone. onStartCommand starts the controller from
 * the intent with a 0.05 s loop interval. Each userRequested or userRequest method sends one
 * command, on the acknowledged buffer except the emergency one. The stick and activation setters
 * only store values under pilotingLock. Each run of controllerLoop takes a snapshot of those
 * values and decides whether to send a piloting command, so piloting goes out at the loop rate
 * rather than when the setters are called. initDeviceState puts the piloting state back to
 * neutral.
 */
package com.renrinix.controller.devicecontrollers;

import android.content.Intent;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM;

/**
 * Android service that drives a mini-drone: its state commands reach the notification dictionary
 * through MiniDroneDeviceControllerAndLibARCommands, the user's requests go out as its commands,
 * and the controller loop sends the piloting command while the user pilots.
 */
public class MiniDroneDeviceController extends MiniDroneDeviceControllerAndLibARCommands
{
    /** Seconds between two runs of the controller loop. */
    private static final double LOOP_INTERVAL = 0.05;
    /**
     * Shorthand for the return policy that most commands are sent with.
     */
    private static final ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM DATA_POP = ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP;

    /**
     * Guards the six piloting fields below. The setters write them on the caller's thread and
     * controllerLoop reads them on each run, so every access goes through this lock.
     */
    private final Object pilotingLock = new Object();
    private boolean commandsActive;
    private float roll;
    private float pitch;
    private float yaw;
    private float gaz;
    /**
     * True once the neutral command has gone out. It starts true, so nothing is sent before the
     * user first moves a stick or activates commands.
     */
    private boolean pilotingSent = true;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Without an intent there is nothing to start from, so the service stops itself.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        if (intent == null)
        {
            stopSelf();
        }
        else
        {
            startFromIntent(intent, new ARDrone3ARNetworkConfig(), LOOP_INTERVAL);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void start()
    {
        startThread();
    }

    @Override
    public void stop()
    {
        stopThread();
    }

    @Override
    void initDeviceState()
    {
        synchronized (pilotingLock)
        {
            commandsActive = false;
            // Resets to neutral with pilotingSent true, so the next loops send nothing until the
            // user acts again.
            roll = pitch = yaw = gaz = 0;
            pilotingSent = true;
        }
    }

    /** Sends the piloting command while the user pilots, and once more back at neutral. */
    @Override
    public void controllerLoop()
    {
        byte flag;
        byte r;
        byte p;
        byte y;
        byte g;
        boolean send;
        // Values are copied under the lock and the command is sent after the lock is released, so
        // a slow send never blocks the stick setters.
        synchronized (pilotingLock)
        {
            flag = (byte) (commandsActive ? 1 : 0);
            r = percent(roll);
            p = percent(pitch);
            y = percent(yaw);
            g = percent(gaz);
            boolean neutral = (flag == 0) && (r == 0) && (p == 0) && (y == 0) && (g == 0);
            // Sends on every run while anything is non-neutral, and once more on the first neutral
            // run after that. Example: roll 0.5 on one run sends and clears pilotingSent. Roll
            // back to 0 on the next run sends the neutral command and sets pilotingSent. The run
            // after that sends nothing.
            send = !neutral || !pilotingSent;
            pilotingSent = neutral;
        }
        if (send)
        {
            // Goes on the non-acknowledged buffer because a fresh command follows at the next run
            // anyway. The last argument is the current time in milliseconds, cast to int.
            MiniDroneDeviceController_SendPilotingPCMD(nonAckBufferId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, flag, r, p, y, g, (int) System.currentTimeMillis());
        }
    }

    public boolean userRequestedTakeOff()
    {
        return MiniDroneDeviceController_SendPilotingTakeOff(ackBufferId(), DATA_POP, null);
    }

    public boolean userRequestedLanding()
    {
        return MiniDroneDeviceController_SendPilotingLanding(ackBufferId(), DATA_POP, null);
    }

    public boolean userRequestedEmergency()
    {
        // Unlike the other requests, emergency uses its own buffer and the retry policy instead of
        // dropping the data.
        return MiniDroneDeviceController_SendPilotingEmergency(emergencyBufferId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_RETRY, null);
    }

    public boolean userRequestedFlatTrim()
    {
        return MiniDroneDeviceController_SendPilotingFlatTrim(ackBufferId(), DATA_POP, null);
    }

    public void userCommandsActivationChanged(boolean active)
    {
        synchronized (pilotingLock)
        {
            commandsActive = active;
        }
    }

    /** Stick values from -1 to 1. */
    public void userRollChanged(float value)
    {
        synchronized (pilotingLock)
        {
            roll = value;
        }
    }

    public void userPitchChanged(float value)
    {
        synchronized (pilotingLock)
        {
            pitch = value;
        }
    }

    public void userYawChanged(float value)
    {
        synchronized (pilotingLock)
        {
            yaw = value;
        }
    }

    public void userGazChanged(float value)
    {
        synchronized (pilotingLock)
        {
            gaz = value;
        }
    }

    public boolean userRequestFlip(ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM direction)
    {
        return MiniDroneDeviceController_SendAnimationsFlip(ackBufferId(), DATA_POP, null, direction);
    }

    /** Turns the drone on itself by offset degrees. */
    public boolean userRequestCap(short offset)
    {
        return MiniDroneDeviceController_SendAnimationsCap(ackBufferId(), DATA_POP, null, offset);
    }

    public boolean userRequestRecordPicture(byte massStorageId)
    {
        return MiniDroneDeviceController_SendMediaRecordPicture(ackBufferId(), DATA_POP, null, massStorageId);
    }

    public boolean userRequestedPilotingSettingsMaxAltitude(float current)
    {
        return MiniDroneDeviceController_SendPilotingSettingsMaxAltitude(ackBufferId(), DATA_POP, null, current);
    }

    public boolean userRequestedPilotingSettingsMaxTilt(float current)
    {
        return MiniDroneDeviceController_SendPilotingSettingsMaxTilt(ackBufferId(), DATA_POP, null, current);
    }

    public boolean userRequestedSpeedSettingsMaxVerticalSpeed(float current)
    {
        return MiniDroneDeviceController_SendSpeedSettingsMaxVerticalSpeed(ackBufferId(), DATA_POP, null, current);
    }

    public boolean userRequestedSpeedSettingsMaxRotationSpeed(float current)
    {
        return MiniDroneDeviceController_SendSpeedSettingsMaxRotationSpeed(ackBufferId(), DATA_POP, null, current);
    }

    public boolean userRequestedSpeedSettingsMaxHorizontalSpeed(float current)
    {
        return MiniDroneDeviceController_SendSpeedSettingsMaxHorizontalSpeed(ackBufferId(), DATA_POP, null, current);
    }

    public boolean userRequestedSpeedSettingsWheels(boolean present)
    {
        // The boolean goes out as a byte, 1 for true and 0 for false. The cut-out request below
        // does the same.
        return MiniDroneDeviceController_SendSpeedSettingsWheels(ackBufferId(), DATA_POP, null, (byte) (present ? 1 : 0));
    }

    /** The cut-out mode stops the motors when the drone is turned over. */
    public boolean userRequestedSettingsCutOut(boolean enable)
    {
        return MiniDroneDeviceController_SendSettingsCutOutMode(ackBufferId(), DATA_POP, null, (byte) (enable ? 1 : 0));
    }
}
