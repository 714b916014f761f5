/*
 * Singleton that writes one-line debug records to a file and does anything only once debug mode
 * has been switched on. Every file and writer method first checks isDebug, so with debug off each
 * such call does nothing. Callers set a file name, open the file, write lines, then close it;
 * writeLine skips silently while no file is open. The state writers turn connection, HUD,
 * recording and WiFi state into short codes such as "1", "0", "-1", band names or negative error
 * strings. They hand these to writeLine, which flushes and syncs each line under a shared lock.
 */
package com.renrinix.freeflight3.utils;

import android.os.Bundle;
import android.util.Log;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Logger
{
    /**
     * Tag for Android log output when opening or writing fails.
     */
    private static final String TAG = "Logger";

    // Error state values written to the log
    private static final String NOT_CONNECTED = "-99";
    /**
     * Written when a state is read but matches none of the known values.
     */
    private static final String ERROR = "-98";
    /**
     * Written when the SkyController controller is missing or not started, both by its own writer
     * and by the combined drone check.
     */
    private static final String NOT_CONNECTED_TO_SKYCONTROLLER = "-89";
    private static final String DRONE_NOT_CONNECTED_TO_SKYCONTROLLER = "-88";

    /**
     * Gate for all logging; it stays false unless the first setDebugMode call passes true.
     */
    private static boolean isDebug = false;

    /**
     * Counts setDebugMode calls so that only the first one takes effect.
     */
    private static int debugModeSet = 0;

    public static void setDebugMode(boolean isDebugMode)
    {
        // Example: setDebugMode(true) followed by setDebugMode(false) leaves debug on, because the
        // counter is already 1.
        if (debugModeSet == 0)
        {
            isDebug = isDebugMode;

            debugModeSet++;
        }
    }

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static Logger mInstance = null;

    private FileOutputStream mOutputStream;
    private OutputStreamWriter mWriter;
    private File mFile;
    /**
     * True only between a successful open and the next closeStreams; writeLine checks it before
     * touching the writer.
     */
    private boolean mOpen = false;
    /**
     * Set by setLogFile; open does nothing while it is null.
     */
    private String mFilename;
    /**
     * Guards the file name, the open flag and the writer across threads.
     */
    private final Object mLock = new Object();

    /**
     * Default constructor
     */
    private Logger()
    {}

    /**
     * Get the Logger instance
     *
     * @return the {@link com.renrinix.freeflight3.utils.Logger} instance
     */
    public synchronized static Logger getInstance()
    {
        // getInstance is synchronized so two threads cannot each create an instance.
        if (mInstance == null)
            mInstance = new Logger();
        return mInstance;
    }

    /**
     * Set the log file
     *
     * @param file filename of the log file
     */
    public void setLogFile(String file)
    {
        // With debug off the name is not stored, so setDebugMode must run before setLogFile.
        if (isDebug)
            synchronized (mLock)
            {
                mFilename = file;
            }
    }

    /**
     * Open the log file
     */
    public void open()
    {
        if (isDebug)
            synchronized (mLock)
            {
                // A second open while already open does nothing, and the current file stays in
                // use.
                if (!mOpen && mFilename != null)
                {
                    File file = new File(mFilename);
                    try
                    {
                        // Opening without append mode truncates any earlier content of the file.
                        mOutputStream = new FileOutputStream(file);
                        mWriter = new OutputStreamWriter(mOutputStream);
                        mFile = file;
                        mOpen = true;
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Failed to open logger file");
                        e.printStackTrace();
                        // Releases whatever was created before the failure and leaves the logger
                        // closed.
                        closeStreams();
                    }
                }
            }
    }

    /**
     * Close the log file
     */
    public void close()
    {
        if (isDebug)
            synchronized (mLock)
            {
                // closeStreams takes mLock again; Java locks are reentrant, so the nested acquire
                // does not block.
                closeStreams();
            }
    }

    /**
     * Write a line in the opened log file
     *
     * @param line the line to write
     */
    public void writeLine(String line)
    {
        if (isDebug)
            synchronized (mLock)
            {
                if (mOpen)
                {
                    try
                    {
                        mWriter.write(line + "\n");
                        mWriter.flush();
                        // Forcing the data to the device after every line means a written record
                        // is on disk once writeLine returns, at the cost of a sync per line.
                        mOutputStream.getFD().sync();
                    }
                    catch (IOException e)
                    {
                        // A failed write is logged and dropped; the file stays open for later
                        // lines.
                        Log.e(TAG, "failed to write with logger");
                        e.printStackTrace();
                    }
                }
            }
    }

    /**
     * Write the drone's connection state
     *
     * @param mainActivity the {@link com.renrinix.freeflight3.menusmanager.MainARActivity} that contains the DeviceController
     */
    public void writeConnectionState(MainARActivity mainActivity)
    {
        if (isDebug)
        {
            // Writes "1" only when a drone controller exists and has started; a null activity, a
            // missing controller or any other state writes -99.
            if(mainActivity != null && mainActivity.getDeviceController() != null && mainActivity.getDeviceController().getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED)
            {
                writeLine("1");
            }
            else
                writeLine(NOT_CONNECTED);
        }
    }

    /**
     * Write SkyController's connection state
     *
     * @param mainActivity the {@link com.renrinix.freeflight3.menusmanager.MainARActivity} that contains the DeviceController
     */
    public void writeSkyControllerConnectionState(MainARActivity mainActivity)
    {
        if (isDebug)
        {
            // Same rule for the SkyController controller, writing -89 when it is missing or not
            // started.
            if (mainActivity != null && mainActivity.getSkyControllerDeviceController() != null && mainActivity.getSkyControllerDeviceController().getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED)
            {
                writeLine("1");
            }
            else
                writeLine(NOT_CONNECTED_TO_SKYCONTROLLER);
        }
    }

    /**
     * Write the drone's connection state.
     * If the connection between the SkyController and the drone can't be established, the connectionState will be irrelevant.
     *
     * @param mainActivity the {@link com.renrinix.freeflight3.menusmanager.MainARActivity} that contains the DeviceController
     */
    public void writeDroneSkyControllerConnectionState(MainARActivity mainActivity)
    {
        if (isDebug)
        {
            // The drone's own state ("1" or -99) is written only while the SkyController has
            // started; otherwise -89 is written, so each call writes exactly one line.
            if (mainActivity != null && mainActivity.getSkyControllerDeviceController() != null && mainActivity.getSkyControllerDeviceController().getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED)
            {
                writeConnectionState(mainActivity);
            }
            else
                writeLine(NOT_CONNECTED_TO_SKYCONTROLLER);
        }
    }

    /**
     * Write the HUD state
     *
     * @param hudState the value of the HUD state
     */
    public void writeHUDState(int hudState)
    {
        // The HUD state is written as its decimal number.
        if (isDebug)
                writeLine("" + hudState);
    }

    /**
     * Write the recording state of the drone
     *
     * @param deviceController the DeviceController
     */
    public void writeRecordState(DeviceController deviceController)
    {
        if (isDebug)
        {
            // Any controller that is not an ARDrone3 controller, including null, logs -99.
            if(deviceController instanceof ARDrone3DeviceController)
            {
                ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM videoState;
                ARDrone3DeviceController ardrone3DeviceController = (ARDrone3DeviceController) deviceController;
                // Reads the last stored video-state notification from the controller's
                // notification dictionary.
                Bundle state = ardrone3DeviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification");

                videoState = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.getFromValue(state.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey"));
                StringBuilder stringBuilder = new StringBuilder();

                // STARTED maps to 1, STOPPED to 0 and FAILED to -1; any other value is written as
                // -98.
                if (videoState == ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STARTED)
                {
                    stringBuilder.append("1");
                }
                else if (videoState == ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STOPPED)
                {
                    stringBuilder.append("0");
                }
                else if (videoState == ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED)
                {
                    stringBuilder.append("-1");
                }
                else
                    stringBuilder.append(ERROR);
                writeLine(stringBuilder.toString());
            }
            else
                writeLine(NOT_CONNECTED);
        }
    }

    /**
     * Write the WiFi band of the drone
     *
     * @param deviceController the DeviceController
     */
    public void writeWifiBand(DeviceController deviceController)
    {
        if (isDebug)
        {
            if(deviceController instanceof ARDrone3DeviceController)
            {
                ARDrone3DeviceController ardrone3DeviceController = (ARDrone3DeviceController) deviceController;
                // Reads the last stored WiFi selection notification from the controller's
                // notification dictionary.
                Bundle state = ardrone3DeviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification");

                int typeInt = state.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationTypeKey");
                int bandInt = state.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey");
                byte channelByte = state.getByte("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey");

                ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM wifiType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.getFromValue(typeInt);
                ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM wifiBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.getFromValue(bandInt);
                int wifiChannel = channelByte & 0xFF;

                StringBuilder stringBuilder = new StringBuilder();

                // The band is written as all, 2.4 or 5; any other value is written as -98.
                if (wifiBand == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ALL)
                {
                    stringBuilder.append("all");
                }
                else if(wifiBand == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_2_4GHZ)
                {
                    stringBuilder.append("2.4");
                }
                else if (wifiBand == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_5GHZ) {
                    stringBuilder.append("5");
                } else {
                    stringBuilder.append(ERROR);
                }

                writeLine(stringBuilder.toString());
            }
            else
                writeLine(NOT_CONNECTED);
        }
    }

    /**
     * Close all the connections
     */
    private void closeStreams()
    {
        // Also reached from the failure path of open, which already holds mLock.
        if (isDebug)
        {
            synchronized (mLock)
            {
                // The flag is cleared first under the lock, so writeLine stops using the writer
                // before it is closed.
                mOpen = false;
            }
            if (mWriter != null)
            {
                try
                {
                    // Close errors are ignored, and the reference is cleared either way so a later
                    // open starts fresh.
                    mWriter.close();
                }
                catch (IOException e)
                {}
                mWriter = null;
            }
            if (mOutputStream != null)
            {
                try
                {
                    // The stream is closed on its own as well, which also covers a stream that was
                    // created without a writer.
                    mOutputStream.close();
                }
                catch (IOException e)
                {}
                mOutputStream = null;
            }
        }
    }
}
