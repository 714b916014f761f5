/*
 * Tests editing the academy profile of an account created and signed in by setUp. openEdition
 * opens the profile from the welcome screen, waits for the profile to load and picks context item
 * 1 to get the edit pager; fields on its first and second pages are typed and saved with the
 * header's save button. Results are checked both on the academy through profileOf and on the
 * profile screen. The second test shows that a malformed email, a malformed website and another
 * account's email each bring their own dialog and leave the stored email as it was.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.ARAcademy.AcademyApp;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.ARAcademyProfile.MyInfosFragment;
import com.renrinix.freeflight3.ARAcademyProfile.ProfilePagerFragment;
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
public class ProfileEditionTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AcademyApp academy;

    @Before
    public void setUp() throws Exception
    {
        academy = new AcademyApp(folder.newFolder());
        academy.createAccount("Dana", "pw", "dana@example.com");
        AcademyApp.signedIn("Dana", "pw");
    }

    @After
    public void tearDown()
    {
        academy.close();
    }

    /** The profile edition as the profile screen's menu opens it, with the profile loaded. */
    private ProfileEditPager openEdition()
    {
        academy.openAcademy();
        academy.click(academy.await(ARWelcomeAdacemyFragment.class), R.id.aracademy_welcome_profile_button);
        ProfilePagerFragment profile = academy.await(ProfilePagerFragment.class);
        // The profile must have loaded before the edit pager opens, so the edit pages start from
        // its values.
        assertTrue(academy.app.await(() -> academy.mfc().getARAcademyProfile() != null, 5000));
        profile.onContextItemSelected(new RoboMenuItem(1));
        return academy.await(ProfileEditPager.class);
    }

    private void save(ProfileEditPager edition)
    {
        academy.click(edition, R.id.academy_profil_edit_header_save_button);
    }

    @Test
    public void editedProfileIsSavedAndReadBack()
    {
        ProfileEditPager edition = openEdition();
        ProfileEditPage1Fragment page1 = academy.page(edition, ProfileEditPage1Fragment.class);
        academy.type(page1, R.id.aracademy_profileedit_page1_first_name, "Dana");
        academy.type(page1, R.id.aracademy_profileedit_page1_last_name, "Lee");
        // The website on the second page is typed without moving the pager to that page.
        academy.type(academy.page(edition, ProfileEditPage2Fragment.class), R.id.aracademy_profileedit_page2_website, "http://dana.example.com");
        save(edition);
        assertEquals("Academy account: Your profile is saved.", academy.awaitDialog("saved"));
        academy.clickDialog("OK");

        ProfilePagerFragment profile = academy.await(ProfilePagerFragment.class);
        // profileOf reads the profile from the academy with the account's credentials, independent
        // of what the screens show.
        ARAcademyProfile saved = academy.profileOf("Dana", "pw");
        assertEquals("Dana", saved.getFirstName());
        assertEquals("Lee", saved.getLastName());
        assertEquals("http://dana.example.com", saved.getWebsite());
        MyInfosFragment infos = academy.page(profile, MyInfosFragment.class);
        // The profile screen's label updates after the profile is read back, so it is polled.
        assertTrue(academy.app.await(() -> "Lee".equals(((ARLabel) infos.getView().findViewById(R.id.aracademy_profile_lastname)).getText().toString()), 5000));
    }

    @Test
    public void formatErrorsAndRefusedEmailAreShownAndNothingIsSaved()
    {
        // A second account owns the email tried last, so the academy has a reason to refuse it.
        academy.createAccount("Eve", "pw", "eve@example.com");
        ProfileEditPager edition = openEdition();
        ProfileEditPage2Fragment page2 = academy.page(edition, ProfileEditPage2Fragment.class);
        ((ViewPager) edition.getView().findViewById(R.id.pager)).setCurrentItem(1);
        academy.type(page2, R.id.aracademy_profileedit_page2_email, "not an email");
        save(edition);
        assertEquals("Academy account: The email address is not valid.", academy.awaitDialog("not valid"));
        academy.clickDialog("OK");
        academy.type(page2, R.id.aracademy_profileedit_page2_email, "dana@example.com");
        academy.type(page2, R.id.aracademy_profileedit_page2_website, "not a site");
        save(edition);
        assertEquals("Academy account: The website address is not valid.", academy.awaitDialog("not valid"));
        academy.clickDialog("OK");
        // the academy refuses an email of another account
        academy.type(page2, R.id.aracademy_profileedit_page2_website, "");
        academy.type(page2, R.id.aracademy_profileedit_page2_email, "eve@example.com");
        save(edition);
        assertEquals("Academy account: This email is already used.", academy.awaitDialog("already").trim());
        academy.clickDialog("OK");

        // None of the three refused saves changed the stored email.
        assertEquals("dana@example.com", academy.profileOf("Dana", "pw").getUser().getEmail());
    }
}
