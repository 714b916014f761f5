/*
 * Decides which one-off screen, if any, follows the splash on a launch, using a run counter and
 * three flags kept in SharedPreferences. The constructor loads the stored values into fields once.
 * The mark methods and countRunApp change a field and write all four values back.
 * getBootScreenToDisplay reads only the fields. Legal mentions come before the rate prompt, which
 * comes before the academy prompt; the last two depend on specific run numbers, so the counter has
 * to advance once per launch for them to appear on the intended runs.
 */
package com.renrinix.freeflight3.activities;

import android.content.SharedPreferences;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("UnustedDeclaration")
public class BootScreenStrategy {

    private static final String PREFS_ALREADY_RATED_KEY = "already_rated";
    private static final String PREFS_DONT_ASK_RATE_AGAIN_KEY = "dont_ask_again";
    private static final String PREFS_RUN_COUNT_KEY = "run_count";
    private static final String PREFS_LEGALS_MENTIONS_ACCEPTED = "legals_mentions_accepted";

    private static final boolean DEBUG_RESET_ACTIVATION = false;
    /**
     * Run numbers on which the rate prompt may appear: the third and tenth counted launches, since
     * the counter starts at 1.
     */
    private static final List<Integer> APP_RUN_RATE_TO_DISPLAY = Arrays.asList(3, 10);
    private static final List<Integer> APP_RUN_ACADEMY_TO_DISPLAY = Arrays.asList(1, 5);

    private static final boolean DEBUG = false || DEBUG_RESET_ACTIVATION;

    private static final String TAG = "BootScreenStrategy";

    /**
     * Source-only annotation that limits annotated ints to the SCREEN_ constants below, so lint
     * can flag any other value.
     */
    @IntDef(flag = true, value = {
            SCREEN_NONE,
            SCREEN_RATE,
            SCREEN_ACADEMY,
            SCREEN_LEGALS_MENTIONS,
    })
    @SuppressWarnings("unused")
    @Retention(RetentionPolicy.SOURCE)
    public @interface Screen {
    }

    public static final int SCREEN_NONE = 0;
    public static final int SCREEN_RATE = 1;
    public static final int SCREEN_ACADEMY = 2;
    public static final int SCREEN_LEGALS_MENTIONS = 3;

    private static final boolean FORCE_RATE = false;
    private static final boolean FORCE_ACADEMY = false;

    @NonNull
    private final SharedPreferences mPreference;
    private boolean mIsLastTimeAcademyDisplayed = false;

    private int mAppRunCount;
    private boolean mIsAlreadyRated;
    private boolean mRateNeverAskAgain;
    private boolean mLegalsMentionsAccepted;
    private boolean mIsAcademyUserLogged;
    private boolean mIsGooglePlayServicesAvailable;

    public BootScreenStrategy(@NonNull SharedPreferences preference,
                              boolean isGooglePlayServicesAvailable,
                              boolean isLogged) {

        this.mIsGooglePlayServicesAvailable = isGooglePlayServicesAvailable;
        this.mIsAcademyUserLogged = isLogged;

        this.mPreference = preference;

        // A missing run count defaults to 1, so the very first launch matches the academy entry
        // for run 1.
        this.mAppRunCount = preference.getInt(PREFS_RUN_COUNT_KEY, 1);
        this.mIsAlreadyRated = preference.getBoolean(PREFS_ALREADY_RATED_KEY, false);
        this.mRateNeverAskAgain = preference.getBoolean(PREFS_DONT_ASK_RATE_AGAIN_KEY, false);
        this.mLegalsMentionsAccepted = preference.getBoolean(PREFS_LEGALS_MENTIONS_ACCEPTED, false);

        if (DEBUG)
            debugResetPreferences();

        // Computed once from the loaded count: true when this launch is the last academy run (5),
        // which lets the activity change the skip button text.
        mIsLastTimeAcademyDisplayed = Collections.max(APP_RUN_ACADEMY_TO_DISPLAY) == mAppRunCount;

        Log.d(TAG, "mAppRunCount " + mAppRunCount);
        Log.d(TAG, "mIsAlreadyRated " + mIsAlreadyRated);
        Log.d(TAG, "mRateNeverAskAgain " + mRateNeverAskAgain);
        Log.d(TAG, "mLegalsMentionsAccepted " + mLegalsMentionsAccepted);
        Log.d(TAG, "mIsGooglePlayServicesAvailable " + mIsGooglePlayServicesAvailable);
    }

    /**
     * Writes all four values, not just the one that changed. apply finishes the write in the
     * background, and the fields stay the source of truth for this instance.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(PREFS_RUN_COUNT_KEY, mAppRunCount);
        editor.putBoolean(PREFS_ALREADY_RATED_KEY, mIsAlreadyRated);
        editor.putBoolean(PREFS_DONT_ASK_RATE_AGAIN_KEY, mRateNeverAskAgain);
        editor.putBoolean(PREFS_LEGALS_MENTIONS_ACCEPTED, mLegalsMentionsAccepted);
        editor.apply();
    }

    /**
     * Resets both the stored values and the fields to a first-run state; unlike savePreferences,
     * commit writes synchronously.
     */
    public void debugResetPreferences() {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(PREFS_RUN_COUNT_KEY, 1);
        mAppRunCount = 1;
        editor.putBoolean(PREFS_ALREADY_RATED_KEY, false);
        mIsAlreadyRated = false;
        editor.putBoolean(PREFS_DONT_ASK_RATE_AGAIN_KEY, false);
        mRateNeverAskAgain = false;
        editor.putBoolean(PREFS_LEGALS_MENTIONS_ACCEPTED, false);
        mLegalsMentionsAccepted = false;
        editor.commit();
    }

    public void markNeverAskRateAgain() {
        mRateNeverAskAgain = true;
        savePreferences();
    }

    public void markAppRated() {
        mIsAlreadyRated = true;
        savePreferences();
    }

    public void markLegalMentionAccepted() {
        mLegalsMentionsAccepted = true;
        savePreferences();
        if (DEBUG) {
            Log.d(TAG, "markLegalMentionAccepted");
        }
    }

    @Screen
    public int getBootScreenToDisplay() {
        // The order sets priority. For example, on run 3 with legal mentions accepted and no
        // rating yet, this gives SCREEN_RATE even if the academy conditions also hold. SCREEN_NONE
        // is returned only when nothing matches.
        return isLegalsMentionsScreenToDisplay() ? SCREEN_LEGALS_MENTIONS :
                isRateScreenToDisplay() ? SCREEN_RATE :
                        isAcademyScreenToDisplay() ? SCREEN_ACADEMY : SCREEN_NONE;
    }

    private boolean isLegalsMentionsScreenToDisplay() {
        return !mLegalsMentionsAccepted || FORCE_ACADEMY || DEBUG;
    }

    private boolean isRateScreenToDisplay() {
        // && binds tighter than ||, so FORCE_RATE alone is enough. Otherwise the app must be
        // unrated, the prompt not declined, and the count on a listed run.
        return !mIsAlreadyRated && !mRateNeverAskAgain && APP_RUN_RATE_TO_DISPLAY.contains(mAppRunCount) || FORCE_RATE;
    }

    private boolean isAcademyScreenToDisplay() {
        // Shown only to users not logged in to the academy, with Play services present, on run 1
        // or 5, or when forced.
        return (!mIsAcademyUserLogged && mIsGooglePlayServicesAvailable &&
                APP_RUN_ACADEMY_TO_DISPLAY.contains(mAppRunCount)) || FORCE_ACADEMY;
    }

    public boolean isLastTimeAcademyDisplayed() {
        return mIsLastTimeAcademyDisplayed;
    }

    public void countRunApp() {
        // The counter stops at one past the largest listed run: max(10, 5) = 10, so it climbs to
        // 11 and then stays there. No listed run can match again, and later launches write
        // nothing.
        int maxAppRunCount = Math.max(Collections.max(APP_RUN_RATE_TO_DISPLAY),
                Collections.max(APP_RUN_ACADEMY_TO_DISPLAY));

        if (mAppRunCount <= maxAppRunCount) {
            mAppRunCount++;
            savePreferences();
            if (DEBUG) {
                Log.d(TAG, "mAppRunCount " + mAppRunCount);
            }
        }
    }
}
