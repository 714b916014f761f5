/*
 * Launch activity that shows a splash, then opens the main activity, possibly after one boot
 * screen: legal mentions, a rate prompt or an academy prompt. On a Skycontroller it instead turns
 * on Wi-Fi if needed and opens the main activity once Wi-Fi is enabled. Otherwise a
 * BootScreenStrategy picks the screen after a two-second delay. The choice is saved in mScreen, so
 * a recreated activity reinflates that screen instead of restarting the splash.
 */
package com.renrinix.freeflight3.activities;

import static com.renrinix.freeflight3.activities.BootScreenStrategy.SCREEN_ACADEMY;
import static com.renrinix.freeflight3.activities.BootScreenStrategy.SCREEN_LEGALS_MENTIONS;
import static com.renrinix.freeflight3.activities.BootScreenStrategy.SCREEN_NONE;
import static com.renrinix.freeflight3.activities.BootScreenStrategy.SCREEN_RATE;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arrouter.ARWifiHelper;
import com.renrinix.arsdk.arrouter.LedsDriver;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;
import com.renrinix.freeflight3.ARLegalsMentions.LegalsMentionsUrlFactory;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.application.ThemeUtils;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.model.IncompleteDownloadCleaner;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DataCollectionUtils;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.util.ArrayList;

public class OpeningActivity extends Activity {
    private static final String TAG = OpeningActivity.class.getSimpleName();

    /**
     * Splash duration in milliseconds before the boot screen is chosen.
     */
    private static final int OPENING_TIME = 2000;
    private static final int CROSSFADE_DURATION = 300;

    /**
     * Preference file that holds all BootScreenStrategy values, not only the rating flags.
     */
    private static final String RATE_APP_SHARED_PREF_NAME = "rate_app";
    private static final int GOOGLE_PLAY_STORE_START_ACTIVITY_REQUEST_CODE = 100;

    private static final String SAVEDSTATE_SCREEN_STATE = "screenState";

    /**
     * Number of LEDs that ledTester steps through, indices 0 to 15.
     */
    public static final int LED_COUNT = 16;

    private View mSplashContainer;

    /**
     * Screen currently shown; SCREEN_NONE also covers the time while the splash delay is still
     * pending.
     */
    @BootScreenStrategy.Screen
    private int mScreen = SCREEN_NONE;

    private View mResetBootScreenPrefButton;

    private BootScreenStrategy mBootScreenStrategy;

    // Wifi
    private ARWifiHelper mWifiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // The Skycontroller path sets up no strategy, splash container or delayed runnable, which
        // is why onDestroy checks mSplashContainer for null.
        if (DeviceUtils.isSkycontroller()) {
            configureWifi();
        } else {
            int googlePlayServiceConnectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // Only SERVICE_MISSING and SERVICE_INVALID count as unavailable; other results, such
            // as an update being required, still allow the academy prompt.
            boolean isGoogleServiceAvailable =
                    (googlePlayServiceConnectionResult != ConnectionResult.SERVICE_MISSING &&
                            googlePlayServiceConnectionResult != ConnectionResult.SERVICE_INVALID);

            mBootScreenStrategy = new BootScreenStrategy(getSharedPreferences(RATE_APP_SHARED_PREF_NAME, MODE_PRIVATE),
                    isGoogleServiceAvailable,
                    SignInFragment.getLoginStatus(this));

            mSplashContainer = findViewById(R.id.splash);

            // Restore Activity State
            if (savedInstanceState != null) {
                // The stored screen is reinflated directly, without asking the strategy again or
                // counting another run. Unknown values fall back to SCREEN_NONE, so the splash
                // timer starts again.
                mScreen = savedInstanceState.getInt(SAVEDSTATE_SCREEN_STATE);
                switch (mScreen) {
                    case SCREEN_NONE:
                        break;
                    case SCREEN_RATE:
                        showRateScreen();
                        break;
                    case SCREEN_ACADEMY:
                        showAcademyScreen();
                        break;

                    case SCREEN_LEGALS_MENTIONS:
                        showLegalsMentionsScreen();
                        break;

                    default:
                        mScreen = SCREEN_NONE;
                        break;
                }
            }

            if (mScreen == SCREEN_NONE) {
                // Posted on a view so it runs on the main thread after 2000 ms; skipped when a
                // restored boot screen is already showing.
                mSplashContainer.postDelayed(mEndSplashRunnable, OPENING_TIME);
            }

            DataCollectionUtils.enableReceiverIfNecessary(this);

            // The cleanup runs on a plain background thread that nothing tracks, so it may outlive
            // this activity.
            asyncCleanIncompleteDownload();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVEDSTATE_SCREEN_STATE, mScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        // The runnable can only be pending while no boot screen has been chosen. Removing it stops
        // a destroyed activity from later choosing a screen or starting the main activity.
        if (mScreen == SCREEN_NONE && mSplashContainer != null) {
            mSplashContainer.removeCallbacks(mEndSplashRunnable);
        }

        super.onDestroy();
    }

    private void asyncCleanIncompleteDownload() {
        Thread asyncCleanThread = new Thread(new Runnable() {
            @Override
            @WorkerThread
            public void run() {
                IncompleteDownloadCleaner.clean();
            }
        });
        asyncCleanThread.start();
    }

    /**
     * Kept in a field so the same instance can be both posted and removed.
     */
    private final Runnable mEndSplashRunnable = new Runnable() {
        @Override
        public void run() {
            afterSplashDelay();
        }
    };

    private void afterSplashDelay() {
        Log.d(TAG, "afterSplashDelay ");
        displayNextScreen();
    }

    private void displayNextScreen() {
        // The strategy is asked on every call, so after legal mentions are accepted a second call
        // on the same launch can yield the rate or academy screen.
        mScreen = mBootScreenStrategy.getBootScreenToDisplay();

        Log.d(TAG, "displayNextScreen " + mScreen);

        // The run is counted only after a non-legal outcome. Legal mentions alone count nothing;
        // the count happens when acceptance leads back here. Counting after the screen is shown
        // means, for example, that run 3 shows the rate screen and then stores 4.
        switch (mScreen) {
            case SCREEN_NONE:
                openMainARActivity();
                mBootScreenStrategy.countRunApp();
                break;
            case SCREEN_RATE:
                showRateScreen();
                mBootScreenStrategy.countRunApp();
                break;
            case SCREEN_ACADEMY:
                showAcademyScreen();
                mBootScreenStrategy.countRunApp();
                break;

            case SCREEN_LEGALS_MENTIONS:
                showLegalsMentionsScreen();
                break;

            default:
                break;
        }
    }

    private void showRateScreen() {
        Log.d(TAG, "showRateScreen ");
        // Inflate rate app screen
        ViewStub stub = (ViewStub) findViewById(R.id.stub_rate_app);
        // A ViewStub can be inflated only once and then leaves the hierarchy, so each show method
        // can run only once per activity instance.
        final View inflated = stub.inflate();

        final ARLabel rateTitle = (ARLabel) inflated.findViewById(R.id.title_rate);
        rateTitle.setText(getString(R.string.FF002000) + " " + getString(R.string.app_name).toUpperCase());

        // No flag is saved here, so the prompt returns on the next listed run, for example run 10
        // after run 3.
        final ARButton rateLaterButton = (ARButton) findViewById(R.id.button_rate_later);
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainARActivity();
            }
        });

        final ARButton rateNeverButton = (ARButton) findViewById(R.id.button_rate_never);
        rateNeverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBootScreenStrategy.markNeverAskRateAgain();
                openMainARActivity();
            }
        });

        final ARButton rateNowButton = (ARButton) findViewById(R.id.button_rate_now);
        rateNowButton.setText(getString(R.string.FF002001).toUpperCase());
        rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked as rated before the store opens, so the prompt is not offered again
                // whatever the user does in the store.
                mBootScreenStrategy.markAppRated();
                openPlayStoreAppDetails();
            }
        });

        ARTheme.recursivelyApplyARTheme(inflated, ApplicationTheme.getActivationScreenTheme());
        rateLaterButton.setARTheme(ApplicationTheme.getActivationScreenCancelButtonTheme());
        rateNeverButton.setARTheme(ApplicationTheme.getActivationScreenCancelButtonTheme());

        ThemeUtils.applyFont(this, inflated);

        // No current view is passed, so only the new screen fades in over the splash, which stays
        // in place underneath.
        crossfade(null, inflated);
    }

    private void showAcademyScreen() {
        Log.d(TAG, "showAcademyScreen ");
        // Inflate academy screen
        ViewStub stub = (ViewStub) findViewById(R.id.stub_academy);
        final View inflated = stub.inflate();

        final ARLabel welcome = (ARLabel) findViewById(R.id.text_welcome);
        welcome.setText(getString(R.string.FF002004).toUpperCase());

        final ARButton activateAccount = (ARButton) findViewById(R.id.button_activate_account);
        activateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAcademyRegister();
            }
        });

        final ARButton remindMeButton = (ARButton) findViewById(R.id.button_skip);
        // On the last academy run the skip button gets different text, because the counter never
        // returns to an academy run after this.
        if (mBootScreenStrategy.isLastTimeAcademyDisplayed()) {
            remindMeButton.setText(getResources().getString(R.string.FF000003));
        }
        remindMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainARActivity();
            }
        });

        ARTheme.recursivelyApplyARTheme(inflated, ApplicationTheme.getActivationScreenTheme());
        activateAccount.setARTheme(ApplicationTheme.getActivationScreenCancelButtonTheme());
        remindMeButton.setARTheme(ApplicationTheme.getActivationScreenCancelButtonTheme());

        ThemeUtils.applyFont(this, inflated);

        crossfade(null, inflated);
    }

    private void showLegalsMentionsScreen() {
        Log.d(TAG, "showLegalsMentionsScreen ");
        // Inflate legals mention screen
        ViewStub stub = (ViewStub) findViewById(R.id.stub_legals_mentions);
        final View inflated = stub.inflate();

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl(LegalsMentionsUrlFactory.create());

        final ARButton acceptButton = (ARButton) findViewById(R.id.button_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before the next screen is chosen, because a following screen fades in on
                // top without removing this one.
                inflated.setVisibility(View.GONE);
                mBootScreenStrategy.markLegalMentionAccepted();
                displayNextScreen();
            }
        });

        final ARButton refuseButton = (ARButton) findViewById(R.id.button_refuse);
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without opening the main activity or saving acceptance, so the legal
                // screen appears again on the next launch.
                OpeningActivity.this.finish();
            }
        });

        ARTheme.recursivelyApplyARTheme(inflated, ApplicationTheme.getActivationScreenTheme());
        refuseButton.setARTheme(ApplicationTheme.getActivationScreenCancelButtonTheme());

        ThemeUtils.applyFont(this, inflated);

        crossfade(null, inflated);
    }

    /**
     * Lights each LED alone in turn, from 0 to 15, 125 ms apart (about 2 s in all), logging
     * whether each enableLeds call succeeded.
     */
    private void ledTester() {
        final LedsDriver ledsDriver = LedsDriver.getInstance();
        final ArrayList<Integer> values = new ArrayList<>();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int currentDisplayed = 0;
                while (currentDisplayed < LED_COUNT) {
                    // The same list is reused, so it is cleared so that exactly one LED index is
                    // passed per step.
                    values.clear();
                    values.add(currentDisplayed);
                    boolean success = ledsDriver.enableLeds(values);
                    if (success) {
                        Log.d(TAG, "[OK] Testing led n°" + currentDisplayed);
                    } else {
                        Log.w(TAG, "[FAIL] Testing led n°" + currentDisplayed);
                    }
                    currentDisplayed++;
                    try {
                        Thread.sleep(125);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    // SkyController Wifi configuration
    protected void configureWifi() {

        mWifiHelper = ARWifiHelper.getInstance(getApplicationContext());
        // The receiver is registered before Wi-Fi is enabled so the state change from
        // setEnabled(true) is not missed. If Wi-Fi is already on, connectToNetwork runs at once.
        registerReceiver(mWifiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));

        if (!mWifiHelper.isEnabled()) {
            mWifiHelper.setEnabled(true);
        } else {
            connectToNetwork();
        }
    }

    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wi-Fi state broadcasts also report intermediate states, so only an enabled state
            // moves on.
            if (mWifiHelper.isEnabled()) {
                connectToNetwork();
            }
        }
    };

    private void connectToNetwork() {
        // Unregistered first so later state changes cannot start the main activity again.
        unregisterReceiver(mWifiReceiver);
        openMainARActivity();
    }

    /**
     * Calling finish() after starting keeps this activity out of the back stack, so Back from the
     * main screen does not return here.
     */
    private void openMainARActivity() {
        Intent i = new Intent(this, MainARActivity.class);
        startActivity(i);
        finish();
    }

    private void openAcademyRegister() {
        Intent i = new Intent(this, MainARActivity.class);
        // The extra carries a true START_ACADEMY_EXTRA flag for the main activity to read.
        i.putExtra("START_ACADEMY_EXTRA", true);

        startActivity(i);
        finish();
    }

    private void openPlayStoreAppDetails() {
        try {
            // Started for a result so that coming back from the store triggers onActivityResult,
            // which opens the main activity. The market URI points at this app by its package
            // name.
            startActivityForResult(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())),
                    GOOGLE_PLAY_STORE_START_ACTIVITY_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
        }
    }

    @SuppressLint("NewApi")
    private void crossfade(final View current, View next) {

        // Alpha is set to 0 before the view becomes visible so it does not appear at full opacity
        // before the 300 ms fade. Clearing the listener drops any earlier one left on this view's
        // animator.
        next.setAlpha(0f);
        next.setVisibility(View.VISIBLE);
        next.animate().alpha(1f).setDuration(CROSSFADE_DURATION).setListener(null);

        if (current != null) {
            // The outgoing view is hidden only when its fade ends, so both views are visible
            // during the 300 ms overlap.
            current.animate().alpha(0f).setDuration(CROSSFADE_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    current.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the store, including a cancel, leads to the main activity; other request
        // codes are ignored.
        if (requestCode == GOOGLE_PLAY_STORE_START_ACTIVITY_REQUEST_CODE) {
            openMainARActivity();
        }
    }
}
