/*
 * Drives the jumping robot's driving screen through PilotingScreen, opened with a product name, a
 * device name and a page. It checks how the HUD reacts to clicks, sticks, settings pages and
 * broadcasts. The robot's replies come later, so those checks go through screen.await or a fixed
 * screen.waitFor, while purely local HUD reactions are checked at once. Controller state is read
 * from its notification dictionary or, for private fields, by reflection. Each test opens its own
 * screen, and tearDown closes it.
 */
package com.renrinix.freeflight3.device.jumpingsumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARJoystick;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.freeflight3.ARPiloting.PilotingScreen;
import com.renrinix.freeflight3.informations.LastMedia;
import com.renrinix.freeflight3.popupmenu.ARPopupMenu;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoInfoSettingsPage;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoMediaSettingsPage;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoNetworkSettingsPage;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoPilotingSettingsPage;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoSpeedSettingsPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The robot's driving screen against the stand-in robot, from the drawer's device and page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class JumpingSumoHUDTest
{
    /**
     * Assigned at the start of each test.
     */
    private PilotingScreen screen;

    @After
    public void tearDown()
    {
        screen.close();
    }

    private ARButton button(int id)
    {
        // Looks the view up in the activity on each call, so a view that was made again is still
        // found.
        return (ARButton) screen.main.findViewById(id);
    }

    private int drawn(View view)
    {
        // Robolectric's drawable shadow keeps the resource id the drawable was loaded from, and
        // the tests compare that id with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void hudShowsTheRobotAndDrivesIt()
    {
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_JS", "Robot1", "Driving");
        final ARLabel battery = (ARLabel) screen.main.findViewById(R.id.ghud_batterylevellabel);
        // On failure, the message lists the texts the screen reports.
        assertTrue(screen.texts().toString(), screen.await(() -> "100 %".equals(battery.getText().toString())));
        final ARButton posture = button(R.id.jshud_posturebutton);
        assertEquals(R.drawable.product_0902_posture_icn_standing, drawn(posture));

        // Standing, the robot cannot jump high: the HUD says why instead of sending the jump.
        screen.click(button(R.id.jshud_highjumpbutton));
        // The alert is checked right after the click without await, so the refusal must appear
        // without any answer from the robot.
        ARLabel alert = (ARLabel) screen.main.findViewById(R.id.ghud_tempalertmessage);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals("High jump: switch to the jumper posture first", alert.getText().toString());

        // The posture command goes to the robot and the HUD shows the posture it answers.
        screen.click(posture);
        assertTrue(screen.await(() -> drawn(posture) == R.drawable.product_0902_posture_icn_jumper));
    }

    @Test
    public void pauseStopsTheRobotDrivenByAHeldStick() throws Exception
    {
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_JS", "Robot1", "Driving");
        JumpingSumoJoystickController sticks = screen.find(JumpingSumoJoystickController.class);
        // The stick field is private, so it is reached by reflection, and getDeclaredField needs
        // it declared in JumpingSumoJoystickController itself.
        Field stick = JumpingSumoJoystickController.class.getDeclaredField("speedJoystick");
        stick.setAccessible(true);
        ARJoystick speedStick = (ARJoystick) stick.get(sticks);
        sticks.onPressed(speedStick, true);
        // A vertical value of 1f is sent while the stick is held, so a zero speed afterwards can
        // only come from onARPause.
        sticks.onValueChangedInDirection(speedStick, 1f, ARJoystick.eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL);
        sticks.onARPause();
        Field speed = JumpingSumoDeviceController.class.getDeclaredField("speed");
        speed.setAccessible(true);
        // field.get needs the screen's controller to be a JumpingSumoDeviceController. The boxed
        // Float is compared by equals, so only positive zero passes.
        assertEquals(0f, speed.get(screen.main.getDeviceController()));
    }

    @Test
    public void photoIsRememberedAsLastMediaWhenLeaving()
    {
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_JS", "Robot1", "Driving");
        // The flag is reset to false first, so the true read after leaving can only come from this
        // photo.
        LastMedia.saveHasSavedMediaInLastFlight(screen.main, false);
        screen.click(button(R.id.ghud_photobutton));
        // The robot answers the picture a moment later.
        screen.waitFor(1500);
        // The back button is pressed only after the fixed 1500 ms wait for the robot's answer.
        screen.click(button(R.id.ghud_backbutton));
        assertTrue(LastMedia.hasSavedMediaInLastFlight(screen.main));
        // The centre fragment no longer being the multi-fragment piloting controller shows that
        // the back button left piloting.
        assertFalse(screen.main.getCenterFragment() instanceof com.renrinix.freeflight3.ARPiloting.ARPilotingMultiFragmentController);
    }

    @Test
    public void mediaSettingsShowTheRobotVolumeAndSendTheNewOne()
    {
        // On an Evo robot the media page comes first.
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_JS_EVO_LIGHT", "Robot2", "Driving");
        screen.click(button(R.id.ghud_settingsbutton));
        // isVisible is checked right after the settings click, so the pager must open directly on
        // the media page.
        assertTrue(screen.find(JumpingSumoMediaSettingsPage.class).isVisible());

        final ARCircularSlider volume = (ARCircularSlider) screen.main.findViewById(R.id.jsas_mastervolumeslider);
        // Waits in one poll for the slider to be enabled and to hold the robot's volume of 50.
        assertTrue(screen.await(() -> volume.isEnabled() && volume.getCurrentValue() == 50));
        volume.setValue(80);
        // The ACTION_UP at point 0, 0 with times 0 stands for lifting the finger after the move,
        // and the slider must then be disabled at once.
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(volume.isEnabled());
        assertTrue(screen.await(volume::isEnabled));
        // The float value is compared within 0.5.
        assertEquals(80, volume.getCurrentValue(), 0.5);
    }

    @Test
    public void plainRobotSettingsPagesAllOpen()
    {
        // The plain robot's media page has no auto-record switch, and the robot reports none.
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_JS", "Robot1", "Driving");
        screen.click(button(R.id.ghud_settingsbutton));
        // Five steps starting from the piloting page pass through the four other pages and land on
        // piloting again, so the pager wraps after its last page.
        ViewPager pages = (ViewPager) screen.main.findViewById(R.id.gsvp_viewPager);
        // piloting, speed, media, network, information, and piloting again
        for (Class<? extends Fragment> page : Arrays.asList(JumpingSumoSpeedSettingsPage.class, JumpingSumoMediaSettingsPage.class,
                JumpingSumoNetworkSettingsPage.class, JumpingSumoInfoSettingsPage.class, JumpingSumoPilotingSettingsPage.class))
        {
            // Each step moves one page right without passing false, and idles the looper so the
            // page's visible hint is updated before the check.
            pages.setCurrentItem(pages.getCurrentItem() + 1);
            screen.app.idle();
            // The pager sets the user-visible hint on the fragment it shows, so true means this
            // page is current; the class name serves as the failure message.
            assertTrue(page.getSimpleName(), screen.find(page).getUserVisibleHint());
        }
    }

    @Test
    public void evoRobotPlaysItsAnimationsAndTalks()
    {
        screen = PilotingScreen.open("ARDISCOVERY_PRODUCT_JS_EVO_LIGHT", "Robot2", "Driving");
        // The menu lists the robot's animations; the one chosen runs, and the menu shows it.
        final ARPopupMenu menu = (ARPopupMenu) screen.main.findViewById(R.id.jshud_animationmenu);
        // The menu fills from the robot's answer, so its count of 7 items is awaited.
        assertTrue(screen.await(() -> menu.numberOfItems() == 7));
        screen.click(button(R.id.jshud_animationbutton));
        // onItemClick is called directly with a null parent, using item 0 both as the clicked view
        // and as the position.
        menu.onItemClick(null, menu.getItemAtIndex(0), 0);
        assertTrue(screen.await(() -> menu.getItemAtIndex(0).isSelected()));

        // With a headset, [Talk] says the app is ready to hear and speak, and the robot answers
        // that its sound streams run both ways.
        screen.main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        screen.app.idle();
        // [Talk] then stays on, and the microphone (read at its pace) streams to the robot.
        final AtomicInteger reads = new AtomicInteger();
        // Replaces Robolectric's audio input. Each read sleeps 20 ms, counts itself and reports
        // the whole buffer as filled, and an interrupted read returns zero bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    return 0;
                }
                reads.incrementAndGet();
                return sizeInBytes;
            }
        });
        final ARButton talk = button(R.id.jshud_audiostream_button);
        screen.click(talk);
        final String running = "DeviceControllerAudioStateAudioStreamingRunningNotification";
        // getBundle returns null until that notification exists, hence the null check before
        // reading the running byte; the wait ends when that byte is 3.
        assertTrue(screen.await(() ->
        {
            final Bundle state = screen.main.getDeviceController().getNotificationDictionary().getBundle(running);
            return state != null && state.getByte(running + "RunningKey") == 3;
        }));
        // Each read takes 20 ms, so more than five reads means at least six, about 120 ms of
        // streaming while the button stays enabled.
        assertTrue(screen.await(() -> talk.isEnabled() && reads.get() > 5));
        // The normal theme's foreground colour must differ from black, which is how the test sees
        // the button as on.
        assertTrue(talk.getARTheme().getColorSetNormal().getForegroundColor() != Color.BLACK);
    }
}
