/*
 * Checks where opening the academy from the menu leads: for a saved sign-in with and without
 * Internet, for a saved password the store refuses, and for drones waiting to be registered. Each
 * test gets a fresh store folder holding one account and closes the app afterwards.
 */
package com.renrinix.freeflight3.ARAcademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.ARAcademyMyDrones.ARAcademyAddDronePager;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which academy screen the menu's academy page opens, and what sends the user back. */
@RunWith(RobolectricTestRunner.class)
public class AcademyEntryTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AcademyApp academy;

    @Before
    public void setUp() throws Exception
    {
        // A new store folder for each test, so accounts and runs do not carry over between tests.
        academy = new AcademyApp(folder.newFolder());
        // The account exists in the store before the app starts; the tests then save a sign-in
        // with its password or with a different one.
        academy.createAccount("Jo", "pw", "jo@example.com");
    }

    @After
    public void tearDown()
    {
        academy.close();
    }

    @Test
    public void withoutInternetTheAcademySaysSoAndGoesBackHome()
    {
        AcademyApp.signedIn("Jo", "pw");
        // Turned off after the constructor turned it on, and before the academy is opened.
        AcademyApp.internet(false);
        academy.openAcademy();
        academy.await(SignInFragment.class);
        assertEquals("Warning: No Internet connection. The academy needs the Internet.", AcademyApp.dialog());
        // OK on the warning leaves the academy for the default welcome page.
        academy.clickDialog("OK");
        assertTrue(academy.main.isDefaultWelcomeDisplayed());
    }

    @Test
    public void aRefusedSavedPasswordSignsOutToTheSignInScreen()
    {
        // The saved password differs from the one in the store, so the sign-in is refused and the
        // saved login status must end up false.
        AcademyApp.signedIn("Jo", "changed elsewhere");
        academy.openAcademy();
        academy.await(SignInFragment.class);
        assertFalse(SignInFragment.getLoginStatus());
    }

    @Test
    public void dronesToRegisterAreOfferedOnceThenTheHome()
    {
        AcademyApp.signedIn("Jo", "pw");
        SharedPreferences activation = ARApplication.getAppContext().getSharedPreferences("activation", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is set before the academy opens.
        activation.edit().putBoolean("ACADEMY_MY_DRONES_NEED_REGISTER", true).commit();
        academy.openAcademy();
        academy.await(ARAcademyAddDronePager.class);
        // Showing the pager must clear the flag; the default of true makes a removed key fail this
        // check too.
        assertFalse(activation.getBoolean("ACADEMY_MY_DRONES_NEED_REGISTER", true));

        // Back leaves the academy, and opening it again must show the academy home rather than the
        // pager.
        academy.mfc().onBackPressed();
        academy.app.idle();
        academy.openAcademy();
        academy.await(ARWelcomeAdacemyFragment.class);
    }
}
