/*
 * Robolectric tests of the Facebook link button on the profile edition's social accounts page.
 * setUp creates ARSocialNetworkService and registers its binder with the shadow application, then
 * creates and signs in an academy account; tearDown closes the academy before destroying the
 * service. facebookButton walks the screens the way a user does: welcome, then profile, then the
 * profile menu, then the fifth edition page. One test checks that a failed sign-in leaves the
 * button unlinked and stores no name. The other stores an account name first and checks that
 * clicking links it and a second click forgets it.
 */
package com.renrinix.freeflight3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.freeflight3.ARAcademy.AcademyApp;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.ARAcademyProfile.ProfilePagerFragment;
import com.renrinix.freeflight3.ARAcademyProfileEdition.ProfileEditPage5Fragment;
import com.renrinix.freeflight3.ARAcademyProfileEdition.ProfileEditPager;
import com.renrinix.freeflight3.academy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/**
 * The Facebook account of the academy profile: linked through the social network service's
 * Facebook sign-in, which cannot open a session here, so the sign-in fails and nothing is linked.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAccountTest
{
    /**
     * Each test gets a fresh folder for the AcademyApp data, and the folder is deleted after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private AcademyApp academy;
    /**
     * Kept so tearDown can destroy the same service instance that setUp created.
     */
    private ServiceController<ARSocialNetworkService> service;

    @Before
    public void setUp() throws Exception
    {
        service = Robolectric.buildService(ARSocialNetworkService.class).create();
        Intent bind = new Intent(app, ARSocialNetworkService.class);
        // Robolectric does not start a service on bindService by itself, so a bind with this
        // intent is answered with the binder from this instance's onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, ARSocialNetworkService.class), service.get().onBind(bind));
        academy = new AcademyApp(folder.newFolder());
        // The account must exist before signedIn can sign into it.
        academy.createAccount("Dana", "pw", "dana@example.com");
        AcademyApp.signedIn("Dana", "pw");
    }

    @After
    public void tearDown()
    {
        academy.close();
        service.destroy();
    }

    /** The social accounts page of the profile edition, as the profile screen's menu opens it. */
    private ARButton facebookButton()
    {
        academy.openAcademy();
        academy.click(academy.await(ARWelcomeAdacemyFragment.class), R.id.aracademy_welcome_profile_button);
        ProfilePagerFragment profile = academy.await(ProfilePagerFragment.class);
        // The menu item is selected only once the profile has been set, waiting up to 5000 ms; the
        // assertion fails if the wait times out.
        assertTrue(academy.app.await(() -> academy.mfc().getARAcademyProfile() != null, 5000));
        // Item id 1 is the entry that opens the edition pager, which the next line waits for.
        profile.onContextItemSelected(new RoboMenuItem(1));
        ProfileEditPager edition = academy.await(ProfileEditPager.class);
        ((ViewPager) edition.getView().findViewById(R.id.pager)).setCurrentItem(4);
        // Lets the pager create that page before its view is looked up.
        academy.app.idle();
        return (ARButton) academy.page(edition, ProfileEditPage5Fragment.class).getView().findViewById(R.id.aracademy_profileedit_page5_facebook);
    }

    @Test
    public void facebookSignInFailsAndLinksNothing()
    {
        ARButton facebook = facebookButton();
        facebook.performClick();
        // The failure shows only in the log, so the test polls the ARFacebookShareManager tag for
        // the CLOSED_LOGIN_FAILED state for up to 5 s.
        assertTrue(academy.app.await(() -> ShadowLog.getLogsForTag("ARFacebookShareManager").stream()
                .anyMatch(log -> log.msg.contains("state=CLOSED_LOGIN_FAILED")), 5000));
        // Lets the UI handle the failure before the button's state is checked.
        academy.app.idle();
        assertFalse(facebook.isSelected());
        assertEquals("Connect", facebook.getText());
        assertNull(ARSocialNetworksUtils.getAccountName(app, ARSocialNetworksUtils.SHARE_FACEBOOK));
    }

    @Test
    public void savedFacebookAccountIsLinkedThenForgotten()
    {
        // With a name already stored, the click links the account without a sign-in, and the
        // stored name becomes the button text.
        ARSocialNetworksUtils.storeAccountName(app, "Dana Lee", ARSocialNetworksUtils.SHARE_FACEBOOK);
        ARButton facebook = facebookButton();
        facebook.performClick();
        assertTrue(facebook.isSelected());
        assertEquals("Dana Lee", facebook.getText());

        // Unlinking forgets the saved account (and any Facebook token).
        facebook.performClick();
        assertFalse(facebook.isSelected());
        assertEquals("Connect", facebook.getText());
        assertNull(ARSocialNetworksUtils.getAccountName(app, ARSocialNetworksUtils.SHARE_FACEBOOK));
    }
}
