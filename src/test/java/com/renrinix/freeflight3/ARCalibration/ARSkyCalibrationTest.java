/*
 * Drives the piloting screen with a system property selecting an ARDrone3 device and waits for its
 * HUD and radar. It then walks through a compass calibration. The radar's calibrate button opens
 * ARSkyCalibrationFragment, whose page shows its starting text and registers one more reader on
 * MagnetoQualityService. Quality values set on the service reach the page's three axis progress
 * bars. A high compass accuracy from the host sensor closes the page, unregisters its reader and
 * hides the button. Finally the radar gets an UNRELIABLE status from another thread and then a
 * CALIBRATED one, and the button must stay hidden.
 */
package com.renrinix.freeflight3.ARCalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARProgressBar;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3HUD;
import com.renrinix.freeflight3.device.ardrone3.Drone3Radar;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.utils.MultiFragmentController;
import com.renrinix.skycontroller.MagnetoQualityService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app run on a SkyController calibrates the controller's own compass: the calibration page
 * opened from the piloting radar reads the host's orientation sensor and the SkyController's
 * magnetometer-quality service (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ARSkyCalibrationTest
{
    /**
     * Stays null when the test fails before creating the screen, which is why tearDown checks it.
     */
    private DroneScreen screen;

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.close();
        }
    }

    /**
     * Bounds the whole test, since each await keeps polling until its condition holds.
     */
    @Test(timeout = 120000)
    public void calibrationShowsTheQualityOfEachAxisAndEndsWhenTheCompassIsAccurate() throws Exception
    {
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen(true);
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        assertTrue(screen.await(() -> screen.find(ARDrone3HUD.class) != null && screen.find(Drone3Radar.class) != null));
        // Kept so the test can later check that the piloting controller no longer holds the
        // calibration fragment's tag.
        final MultiFragmentController piloting = (MultiFragmentController) screen.main.getCenterFragment();
        final MagnetoQualityService magneto = MagnetoQualityService.get();

        // The compass is not accurate yet: the radar offers the calibration.
        final View calibrate = screen.find(Drone3Radar.class).getView().findViewById(com.renrinix.freeflight3.piloting.R.id.calibrate_button);
        assertTrue(screen.await(() -> calibrate.getVisibility() == View.VISIBLE));
        // The reader count is recorded before the page opens, so the page's own registration shows
        // as exactly one more, whatever readers the radar already holds.
        final int readers = magneto.readers();
        calibrate.performClick();
        assertTrue(screen.await(() -> screen.find(ARSkyCalibrationFragment.class) != null && screen.find(ARSkyCalibrationFragment.class).getView() != null));
        View page = screen.find(ARSkyCalibrationFragment.class).getView();
        final TextView text = (TextView) page.findViewById(R.id.text);
        // The failure message shows the text the page actually displays.
        assertTrue(text.getText().toString(), screen.await(() -> screen.main.getString(R.string.CA000017).equals(text.getText().toString())));
        assertTrue(screen.await(() -> magneto.readers() == readers + 1));

        // Each axis shows the quality the SkyController's service reads.
        final ARProgressBar x = (ARProgressBar) page.findViewById(R.id.progressBar_x);
        final ARProgressBar y = (ARProgressBar) page.findViewById(R.id.progressBar_y);
        final ARProgressBar z = (ARProgressBar) page.findViewById(R.id.progressBar_z);
        // Three distinct values, so each bar is matched to its own axis rather than to a shared
        // value.
        magneto.setQuality(40, 160, 255);
        assertTrue(screen.await(() -> x.getProgress() == 40 && y.getProgress() == 160 && z.getProgress() == 255));

        // The compass turns accurate: the calibration ends and the page closes, its reader gone.
        screen.app.compass(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertTrue(screen.await(() -> !piloting.containsFragmentWithTag(ARSkyCalibrationFragment.CALIBRATION_SKY_MFC_TAG)));
        // Needs no await: the page has already left the controller, so its text is final.
        assertEquals(screen.main.getString(R.string.CA000013), text.getText().toString());
        // Returning to the recorded count shows the closed page removed its reader.
        assertTrue(screen.await(() -> magneto.readers() == readers));
        assertEquals(View.INVISIBLE, calibrate.getVisibility());

        // A status read earlier on the quality thread and handed on after the sensor's newer one
        // doesn't show the button again.
        final Drone3Radar radar = screen.find(Drone3Radar.class);
        // Started and joined, so the UNRELIABLE update has run completely on another thread before
        // the CALIBRATED update runs on the test thread.
        Thread quality = new Thread(() -> radar.magnetoCalibrationUpdated(
                ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_UNRELIABLE, 40, 160, 255));
        quality.start();
        quality.join();
        radar.magnetoCalibrationUpdated(ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_CALIBRATED, 40, 160, 255);
        // Runs the main-looper work both updates posted, so visibility is checked after they have
        // applied.
        screen.app.idle();
        assertEquals(View.INVISIBLE, calibrate.getVisibility());
    }
}
