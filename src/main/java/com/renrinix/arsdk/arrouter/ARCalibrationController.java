package com.renrinix.arsdk.arrouter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM;
import com.renrinix.arsdk.arsal.ARSALPrint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Magnetometer calibration controller.
 * <p>
 * Follows the orientation sensor accuracy and reads the per-axis magnetometer quality
 * from a local socket, then notifies the registered listeners.
 * </p><p>
 * Start/Stop functions look like android life-cycle start/stop.<br/>
 * You need to call them when entering and leaving your application foreground.
 * </p>
 */
public class ARCalibrationController {
    /**
     * Calibration status listener.
     */
    public static interface ARMagnetoCalibrationStateListener {
        /**
         * Handle a magneto calibration state update.
         * @param state New magneto calibration state
         */
        public void magnetoCalibrationStateUpdated(ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM state);
    }

    /**
     * Extended calibration status listener.
     * <p>
     * The status should be the same as in {@link ARMagnetoCalibrationStateListener}.<br/>
     * but this listener will also get quality information.
     * </p>
     */
    public static interface ARMagnetoCalibrationListener {
        /**
         * Handle a magneto calibration state update.
         * @param status New magneto calibration state
         * @param xQuality Quality of the magnetometer data on the X axis
         * @param yQuality Quality of the magnetometer data on the Y axis
         * @param zQuality Quality of the magnetometer data on the Z axis
         */
        public void magnetoCalibrationUpdated(ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status,
                                              int xQuality, int yQuality, int zQuality);
    }

    private static final String magnetoQualitySocketName = "skycontroller.magneto.quality";
    private static final String TAG = ARCalibrationController.class.getSimpleName();
    private static final int READ_TIMEOUT_MS = 1000;

    // sensor update delay
    private int delay = SensorManager.SENSOR_DELAY_UI;

    private boolean hasStatus = false;
    private boolean running = false;
    private boolean threadRunning = false;
    private volatile boolean qualityReadFailed = false;
    private final Object startStopLock = new Object();

    private List<ARMagnetoCalibrationStateListener> calibrationStateListeners = new ArrayList<>();
    private List<ARMagnetoCalibrationListener> calibrationListeners = new ArrayList<>();

    private int[] quality = new int[3];
    /**
     * Starts at STATUS_MAX, which onAccuracyChanged never assigns, so the first accuracy report
     * always counts as a change and notifies listeners.
     */
    private ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status =
                    ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_MAX;

        private SensorManager manager; //orientation sensor source
        private SensorEventListener sel; // orientation sensor listener

        private Sensor orientation; // orientation sensor

        private LocalSocket magnetoQualitySocket;
        private BufferedReader magnetoQualityReader;

    private Runnable qualityReadingRunnable;
    private Thread qualityReadingThread;

    /**
     * ARCalibrationController Constructor.
     * <p>
     * Initialize needed elements
     *
     * @param context Context used to acquire the sensor system service
     */
    public ARCalibrationController(Context context) {
        manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        orientation = manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        sel = new SensorEventListener() {
            public void onSensorChanged(SensorEvent event) {
            }
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM nextStatus;
                switch (accuracy) {
                    case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: {
                        nextStatus =
                                ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM
                                        .ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_CALIBRATED;
                    }break;

                    case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: {
                        nextStatus =
                                ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM
                                        .ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ASSESSING;
                    }break;

                    // LOW and any other accuracy value, including SENSOR_STATUS_UNRELIABLE, map to
                    // UNRELIABLE.
                    case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    default: {
                        nextStatus =
                                ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM
                                        .ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_UNRELIABLE;
                    }break;
                }

                // From here on, newly added listeners are given the current status at once; before
                // the first report nothing is sent.
                hasStatus = true;
                // Listeners only hear transitions: MEDIUM reported twice in a row sends nothing
                // the second time. A status change reaches both listener kinds.
                if (status != nextStatus) {
                    status = nextStatus;
                    updateMagnetoStateListeners();
                    updateMagnetoListeners();
                }
            }
        };
        qualityReadingRunnable = new Runnable() {
            @Override
            public void run() {
                // Reused for every read; a failed read returns false, so partly written values are
                // never compared.
                final int[] res = new int[3];
                qualityReadFailed = false;

                // Each readLine waits at most READ_TIMEOUT_MS before failing, so the loop
                // re-checks threadRunning about once per second and stop() does not wait forever
                // in join(). The loop ends when the server closes the socket or a read error
                // occurs.
                while (threadRunning && !qualityReadFailed) {
                    if (readQualityFromSocket(res)) {
                        // qualityChanged copies res into quality under the instance lock before
                        // listeners are notified, so they read the new values. Only the extended
                        // listeners hear quality-only changes.
                        if (qualityChanged(quality, res)) {
                            updateMagnetoListeners();
                        }
                    }
                }
            }
        };
    }

    /**
     * Start the controller.
     * <p>
     * Should be called in the activity onStart function.
     * Will start to listen to the orientation sensor accuracy and to read the magneto quality.
     * </p>
     *
     * @return true if the controller is started
     */
    public boolean start() {
        // Stays true when already running, so a repeated start() reports success without
        // registering twice.
        boolean res = true;

        synchronized (startStopLock) {
            if (!running) {
                // Order is sensor, then socket, then thread. If the socket can't open, the sensor
                // registration is undone so a failed start leaves nothing registered.
                res = manager.registerListener(sel, orientation, delay);
                if (res) {
                    res = openQualitySocket();
                    if (!res) {
                        // unregister sensor listener
                        manager.unregisterListener(sel);
                    } else {
                        running = true;
                        threadRunning = true;
                        // a finished thread can't be restarted, so use a new one each time
                        qualityReadingThread = new Thread(qualityReadingRunnable);
                        qualityReadingThread.start();
                    }
                }

                // false if either registerListener or opening the socket failed.
                res = running;
            }
        }
        return res;
    }

    /**
     * Stop the controller.
     * <p>
     * Should be called in the activity onStop function.
     * Stop listening to the orientation sensor and reading the magneto quality, and close elements used to keep the controller running
     * </p>
     */
    public void stop() {
        synchronized (startStopLock) {
            if (running) {
                // unregister sensor listener
                manager.unregisterListener(sel);

                // The reading thread is stopped and joined before the socket is closed, so it
                // never reads from a closed socket. The join can last up to READ_TIMEOUT_MS while
                // a pending readLine times out.
                threadRunning = false;
                try {
                    qualityReadingThread.join();
                } catch (InterruptedException ie) {
                    ARSALPrint.e(TAG, "Interrupted while waiting for thread end", ie);
                }
                closeQualitySocket();

                running = false;
            }
        }
    }

    /**
     * Adding the same listener twice is ignored. A new listener immediately receives the current
     * status once one is known.
     */
    public synchronized void addMagnetoStateListener(ARCalibrationController.ARMagnetoCalibrationStateListener listener) {
        if (!calibrationStateListeners.contains(listener)) {
            calibrationStateListeners.add(listener);
            if (hasStatus) {
                listener.magnetoCalibrationStateUpdated(status);
            }
        }
    }

    public synchronized void removeMagnetoStateListener(ARCalibrationController.ARMagnetoCalibrationStateListener listener) {
        calibrationStateListeners.remove(listener);
    }

    /**
     * Same rules as addMagnetoStateListener; quality is {0, 0, 0} until a line has been read.
     */
    public synchronized void addMagnetoListener(ARCalibrationController.ARMagnetoCalibrationListener listener) {
        if (!calibrationListeners.contains(listener)) {
            calibrationListeners.add(listener);
            if (hasStatus) {
                listener.magnetoCalibrationUpdated(status, quality[0], quality[1], quality[2]);
            }
        }
    }

    public synchronized void removeMagnetoListener(ARCalibrationController.ARMagnetoCalibrationListener listener) {
        calibrationListeners.remove(listener);
    }

    /**
     * Synchronized with add and remove so the list is not modified while iterated. Callbacks run
     * on whichever thread delivered the update, holding the controller's lock.
     */
    private synchronized void updateMagnetoStateListeners() {
        if (hasStatus) {
            for (ARCalibrationController.ARMagnetoCalibrationStateListener l :
                    calibrationStateListeners) {
                l.magnetoCalibrationStateUpdated(status);
            }
        }
    }

    private synchronized void updateMagnetoListeners() {
        if (hasStatus) {
            for (ARCalibrationController.ARMagnetoCalibrationListener l :
                    calibrationListeners) {
                l.magnetoCalibrationUpdated(status, quality[0], quality[1], quality[2]);
            }
        }
    }

    /**
     * Open a socket to read magneto quality from.
     * <p>
     *     The socket is stored into {@link #magnetoQualitySocket} and its BufferedReader in {@link #magnetoQualityReader}.
     * </p>
     * @return true if everything succeeded, false otherwise (and the socket fields are untouched).
     */
    private boolean openQualitySocket() {
        boolean res = true;
        LocalSocket qs = new LocalSocket();
        BufferedReader br = null;

        try {
            qs.connect(new LocalSocketAddress(magnetoQualitySocketName));
        } catch (IOException ioe) {
            ARSALPrint.e(TAG, "Impossible to connect to magneto quality server", ioe);
            res = false;
        }

        if (res) {
            try {
                // Without this timeout readLine could block indefinitely and stop() would hang in
                // join().
                qs.setSoTimeout(READ_TIMEOUT_MS);
            } catch (IOException ioe) {
                ARSALPrint.e(TAG, "Impossible to set timeout", ioe);
                res = false;
            }
        }

        if (res) {
            try {
                InputStream is = qs.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
            } catch (IOException ioe) {
                ARSALPrint.e(TAG, "Unable to get socket input stream", ioe);
            }

            res = br != null;
        }

        // Fields are written only when connect, timeout and stream setup all succeeded; otherwise
        // the previous values stay.
        if (res) {
            magnetoQualitySocket = qs;
            magnetoQualityReader = br;
        }

        return res;
    }

    /**
     * Read the quality information from the quality socket reader.
     * @param out a three elements array of ints that will be set to each axis quality.
     * @return true is everything succeeded, false otherwise.
     */
    private boolean readQualityFromSocket(int[] out) {
        boolean res = false;
        String line = null;

        long startMs = SystemClock.elapsedRealtime();
        try {
            // A read timeout arrives here as an IOException and is treated as no data, without
            // logging. An error arriving before the timeout elapsed, or end of stream, ends reading.
            line = magnetoQualityReader.readLine();
            if (line == null) {
                qualityReadFailed = true;
            }
        } catch (IOException ioe) {
            if (SystemClock.elapsedRealtime() - startMs < READ_TIMEOUT_MS) {
                ARSALPrint.e(TAG, "Error while reading magneto quality", ioe);
                qualityReadFailed = true;
            }
        }

        if (line != null) {
            // Expected format is three integers separated by ';', e.g. "12;0;7" gives out = {12,
            // 0, 7}. Any other field count, or a non-integer field, is logged and rejected.
            String[] values = line.split(";");
            if (values.length != 3) {
                ARSALPrint.e(TAG, "Error while parsing " + line);
            } else {
                try {
                    // On a parse failure the earlier axes may already be written; the false return
                    // tells the caller to ignore out.
                    out[0] = Integer.parseInt(values[0]);
                    out[1] = Integer.parseInt(values[1]);
                    out[2] = Integer.parseInt(values[2]);

                    res = true;
                } catch (NumberFormatException nfe) {
                    ARSALPrint.e(TAG, "Error while parsing " + line, nfe);
                }
            }
        }

        return res;
    }

    /**
     * Close the magnetoQualitySocket .
     * <p>
     * Logs the exception and always leave {@link #magnetoQualitySocket} to {@code null}.
     * </p>
     */
    private void closeQualitySocket() {
        if (magnetoQualitySocket != null) {
            try {
                magnetoQualitySocket.close();
            } catch (IOException ioe) {
                ARSALPrint.e(TAG, "Error while closing socket", ioe);
            }
        }
        // Only the socket is cleared; magnetoQualityReader keeps its reference until the next
        // successful open replaces it.
        magnetoQualitySocket = null;
    }

    /**
     * Compare two set of data, use {@code next} as {@code prev} after the call.
     * <p>
     *     This method makes the {@code prev} and {@code next} arrays having the same values.
     * </p>
     * @param prev previous values of quality probes.
     * @param next new values of quality probes.
     * @return true if the values differs, false otherwise.
     */
    private synchronized boolean qualityChanged(int[] prev, int[] next) {
        boolean ret = false;
        // Example: prev {1, 2, 3} and next {1, 2, 4} return true and prev becomes {1, 2, 4}.
        if (prev[0] != next[0] || prev[1] != next[1] || prev[2] != next[2]) {
            ret = true;
        }

        prev[0] = next[0];
        prev[1] = next[1];
        prev[2] = next[2];

        return ret;
    }
}
