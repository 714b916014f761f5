/*
 * Owns the process's single set of lit LEDs and mirrors it to a device file after every change.
 * Both public methods rebuild the set under the instance lock and then call write(). write()
 * formats the set as one line, then opens, writes and closes the file. The boolean they return
 * says only whether that write succeeded. The set is sorted, so the line always lists indices in
 * ascending order.
 */
package com.renrinix.arsdk.arrouter;

import com.renrinix.arsdk.arsal.ARSALPrint;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

/**
 * Driver of the SkyController's 16 front LEDs: the set of lit LEDs is written, as a space separated
 * list of indices, to the LED device file of the SkyController's kernel. On any other host that
 * file does not exist and every call reports a failure.
 */
public class LedsDriver
{
    private static final String TAG = LedsDriver.class.getSimpleName();

    public static final int LEDS_COUNT = 16;

    /** Device file of the SkyController LED driver. */
    private static final String LEDS_DEVICE_FILE = "/sys/class/leds/skycontroller/lit";

    private static LedsDriver instance;

    /**
     * A TreeSet keeps indices unique and sorted: the input [3, 1, 3] becomes {1, 3}.
     */
    private final TreeSet<Integer> litLeds = new TreeSet<>();

    private LedsDriver()
    {
    }

    public static synchronized LedsDriver getInstance()
    {
        if (instance == null)
        {
            instance = new LedsDriver();
        }
        return instance;
    }

    /**
     * Lights exactly the given LEDs (indices 0 to 15; others are ignored) and turns the rest off.
     *
     * @return true when the driver took the new state
     */
    public synchronized boolean enableLeds(List<Integer> leds)
    {
        // The set is cleared before filtering. A null list, an empty list or a list of only
        // out-of-range values therefore turns every LED off.
        litLeds.clear();
        if (leds != null)
        {
            for (Integer led : leds)
            {
                // Null entries and indices outside 0..15 are dropped silently; an input of 16 or
                // -1 is skipped rather than failing the call.
                if ((led != null) && (led >= 0) && (led < LEDS_COUNT))
                {
                    litLeds.add(led);
                }
            }
        }
        return write();
    }

    /** Turns every LED off. */
    public synchronized boolean disableLeds()
    {
        litLeds.clear();
        return write();
    }

    private boolean write()
    {
        StringBuilder line = new StringBuilder();
        for (Integer led : litLeds)
        {
            // A separator goes before every index except the first: {1, 3, 15} gives "1 3 15".
            line.append(line.length() == 0 ? "" : " ").append(led);
        }
        // The file is opened anew on each write, which replaces its content; try-with-resources
        // closes it even when the write throws.
        try (FileWriter writer = new FileWriter(LEDS_DEVICE_FILE))
        {
            // With no lit LED, the line written is just the newline.
            writer.write(line.append('\n').toString());
            return true;
        }
        catch (IOException e)
        {
            // The failure is only logged at debug level. litLeds keeps the new state even though
            // the file was not updated.
            ARSALPrint.d(TAG, "LED driver not available: " + e.getMessage());
            return false;
        }
    }
}
