/*
 * Checks the drone version read through VersionUtils and the rules of Version.parse and compareTo.
 * The first test selects the ARDrone3 device, waits until the main activity knows a version, and
 * compares it with a required minimum. The second test parses strings against the minidrone
 * hydrofoil minimum and covers missing parts, suffixes and unreadable input.
 */
package com.renrinix.freeflight3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.device.minidrone.MiniDroneHydrofoilJoystickController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The drone's software version as the firmware checks read and compare it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class VersionTest
{
    private DroneScreen screen;

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.close();
        }
    }

    @Test
    public void connectedDroneReportsItsVersion() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        // No drone is selected yet, so there is no version.
        assertNull(VersionUtils.getCurrentDroneVersion(screen.main));
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        // The version arrives some time after selection, so the test waits for it.
        assertTrue(screen.await(() -> VersionUtils.getCurrentDroneVersion(screen.main) != null));
        Version version = VersionUtils.getCurrentDroneVersion(screen.main);
        // The selected device reports 4.0.6.
        assertEquals(new Version(4, 0, 6), version);
        // the flight plan's PoI continue mode needs 3.2 or later
        assertTrue(version.compareTo(new Version(3, 2)) >= 0);
        // only the main activity knows a drone
        assertNull(VersionUtils.getCurrentDroneVersion(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void versionsCompareByNumberPartByPart()
    {
        Version hydrofoil = MiniDroneHydrofoilJoystickController.HYDROFOIL_NO_GAZ_MIN_VERSION;
        // "2.1.50" equals the hydrofoil minimum; one less in the last part comes before it, and a
        // higher middle part comes after it.
        assertEquals(0, Version.parse("2.1.50").compareTo(hydrofoil));
        assertTrue(Version.parse("2.1.49").compareTo(hydrofoil) < 0);
        assertTrue(Version.parse("2.2.0").compareTo(hydrofoil) > 0);
        // numbers, not text: 3.10 is after 3.9
        assertTrue(Version.parse("3.10.0").compareTo(Version.parse("3.9.9")) > 0);
        // a missing part counts as 0
        assertEquals(new Version(3, 2), Version.parse("3.2.0"));
        // "3.2" is read as 3.2.0, which comes before 3.2.1 by its last part.
        assertTrue(Version.parse("3.2").compareTo(Version.parse("3.2.1")) < 0);
        // a suffix ends the version; a leading letter is skipped
        assertEquals(new Version(2, 1, 50), Version.parse("2.1.50-RC2"));
        assertEquals(new Version(4, 0, 6), Version.parse("v4.0.6"));
        // nothing to read
        assertNull(Version.parse(null));
        assertNull(Version.parse("unknown"));
        // An empty part makes the whole string unreadable.
        assertNull(Version.parse("3..1"));
    }
}
