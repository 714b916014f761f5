/*
 * Tests of BootScreenStrategy, which picks the launch screen from values kept in
 * SharedPreferences. Each launch is modelled by a new strategy over the same preferences, so
 * everything that carries over must pass through them. The tests cover legal mentions before
 * anything else, the rate prompt on runs 3 and 10, and the academy on runs 1 and 5 only with Play
 * Services and no signed-in user. They also check that rating or refusing the rate prompt stops
 * it.
 */
package com.renrinix.freeflight3.activities;

import static com.renrinix.freeflight3.activities.BootScreenStrategy.SCREEN_ACADEMY;
import static com.renrinix.freeflight3.activities.BootScreenStrategy.SCREEN_LEGALS_MENTIONS;
import static com.renrinix.freeflight3.activities.BootScreenStrategy.SCREEN_NONE;
import static com.renrinix.freeflight3.activities.BootScreenStrategy.SCREEN_RATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootScreenStrategyTest
{
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        // Robolectric resets the application between tests, so each test starts with this
        // preferences file empty.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("boot_screen_test", Context.MODE_PRIVATE);
    }

    /** The screens of launches 1 to 12, each launch counted as OpeningActivity counts it. */
    private List<Integer> launches(boolean playServices, boolean logged)
    {
        List<Integer> screens = new ArrayList<>();
        for (int run = 1; run <= 12; run++)
        {
            // A new strategy per run, so it reads only the state the previous runs stored.
            BootScreenStrategy strategy = new BootScreenStrategy(prefs, playServices, logged);
            int screen = strategy.getBootScreenToDisplay();
            screens.add(screen);
            // A launch that shows the legal mentions is not counted.
            if (screen != SCREEN_LEGALS_MENTIONS)
            {
                strategy.countRunApp();
            }
        }
        return screens;
    }

    @Test
    public void legalMentionsComeFirstAndStayUntilAccepted()
    {
        BootScreenStrategy strategy = new BootScreenStrategy(prefs, true, false);
        assertEquals(SCREEN_LEGALS_MENTIONS, strategy.getBootScreenToDisplay());
        // Refused or left: the next launch asks again, the run is not counted.
        assertEquals(SCREEN_LEGALS_MENTIONS, new BootScreenStrategy(prefs, true, false).getBootScreenToDisplay());

        strategy.markLegalMentionAccepted();
        assertEquals(SCREEN_ACADEMY, strategy.getBootScreenToDisplay());
        assertEquals(SCREEN_ACADEMY, new BootScreenStrategy(prefs, true, false).getBootScreenToDisplay());
    }

    @Test
    public void rateOnThirdAndTenthRunsAcademyOnFirstAndFifthThenNothing()
    {
        // Accepted once up front; otherwise every launch would show the legal mentions.
        new BootScreenStrategy(prefs, true, false).markLegalMentionAccepted();

        assertEquals(Arrays.asList(SCREEN_ACADEMY, SCREEN_NONE, SCREEN_RATE, SCREEN_NONE, SCREEN_ACADEMY, SCREEN_NONE,
                SCREEN_NONE, SCREEN_NONE, SCREEN_NONE, SCREEN_RATE, SCREEN_NONE, SCREEN_NONE), launches(true, false));
        // The count stops after the last trigger, so no prompt comes back.
        assertEquals(11, prefs.getInt("run_count", 0));
    }

    @Test
    public void academyNeedsPlayServicesAndNoSignedInUserAndKnowsItsLastTime()
    {
        new BootScreenStrategy(prefs, true, false).markLegalMentionAccepted();
        // With the same run count, but without Play Services, no launch shows the academy.
        assertFalse(launches(false, false).contains(SCREEN_ACADEMY));

        // The previous sweep left the count past every academy run, so the count is rewound before
        // testing the signed-in case.
        prefs.edit().putInt("run_count", 1).commit();
        assertFalse(launches(true, true).contains(SCREEN_ACADEMY));

        prefs.edit().putInt("run_count", 1).commit();
        // The academy's last time is run 5: false at a stored count of 1, true at 5.
        assertFalse(new BootScreenStrategy(prefs, true, false).isLastTimeAcademyDisplayed());
        prefs.edit().putInt("run_count", 5).commit();
        assertTrue(new BootScreenStrategy(prefs, true, false).isLastTimeAcademyDisplayed());
    }

    @Test
    public void ratedOrNeverAgainStopsTheRatePrompt()
    {
        BootScreenStrategy strategy = new BootScreenStrategy(prefs, true, true);
        strategy.markLegalMentionAccepted();
        strategy.markAppRated();
        assertFalse(launches(true, true).contains(SCREEN_RATE));

        // Clearing also drops the legal acceptance, so it is given again before the second case.
        prefs.edit().clear().commit();
        strategy = new BootScreenStrategy(prefs, true, true);
        strategy.markLegalMentionAccepted();
        strategy.markNeverAskRateAgain();
        assertFalse(launches(true, true).contains(SCREEN_RATE));
    }
}
