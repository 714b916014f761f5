/*
 * Runs the opening activity under Robolectric through its splash, legal-mentions, academy and
 * rating stages, and checks the views shown, the values written to the "rate_app" preferences and
 * the intents started. Each test gets a fresh AppHarness in setUp, which tearDown closes. A test
 * that needs a later stage writes the preferences before the activity starts. startAfterSplash
 * starts the activity, checks the splash and advances the clock past it, and startedMain drains
 * the queue of started intents looking for the main activity.
 */
package com.renrinix.freeflight3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.ARWelcome.ARWelcome;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class OpeningActivityTest
{
    private AppHarness app;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        app = new AppHarness();
        // The same preferences file the activity writes, read from the application context. Tests
        // seed it before starting the activity to pick which stage follows the splash, and read it
        // afterwards to see what a click stored.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rate_app", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown()
    {
        app.close();
    }

    private OpeningActivity startAfterSplash()
    {
        OpeningActivity activity = app.start(OpeningActivity.class, null);
        assertTrue(activity.findViewById(R.id.splash).isShown());
        // Advances the harness clock by 2000 ms so the splash is over; every caller then asserts
        // on the stage that comes after it.
        app.idleFor(2000);
        return activity;
    }

    private static boolean shown(OpeningActivity activity, int id)
    {
        View view = activity.findViewById(id);
        // A stage whose layout lacks the id returns null here, and that counts as not shown
        // instead of throwing.
        return view != null && view.isShown();
    }

    private static boolean startedMain(OpeningActivity activity)
    {
        // getNextStartedActivity removes each intent it returns, so this loop consumes the queue
        // until it gets null. Intents that are not for MainARActivity, such as a store intent, are
        // skipped.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity())
        {
            if (intent.getComponent() != null && MainARActivity.class.getName().equals(intent.getComponent().getClassName()))
            {
                // The main activity counts only if the opening activity also finished, so a start
                // that leaves the opening screen open returns false.
                return activity.isFinishing();
            }
        }
        return false;
    }

    @Test
    public void firstStartGoesThroughLegalMentionsAndAcademyToTheWelcomeScreen()
    {
        OpeningActivity activity = startAfterSplash();
        assertTrue(shown(activity, R.id.button_accept));
        // The shadow WebView records the last URL loaded, so the check needs no page rendering.
        assertEquals("file:///android_asset/legals_mentions-en.html", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        app.click(activity, R.id.button_accept);
        // The acceptance is stored at the click, before the academy stage is left.
        assertTrue(prefs.getBoolean("legals_mentions_accepted", false));
        assertFalse(shown(activity, R.id.button_accept));
        assertTrue(shown(activity, R.id.button_skip));
        assertEquals("WELCOME TO THE PILOT ACADEMY", ((ARLabel) activity.findViewById(R.id.text_welcome)).getText().toString());

        app.click(activity, R.id.button_skip);
        assertTrue(activity.isFinishing());
        // A first run that starts with no count stored and passes both stages ends with run_count
        // at 2.
        assertEquals(2, prefs.getInt("run_count", 0));
        // The activity returned by follow is cast to MainARActivity, so the test expects the
        // started intent to have opened the main activity.
        MainARActivity main = (MainARActivity) app.follow(activity);
        assertTrue(main.getCenterFragment() instanceof ARWelcome);
        assertTrue(AppHarness.texts(main.getCenterFragment().getView()).contains("HELP"));
    }

    @Test
    public void refusingTheLegalMentionsClosesTheAppWithoutStoringIt()
    {
        OpeningActivity activity = startAfterSplash();
        app.click(activity, R.id.button_refuse);
        assertTrue(activity.isFinishing());
        // Refusing finishes the activity without starting any other, and the acceptance flag stays
        // unset.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.getBoolean("legals_mentions_accepted", false));
    }

    @Test
    public void thirdRunAsksToRateAndItsButtonsAreKept()
    {
        // With the legal mentions already accepted and a count of 3, the stage after the splash is
        // the rating prompt.
        prefs.edit().putBoolean("legals_mentions_accepted", true).putInt("run_count", 3).commit();
        OpeningActivity activity = startAfterSplash();
        // Both texts are compared in upper case, so the check holds whatever case the label
        // stores.
        assertEquals("DO YOU ENJOY RENRINIX PILOT", ((ARLabel) activity.findViewById(R.id.title_rate)).getText().toString().toUpperCase());
        assertEquals("RATE NOW", ((ARButton) activity.findViewById(R.id.button_rate_now)).getText().toUpperCase());

        app.click(activity, R.id.button_rate_now);
        assertTrue(prefs.getBoolean("already_rated", false));
        // peekNextStartedActivity leaves the store intent queued. startedMain later drains it
        // together with the main activity's intent and skips it.
        Intent store = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.renrinix.freeflight3", store.getDataString());
        // Back from the store, the app goes on.
        shadowOf(activity).receiveResult(store, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(startedMain(activity));

        // already_rated is cleared and the count raised to 10, so the prompt shows again and its
        // other button can be tried.
        prefs.edit().putBoolean("already_rated", false).putInt("run_count", 10).commit();
        activity = startAfterSplash();
        app.click(activity, R.id.button_rate_never);
        assertTrue(prefs.getBoolean("dont_ask_again", false));
        assertTrue(startedMain(activity));
    }

    @Test
    public void otherRunsGoStraightToTheMainActivityAndTheLastAcademyPromptSaysNoThanks()
    {
        // With the legal mentions accepted and a count of 2, no prompt is shown: the main activity
        // starts straight after the splash and the count becomes 3.
        prefs.edit().putBoolean("legals_mentions_accepted", true).putInt("run_count", 2).commit();
        OpeningActivity activity = startAfterSplash();
        assertTrue(startedMain(activity));
        assertEquals(3, prefs.getInt("run_count", 0));

        // A count of 5 brings back an academy prompt whose skip button reads "NO, THANKS".
        prefs.edit().putInt("run_count", 5).commit();
        activity = startAfterSplash();
        assertEquals("NO, THANKS", ((ARButton) activity.findViewById(R.id.button_skip)).getText().toUpperCase());
        app.click(activity, R.id.button_activate_account);
        Intent main = shadowOf(activity).getNextStartedActivity();
        // Activating the account starts the main activity with START_ACADEMY_EXTRA set to true.
        assertTrue(main.getBooleanExtra(MainARActivity.START_ACADEMY_EXTRA, false));
    }
}
