/*
 * Keeps one process-wide record flag and turns each change of it into a complete LED state for
 * LedsDriver. When the flag is set, the list holds only RECORD_LED; when it is cleared, the list
 * is empty, so every LED goes dark. A call that repeats the current value writes nothing.
 */
package com.renrinix.arsdk.arrouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the piloting states that have a LED on the SkyController (for now, recording) through the
 * LED driver.
 */
public class LedsController
{
    /** LED lit while the drone records. */
    private static final int RECORD_LED = 15;

    private static LedsController instance;

    private boolean recordEnabled;

    private LedsController()
    {
    }

    public static synchronized LedsController getInstance()
    {
        if (instance == null)
        {
            instance = new LedsController();
        }
        return instance;
    }

    public synchronized void setRecordEnabled(boolean enabled)
    {
        // The flag is stored before the driver is called, and it keeps the new value even when
        // enableLeds returns false. A later call with the same value then returns here without
        // writing again.
        if (recordEnabled != enabled)
        {
            recordEnabled = enabled;
            // The list is rebuilt from scratch because enableLeds replaces the whole lit set
            // rather than adding to it.
            List<Integer> leds = new ArrayList<>();
            if (recordEnabled)
            {
                leds.add(RECORD_LED);
            }
            LedsDriver.getInstance().enableLeds(leds);
        }
    }

    public synchronized boolean isRecordEnabled()
    {
        return recordEnabled;
    }
}
