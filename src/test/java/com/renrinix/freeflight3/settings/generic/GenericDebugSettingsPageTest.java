/*
 * Tests the generic debug settings page for a drone. Each test selects a drone through DroneScreen
 * and feeds debug entries to its DeviceController by invoking the private onCommandReceived
 * reflectively. It then opens piloting and lays out the page's RecyclerView so its rows exist.
 * Finally it checks what the rows show and what reaches the controller's notification dictionary
 * after an edit; tearDown closes the screen when a test built one.
 */
package com.renrinix.freeflight3.settings.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.renrinix.arsdk.arcommands.ARCommandsTable;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSwitch;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.piloting.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/**
 * The debug settings page of a drone in debug mode (the stand-in device reports no debug entries:
 * they are handed to its controller as the device's Info commands would be); a change goes to the
 * stand-in device, which echoes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GenericDebugSettingsPageTest
{
    /**
     * Dictionary key of the debug settings list; each entry in it is a bundle keyed by its id as
     * text, such as "7".
     */
    private static final String LIST = "DeviceControllerDebugSettingsStateListChangedNotification";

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
    public void showsTheDevicesDebugEntriesAndSendsAChange() throws Exception
    {
        screen = new DroneScreen();
        final DeviceController drone = screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        // Its debug entries reach the controller as the device's Info commands would.
        Method received = DeviceController.class.getDeclaredMethod("onCommandReceived", ARCommandsTable.Entry.class, Object[].class);
        // The handler is private, so it is opened by reflection before the calls below.
        received.setAccessible(true);
        // The first argument is the entry id; the test expects entries 7 and 8 as rows 0 and 1.
        received.invoke(drone, ARCommandsTable.get("CommonDebug.DebugSettingsState.Info"), new Object[] {(short) 7, "Motor log", 0, 1, "0"});
        received.invoke(drone, ARCommandsTable.get("CommonDebug.DebugSettingsState.Info"), new Object[] {(short) 8, "Build", 1, 0, "dev-42"});
        screen.openPiloting();

        final RecyclerView list = (RecyclerView) screen.settingsPage(GenericDebugSettingsPage.class).getView().findViewById(R.id.recyclerView);
        // The adapter fills asynchronously, so the count is polled rather than read once.
        assertTrue(screen.await(() -> list.getAdapter().getItemCount() == 2));
        // A RecyclerView makes no child views until it is measured and laid out; 800 by 400 fits
        // both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 400);
        final ARSwitch motorLog = (ARSwitch) list.getChildAt(0).findViewById(R.id.debugsetting_booleanswitch);
        assertEquals("Motor log", motorLog.getText().toString());
        assertFalse(motorLog.isChecked());
        assertEquals("dev-42", ((ARLabel) list.getChildAt(1).findViewById(R.id.debugsetting_textrovalue)).getText().toString());

        // On: sent as "1", the entry waits for the device's answer, then shows it.
        motorLog.performClick();
        // Polls until an echoed list exists in the controller's dictionary; before that, getBundle
        // returns null.
        assertTrue(screen.await(() -> drone.getNotificationDictionary().getBundle(LIST) != null));
        assertEquals("1", drone.getNotificationDictionary().getBundle(LIST).getBundle("7").getString(LIST + "ValueKey"));
        assertTrue(screen.await(() ->
        {
            // Laid out again on each try so the row rebinds to the latest entry state.
            list.layout(0, 0, 800, 400);
            ARSwitch shown = (ARSwitch) list.getChildAt(0).findViewById(R.id.debugsetting_booleanswitch);
            // The row must be both checked and enabled, meaning it has left its waiting state.
            return shown.isChecked() && shown.isEnabled();
        }));
    }

    @Test
    public void numberTheDeviceCannotReadIsNotSentAndTheValueShowsAgain() throws Exception
    {
        screen = new DroneScreen();
        final DeviceController drone = screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        Method received = DeviceController.class.getDeclaredMethod("onCommandReceived", ARCommandsTable.Entry.class, Object[].class);
        received.setAccessible(true);
        // A single numeric entry, id 9, whose value is 0.5.
        received.invoke(drone, ARCommandsTable.get("CommonDebug.DebugSettingsState.Info"), new Object[] {(short) 9, "Gain", 2, 1, "0.5"});
        screen.openPiloting();

        final RecyclerView list = (RecyclerView) screen.settingsPage(GenericDebugSettingsPage.class).getView().findViewById(R.id.recyclerView);
        assertTrue(screen.await(() -> list.getAdapter().getItemCount() == 1));
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 400);
        AREditText gain = (AREditText) list.getChildAt(0).findViewById(R.id.debugsetting_numericalvalue);
        assertEquals("0.5", gain.getText().toString());

        // A half-typed number, Done: nothing goes to the device and the field shows the value.
        gain.setText("1.5.");
        // Runs the field's editor action as the keyboard's Done key would.
        gain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Settles what the action posted before the field is read.
        screen.app.idle();
        assertEquals("0.5", gain.getText().toString());
        assertTrue(gain.isEnabled());
        // No list in the dictionary means no echo reached the controller.
        assertNull(drone.getNotificationDictionary().getBundle(LIST));
    }
}
