/*
 * Tests the academy's sign-in and sign-up screens through typing and clicks, starting signed out
 * with no account in a fresh folder. The signIn and signUp helpers fill a screen's fields and
 * press its button. The first test signs up, checks the login status and that the loaded profile
 * holds the entered email, signs out through context item 0 of the profile screen, and signs in
 * again. The second goes through refusals found on the phone and refusals from the academy,
 * closing each dialog with OK before the next attempt on the same screen.
 */
package com.renrinix.freeflight3.ARAcademyProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.freeflight3.ARAcademy.AcademyApp;
import com.renrinix.freeflight3.academy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AcademyApp academy;

    @Before
    public void setUp() throws Exception
    {
        academy = new AcademyApp(folder.newFolder());
    }

    @After
    public void tearDown()
    {
        academy.close();
    }

    private void signIn(SignInFragment screen, String username, String password)
    {
        academy.type(screen, R.id.aracademy_profile_signin_username_edittext, username);
        academy.type(screen, R.id.aracademy_profile_signin_password_edittext, password);
        academy.click(screen, R.id.aracademy_profile_signin_signin_button);
    }

    @Test
    public void signUpSignOutAndSignInAgain()
    {
        academy.openAcademy();
        academy.click(academy.await(SignInFragment.class), R.id.aracademy_profile_signin_signup_button);

        SignUpFragment signUp = academy.await(SignUpFragment.class);
        academy.type(signUp, R.id.aracademy_profile_signup_username_edittext, "Alice");
        academy.type(signUp, R.id.aracademy_profile_signup_password_edittext, "secret");
        academy.type(signUp, R.id.aracademy_profile_signup_confirm_password_edittext, "secret");
        academy.type(signUp, R.id.aracademy_profile_signup_email_edittext, "alice@example.com");
        // Here the terms box is clicked once, going from unchecked to checked on a new form.
        academy.click(signUp, R.id.aracademy_profile_signup_agree_tos_button);
        academy.click(signUp, R.id.aracademy_profile_signup_register_button);

        ProfilePagerFragment profile = academy.await(ProfilePagerFragment.class);
        assertTrue(SignInFragment.getLoginStatus());
        // The profile loads after sign-up completes, so it is polled before its email is read.
        assertTrue(academy.app.await(() -> academy.mfc().getARAcademyProfile() != null, 5000));
        assertEquals("alice@example.com", academy.mfc().getARAcademyProfile().getUser().getEmail());

        // Context item 0 signs out, as the login status asserted next shows.
        profile.onContextItemSelected(new RoboMenuItem(0));
        SignInFragment signIn = academy.await(SignInFragment.class);
        assertFalse(SignInFragment.getLoginStatus());

        signIn(signIn, "Alice", "secret");
        academy.await(ProfilePagerFragment.class);
        assertTrue(SignInFragment.getLoginStatus());
    }

    private void signUp(SignUpFragment screen, String username, String password, String confirmation, String email)
    {
        academy.type(screen, R.id.aracademy_profile_signup_username_edittext, username);
        academy.type(screen, R.id.aracademy_profile_signup_password_edittext, password);
        academy.type(screen, R.id.aracademy_profile_signup_confirm_password_edittext, confirmation);
        academy.type(screen, R.id.aracademy_profile_signup_email_edittext, email);
        ((ARCheckBox) screen.getView().findViewById(R.id.aracademy_profile_signup_agree_tos_button)).setChecked(true);
        academy.click(screen, R.id.aracademy_profile_signup_register_button);
    }

    @Test
    public void refusalsShowTheirMessage()
    {
        academy.createAccount("Bob", "right", "bob@example.com");
        academy.openAcademy();
        SignInFragment signIn = academy.await(SignInFragment.class);
        // An empty password is refused on the phone, so the dialog is read at once without
        // waiting.
        signIn(signIn, "Bob", "");
        assertEquals("Warning: Fill in every field.", AcademyApp.dialog());
        academy.clickDialog("OK");
        signIn(signIn, "Bob", "wrong");
        // A wrong password is refused by the academy, which answers asynchronously, so awaitDialog
        // waits for a dialog holding "Wrong".
        assertEquals("Warning: Wrong username or password.", academy.awaitDialog("Wrong"));
        academy.clickDialog("OK");
        assertFalse(SignInFragment.getLoginStatus());

        academy.click(signIn, R.id.aracademy_profile_signin_signup_button);
        SignUpFragment signUp = academy.await(SignUpFragment.class);
        signUp(signUp, "Carl", "pw", "other", "carl@example.com");
        assertEquals("Account creation: The two passwords are not the same.", AcademyApp.dialog());
        academy.clickDialog("OK");
        // The passwords match this time; the name holds a digit and is refused on the phone.
        signUp(signUp, "Carl2", "pw", "pw", "carl@example.com");
        assertEquals("Account creation: The username may hold only letters, dots and spaces.", AcademyApp.dialog());
        academy.clickDialog("OK");
        // refused by the academy
        signUp(signUp, "Bob", "pw", "pw", "carl@example.com");
        // The username is taken, so the academy refuses it; the message is trimmed before it is
        // compared.
        assertEquals("Warning: Username is already used.", academy.awaitDialog("already").trim());
        assertFalse(SignInFragment.getLoginStatus());
    }
}
