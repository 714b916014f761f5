/*
 * Keeps one process-wide flag and mirrors it into a system file on every change, writing "app" or
 * "gamepad" followed by a newline.
 */
package com.renrinix.arsdk.arrouter;

import com.renrinix.arsdk.arsal.ARSALPrint;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Switches the SkyController's sticks and buttons between the system's gamepad mode (while no app
 * is in front) and the app's own mode (while the app runs), through the gamepad mode file of the
 * SkyController's system. On any other host the file does not exist and only the state is kept.
 */
public class GamepadModeController
{
    private static final String TAG = GamepadModeController.class.getSimpleName();

    /** Mode file of the SkyController input driver: "app" or "gamepad". */
    private static final String GAMEPAD_MODE_FILE = "/sys/devices/platform/skycontroller-input/mode";

    private static GamepadModeController instance;

    private boolean appRunning;

    private GamepadModeController()
    {
    }

    public static synchronized GamepadModeController getInstance()
    {
        if (instance == null)
        {
            instance = new GamepadModeController();
        }
        return instance;
    }

    public synchronized void setAppRunning(boolean running)
    {
        // The flag is set before the write, so isAppRunning reflects the caller's request even
        // when the file cannot be written.
        appRunning = running;
        // The file is rewritten on every call, even when the value is unchanged; a failed open or
        // write is logged at debug level only and not reported to the caller.
        try (FileWriter writer = new FileWriter(GAMEPAD_MODE_FILE))
        {
            writer.write(running ? "app\n" : "gamepad\n");
        }
        catch (IOException e)
        {
            ARSALPrint.d(TAG, "gamepad mode not available: " + e.getMessage());
        }
    }

    public synchronized boolean isAppRunning()
    {
        return appRunning;
    }
}
