/*
 * Walks the WPA2 checkbox of the ARDrone3 network settings page through its chain of dialogs,
 * against a drone selected through DroneScreen. Each click on the checkbox shows a dialog fragment
 * under the tag "dialog". step waits until that fragment is of the expected class and resumed,
 * press finds a button by its label and clicks it, and security reads the type and key that the
 * drone reported back. The checkbox changes only once the drone's answer arrives, so each state
 * check waits through screen.await. The dialogs field must be set from the page's fragment manager
 * before any step is looked up.
 */
package com.renrinix.freeflight3.settings.wpa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3NetworkSettingsPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The WPA2 switch of the drone's network settings page and the dialogs it leads through. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Wpa2FlowTest
{
    /**
     * Name of the notification bundle holding the Wi-Fi security; the type and key are read under
     * this name followed by "TypeKey" and "KeyKey".
     */
    private static final String SECURITY = "ARDrone3DeviceControllerNetworkSettingsStateWifiSecurityNotification";

    private DroneScreen screen;
    /**
     * The fragment manager the dialogs are shown through, taken from the settings page.
     */
    private FragmentManager dialogs;

    @After
    public void tearDown()
    {
        screen.close();
    }

    /** The step shown now, once it is of that class. */
    private <T extends Wpa2DialogFragment> T step(final Class<T> type)
    {
        // Both conditions are needed, because a fragment can be found under the tag before it is
        // resumed and its dialog is ready to search. The assertion message names the class waited
        // for.
        assertTrue(type.getSimpleName(), screen.await(() -> type.isInstance(dialogs.findFragmentByTag("dialog"))
                && dialogs.findFragmentByTag("dialog").isResumed()));
        return type.cast(dialogs.findFragmentByTag("dialog"));
    }

    private static String texts(Wpa2DialogFragment step)
    {
        return AppHarness.texts(step.getDialog().getWindow().getDecorView()).toString();
    }

    private void press(Wpa2DialogFragment step, String button)
    {
        // Buttons are matched by their label in brackets, in the form AppHarness.texts reports it.
        // The search is depth first from the dialog's window, and the first matching ARButton
        // wins.
        View found = find(step.getDialog().getWindow().getDecorView(), "[" + button + "]");
        // On a miss, the failure message lists every text in the dialog.
        assertNotNull(button + " in " + texts(step), found);
        found.performClick();
        // Idling lets the click's follow-up run, such as the next dialog being shown.
        screen.app.idle();
    }

    private static View find(View view, String text)
    {
        // Only ARButton views match, so a plain view showing the same label is passed over.
        if (view instanceof ARButton && AppHarness.texts(view).contains(text))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static String security(DeviceController drone)
    {
        Bundle bundle = drone.getNotificationDictionary().getBundle(SECURITY);
        // Type and key joined by a colon, for example "1:secret-123" once the password is set;
        // null when no such notification has arrived.
        return bundle == null ? null : bundle.getInt(SECURITY + "TypeKey") + ":" + bundle.getString(SECURITY + "KeyKey");
    }

    @Test
    public void passwordIsSetCheckedAndRemovedThroughTheDialogs() throws Exception
    {
        // Selects the ARDrone3 device for the screen created next.
        System.setProperty("arsdk.standin.device", "ARDrone3");
        screen = new DroneScreen();
        final DeviceController drone = screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        screen.openPiloting();
        ARDrone3NetworkSettingsPage page = screen.settingsPage(ARDrone3NetworkSettingsPage.class);
        dialogs = page.getFragmentManager();
        final ARCheckBox wpa2 = (ARCheckBox) page.getView().findViewById(R.id.checkbox_wpa2);
        assertTrue(screen.await(() -> wpa2.isEnabled() && !wpa2.isChecked()));

        // Switched on: a password is asked; a too short one is refused in place.
        wpa2.performClick();
        // The click alone does not check the box; that waits for the dialogs and the drone.
        assertFalse(wpa2.isChecked());
        Wpa2EnableDialogFragment enable = step(Wpa2EnableDialogFragment.class);
        EditText password = findEdit(enable.getDialog().getWindow().getDecorView());
        // Five characters is below the allowed 8 to 63, so the dialog stays open with an error and
        // nothing is sent to the drone.
        password.setText("short");
        press(enable, "OK");
        assertEquals("The password must have 8 to 63 letters, digits or signs.", String.valueOf(password.getError()));
        assertEquals("0:", security(drone));

        // A valid one is sent; once the drone confirms it, the restart step shows it.
        password.setText("secret-123");
        press(enable, "OK");
        Wpa2RestartDialogFragment restart = step(Wpa2RestartDialogFragment.class);
        // The drone's state now carries type 1 and the new password.
        assertEquals("1:secret-123", security(drone));
        assertTrue(texts(restart), texts(restart).contains("Restart the drone to apply the new Wi-Fi security. Password: secret-123"));
        // The box is checked and enabled again only after the drone confirms.
        assertTrue(screen.await(() -> wpa2.isChecked() && wpa2.isEnabled()));
        press(restart, "OK");

        // Switched off: cancelling the security step changes nothing.
        wpa2.performClick();
        // Unchecking first shows a security step; its Cancel leaves both the checkbox and the
        // drone's state as they were.
        press(step(Wpa2SecurityDialogFragment.class), "Cancel");
        assertTrue(wpa2.isChecked() && wpa2.isEnabled());
        assertEquals("1:secret-123", security(drone));

        // Removing the protection: confirmed, sent, and the restart step follows without a password.
        wpa2.performClick();
        press(step(Wpa2SecurityDialogFragment.class), "Remove");
        // Removal needs two confirmations: the security step and then the disable step.
        press(step(Wpa2DisableDialogFragment.class), "Remove");
        restart = step(Wpa2RestartDialogFragment.class);
        assertEquals("0:", security(drone));
        assertTrue(texts(restart), texts(restart).contains("Restart the drone to apply the new Wi-Fi security."));
        assertTrue(screen.await(() -> !wpa2.isChecked() && wpa2.isEnabled()));
        press(restart, "OK");
        // Once the last restart step is closed, no dialog is left under the tag.
        assertTrue(screen.await(() -> dialogs.findFragmentByTag("dialog") == null));
    }

    /**
     * Depth-first search for the first EditText under the view, null when there is none; in the
     * enable dialog this finds the password field.
     */
    private static EditText findEdit(View view)
    {
        if (view instanceof EditText)
        {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            EditText found = findEdit(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
