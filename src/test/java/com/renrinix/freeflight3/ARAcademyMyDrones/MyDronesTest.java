/*
 * Tests the academy's drones list against an account created and signed in by setUp. setUp also
 * puts a serial in DataCollectionUtils' serials to register and stores a product id under that
 * serial in the device controller preferences, so the list shows one drone waiting for
 * registration. openMyDrones goes from the welcome screen to the list and waits until it holds
 * exactly one row with no dialog open. dronesOf and register talk to the academy store directly,
 * signing in with syncConnect first, to read or seed the drones of an account without going
 * through the screens.
 */
package com.renrinix.freeflight3.ARAcademyMyDrones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.renrinix.arsdk.aracademy.ARAcademyDrone;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.ARAcademy.AcademyApp;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.DataCollectionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyDronesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AcademyApp academy;

    @Before
    public void setUp() throws Exception
    {
        academy = new AcademyApp(folder.newFolder());
        academy.createAccount("Gus", "pw", "gus@example.com");
        AcademyApp.signedIn("Gus", "pw");
        // What connecting to a drone leaves on the phone: its serial to register, with its product.
        Context context = ARApplication.getAppContext();
        DataCollectionUtils.initiateSerialNumberCollection(context, "PI040001");
        // commit writes the preference before returning, so the value is stored before the list is
        // opened.
        context.getSharedPreferences("DEVICECONTROLLER_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit().putInt("PI040001", 0x0901).commit();
    }

    @After
    public void tearDown()
    {
        academy.close();
    }

    private ListView openMyDrones()
    {
        academy.openAcademy();
        academy.click(academy.await(ARWelcomeAdacemyFragment.class), R.id.aracademy_welcome_drones_button);
        final ListView list = (ListView) academy.await(ARAcademyDronesListFragment.class).getView().findViewById(R.id.list);
        // Waiting for no dialog as well as one row means any dialog has closed before the row is
        // inspected.
        assertTrue(academy.app.await(() -> list.getChildCount() == 1 && AcademyApp.dialog() == null, 10000));
        return list;
    }

    private static String name(ListView list)
    {
        // Reads only the first row; every caller has first waited for the list to hold exactly
        // one.
        return ((ARLabel) list.getChildAt(0).findViewById(R.id.droneNameLabel)).getText().toString();
    }

    private ArrayList<ARAcademyDrone> dronesOf(String username)
    {
        // Signs the store in as the given user on each call, so the drone list that follows is
        // that account's.
        academy.store.syncConnect(username, "pw", null);
        // answer turns the callback call into a returned value: the lambda gets the store and a
        // consumer, and the list the callback receives is handed to the consumer; the error
        // argument is ignored.
        return academy.answer((s, a) -> s.asyncAuthGetListDrones((e, drones) -> a.accept(drones)));
    }

    @Test
    public void aDroneMetIsRegisteredWithItsConfirmationAndListed()
    {
        ListView list = openMyDrones();
        // A drone not yet registered shows its register button and "/" as its piloting count.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.registerButton).getVisibility());
        assertEquals("/", ((ARLabel) list.getChildAt(0).findViewById(R.id.pilotingCountLabel)).getText().toString());
        list.getChildAt(0).findViewById(R.id.registerButton).performClick();
        academy.app.idle();

        ARAcademyAddDrone form = academy.page(academy.await(ARAcademyAddDronePager.class), ARAcademyAddDrone.class);
        // The first validation has an empty name; no dialog opens and the form stays on the name
        // page.
        academy.click(form, R.id.validateButton);
        assertNull("an empty name is not sent", AcademyApp.dialog());
        academy.type(form, R.id.droneNameEditText, "Skipper");
        academy.click(form, R.id.validateButton);

        // The confirmation page is reached only after the second validation, with a name typed.
        ARAcademyAddDroneConfirmation confirmation = academy.page(academy.await(ARAcademyAddDronePager.class), ARAcademyAddDroneConfirmation.class);
        assertEquals("Skipper", ((ARLabel) confirmation.getView().findViewById(R.id.droneNameLabel)).getText().toString());
        assertEquals("Your drone is registered.", ((ARLabel) confirmation.getView().findViewById(R.id.confirmationLabel)).getText().toString());
        // Once the drone is registered, no serials are left to register, so the getter returns
        // null.
        assertNull(DataCollectionUtils.getSerialsToRegisterInAcademy(false));
        academy.click(confirmation, R.id.validateButton);

        // The list fragment is awaited again because leaving the confirmation shows the list anew,
        // and the earlier ListView may not be the one on screen.
        ListView refreshed = (ListView) academy.await(ARAcademyDronesListFragment.class).getView().findViewById(R.id.list);
        assertTrue(academy.app.await(() -> refreshed.getChildCount() == 1 && "Skipper".equals(name(refreshed)), 10000));
        assertEquals(View.VISIBLE, refreshed.getChildAt(0).findViewById(R.id.renameButton).getVisibility());
        // Checks the registration on the academy itself, not only in the list.
        assertEquals("PI040001", dronesOf("Gus").get(0).getSerial());
    }

    private void register(String serial, int productId, String nickname)
    {
        ARAcademyDrone drone = new ARAcademyDrone();
        drone.setSerial(serial);
        drone.setProductId(productId);
        drone.setNickname(nickname);
        academy.store.syncConnect("Gus", "pw", null);
        // The callback passes only the error to the consumer and its value is dropped, so a
        // refused registration does not stop the test here.
        academy.answer((s, a) -> s.asyncAuthAddDrone(drone, (e, model) -> a.accept(e)));
    }

    @Test
    public void aDeletedDroneComesBackToRegisterAndRemotesAreNotListed()
    {
        register("PI040001", 0x0901, "Skipper");
        // Both drones are on the account, yet the list below must show one row, Skipper; the drone
        // with the other product id is not listed.
        register("PI030001", 0x0903, "Remote");
        ListView list = openMyDrones();
        assertEquals("Skipper", name(list));

        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        assertEquals("Delete the drone: Delete this drone from your account?", AcademyApp.dialog());
        academy.clickDialog("OK");
        // After deletion the drone is still among the serials set in setUp, so it returns as a row
        // with its register button.
        assertTrue(academy.app.await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.registerButton).getVisibility() == View.VISIBLE, 10000));
        assertEquals("/", ((ARLabel) list.getChildAt(0).findViewById(R.id.pilotingCountLabel)).getText().toString());
        // The academy keeps one drone, the one with the other product id that the list never
        // showed.
        assertEquals(1, dronesOf("Gus").size());
    }
}
