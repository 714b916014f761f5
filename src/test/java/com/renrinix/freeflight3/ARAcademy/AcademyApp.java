/*
 * Runs the app through AppHarness with the academy store in a test folder and the network shown as
 * reachable, and offers user-level steps on the academy screens. A test builds one helper per
 * store folder and calls openAcademy. It then finds screens with await and page and acts with
 * type, click and clickDialog. It must call close, which undoes the system property, the saved
 * sign-in parameters and the network state. The store client creates accounts and reads profiles
 * and runs, and answer turns its callback requests into return values. The static helpers write
 * run files, sign-in preferences and the network status directly.
 */
package com.renrinix.freeflight3.ARAcademy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAnonymousProfile;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;
import com.renrinix.freeflight3.ARWelcome.academy.AcademyController;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The running app with the academy stand-in keeping its store in a folder of the test, the
 * Internet reachable, and helpers to drive the academy screens as a user does.
 */
public final class AcademyApp
{
    public final AppHarness app;
    /**
     * Null until the first openAcademy, which starts the main activity once and reuses it
     * afterwards.
     */
    public MainARActivity main;
    /** A second client of the same store, to arrange accounts and read back what the app saved. */
    public final ARAcademyManager store;

    public AcademyApp(File storeFolder)
    {
        // Set first, before the harness and the store client exist, so both are created with the
        // test's folder already in place.
        System.setProperty("arsdk.academy.store", storeFolder.getPath());
        // The network is made reachable before the app starts, so the app does not begin offline.
        internet(true);
        app = new AppHarness();
        store = Robolectric.buildService(ARAcademyManager.class).create().get();
    }

    public void close()
    {
        app.close();
        // The sign-in screen keeps its parameters in static state that outlives the app, so they
        // are cleared here for the next test.
        SignInFragment.clearSavedParams();
        System.clearProperty("arsdk.academy.store");
        internet(false);
    }

    /** The phone's network as the app's network service finds it, and the status that service keeps. */
    public static void internet(boolean reachable)
    {
        // shadowOf on the app's ConnectivityManager changes what getActiveNetworkInfo returns
        // inside the app.
        ConnectivityManager network = (ConnectivityManager) ARApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reachable means a connected mobile network; unreachable means no active network at all
        // (null).
        shadowOf(network).setActiveNetworkInfo(reachable ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The app's own status bundle is written too, so a check through either source gives the
        // same answer.
        status(reachable);
    }

    /** The network status that the app's network service keeps. */
    public static void status(boolean reachable)
    {
        try
        {
            // networkStatus is a private static field, so it is read by reflection with a null
            // instance.
            Field field = ARApplication.class.getDeclaredField("networkStatus");
            field.setAccessible(true);
            Bundle status = (Bundle) field.get(null);
            // Both keys are written under the bundle's lock, so a reader that synchronizes on it
            // sees them change together. Wi-Fi is reported the same as the general state, although
            // the shadow network is mobile.
            synchronized (status)
            {
                status.putBoolean("IsInternetReachableIntentKey", reachable);
                status.putBoolean("IsInternetWifiReachableIntentKey", reachable);
            }
        }
        catch (ReflectiveOperationException e)
        {
            // Turned into an AssertionError so callers need not handle reflection exceptions, and
            // a renamed field fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** Starts the app and opens the academy as its menu page does. */
    public ARAcademyMultiFragmentController openAcademy()
    {
        if (main == null)
        {
            main = app.start(MainARActivity.class, null);
        }
        // idle runs the work the request left on the main looper before the center fragment is
        // read.
        main.requestAcademy();
        app.idle();
        return mfc();
    }

    public ARAcademyMultiFragmentController mfc()
    {
        // The cast throws ClassCastException when another page is in the center.
        return (ARAcademyMultiFragmentController) main.getCenterFragment();
    }

    /** The academy screen of this class once it is on show. */
    public <T extends Fragment> T await(final Class<T> screen)
    {
        // The latest dialog's text goes into the failure message, so a timeout shows what the app
        // was displaying instead.
        assertTrue(screen.getSimpleName() + " not shown, dialog: " + dialog(), app.await(() -> shown(screen) != null, 10000));
        // Looked up again after the wait, because app.await only reports that the condition held.
        return shown(screen);
    }

    public <T extends Fragment> T shown(Class<T> screen)
    {
        // Returns null rather than failing when the academy is not in the center, so await can
        // keep polling.
        if (!(main.getCenterFragment() instanceof ARAcademyMultiFragmentController))
        {
            return null;
        }
        for (Fragment fragment : mfc().getChildFragmentManager().getFragments())
        {
            // Needs an exact class match, so a subclass of the screen does not count; hidden
            // fragments and null entries are passed over.
            if (fragment != null && fragment.getClass() == screen && fragment.isVisible())
            {
                return screen.cast(fragment);
            }
        }
        return null;
    }

    /** The page of this class inside a screen, once its view exists. */
    public <T extends Fragment> T page(final Fragment screen, final Class<T> page)
    {
        assertTrue(page.getSimpleName(), app.await(() -> child(screen, page) != null, 10000));
        return child(screen, page);
    }

    private static <T extends Fragment> T child(Fragment screen, Class<T> page)
    {
        for (Fragment fragment : screen.getChildFragmentManager().getFragments())
        {
            // A page counts as soon as its view exists, even if it is not visible.
            if (fragment != null && fragment.getClass() == page && fragment.getView() != null)
            {
                return page.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Sets the text directly, without key events, which is enough to fill a field before a click.
     */
    public void type(Fragment screen, int id, String text)
    {
        ((TextView) screen.getView().findViewById(id)).setText(text);
    }

    public void click(Fragment screen, int id)
    {
        // performClick runs the listener synchronously, and idle then runs whatever the listener
        // posted.
        screen.getView().findViewById(id).performClick();
        app.idle();
    }

    /** "title: message" of the dialog on show, or null. */
    public static String dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an ARAlertDialog that is still showing counts, so a dismissed dialog or a dialog of
        // another type gives null.
        if (dialog instanceof ARAlertDialog && dialog.isShowing())
        {
            // Tests compare against this format; for example, a "Warning" title gives "Warning: No
            // Internet connection. The academy needs the Internet."
            return ((ARAlertDialog) dialog).getTitle() + ": " + ((ARAlertDialog) dialog).getMessage();
        }
        return null;
    }

    /** Waits for a dialog whose text holds the words. */
    public String awaitDialog(final String words)
    {
        // The wait's result is not checked, so on timeout the caller gets whatever dialog is up,
        // or null.
        app.await(() -> dialog() != null && dialog().contains(words), 10000);
        return dialog();
    }

    public void clickDialog(String buttonText)
    {
        // Takes the latest dialog to be an ARAlertDialog and picks the button by a
        // case-insensitive text match.
        for (View button : ((ARAlertDialog) ShadowDialog.getLatestDialog()).getElementList(ARButton.class))
        {
            if (buttonText.equalsIgnoreCase(((ARButton) button).getText()))
            {
                button.performClick();
                app.idle();
                return;
            }
        }
        // When no button matches, the test fails with the dialog's text, to show which dialog was
        // up.
        throw new AssertionError("no button " + buttonText + " in " + dialog());
    }

    /** Creates an account as the sign-up screen does. */
    public void createAccount(String username, String password, String email)
    {
        ARAcademyAnonymousProfile profile = new ARAcademyAnonymousProfile();
        profile.setUsername(username);
        profile.setPassword(password);
        profile.setEmail(email);
        // Blocks until the creation callback answers, at most 5 s; only the callback's error is
        // kept and the model is dropped.
        ARACADEMY_ERROR_ENUM error = answer((s, a) -> s.asyncAnonymousCreationProfile(profile, (e, model) -> a.accept(e)));
        // Any code other than ARACADEMY_OK fails, with the code's name as the message.
        assertTrue(String.valueOf(error), error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK);
    }

    /** Runs an academy request of the store client and returns its answer. */
    public <T> T answer(Request<T> request)
    {
        // A count of one, so the first answer releases the wait.
        final CountDownLatch done = new CountDownLatch(1);
        // An AtomicReference, because the callback may run on a thread other than the waiting one.
        final AtomicReference<T> result = new AtomicReference<>();
        request.send(store, value -> {
            result.set(value);
            done.countDown();
        });
        try
        {
            // Fails when no answer came within 5 s, since await then returns false.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
        // Null when the request answered with null.
        return result.get();
    }

    public interface Request<T>
    {
        /**
         * send starts one request on the store and hands its result to the consumer, which the
         * answer method then waits for.
         */
        void send(ARAcademyManager store, java.util.function.Consumer<T> answer);
    }

    /** The profile that the academy keeps for this user. */
    public ARAcademyProfile profileOf(String username, String password)
    {
        // The third argument of syncConnect is null. The profile request's error is dropped, so a
        // failed request returns whatever profile the callback passed.
        store.syncConnect(username, password, null);
        return answer((s, a) -> s.asyncAuthGetProfile((e, profile) -> a.accept(profile)));
    }

    /**
     * Writes a finished run file where the drone's runs are downloaded to (the app's files folder),
     * in the stand-in's format: the run's JSON with its samples, one every second, at the position
     * given (none when latitude is 0).
     */
    public static File writeRun(String name, String date, int seconds, double latitude, double longitude)
    {
        try
        {
            JSONArray samples = new JSONArray();
            // The bound is inclusive, giving seconds + 1 samples. For seconds 3: times 0, 1000,
            // 2000 and 3000 ms, altitude 0 to 3, battery 100 to 97, and longitude rising by 0.0001
            // per sample. Battery drops by 1 each sample, so a run longer than 100 seconds gets
            // negative levels.
            for (int i = 0; i <= seconds; i++)
            {
                samples.put(new JSONObject().put("time", i * 1000).put("altitude", i).put("speed", 1.5).put("batteryLevel", 100 - i)
                        .put("productGpsLatitude", latitude).put("productGpsLongitude", longitude + i * 0.0001));
            }
            File folder = new File(ARApplication.getAppContext().getFilesDir(), "academy");
            // mkdirs returns false when the folder already exists; its result is not used.
            folder.mkdirs();
            File file = new File(folder, name);
            // Written as UTF-8 JSON with the date, a serial of PI0001 for every run, and the
            // samples under detailsData.
            Files.write(file.toPath(), new JSONObject().put("date", date).put("serial", "PI0001").put("detailsData", samples)
                    .toString().getBytes(StandardCharsets.UTF_8));
            return file;
        }
        catch (Exception e)
        {
            // Wraps JSON and I/O errors, so callers need no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the welcome screen's academy controller upload the run files until this many are left
     * on the phone; returns the last counts it reported (left on the phone, in the academy).
     */
    public int[] upload(final int leftOnPhone)
    {
        // The slots are files on the phone, files in the academy, and the number of reports so
        // far; -2 marks a count never reported.
        final int[] counts = {-2, -2, 0};
        // The controller reports only through this listener; nothing else is called on it before
        // close.
        AcademyController controller = new AcademyController(ARApplication.getAppContext(), new AcademyController.AcademyControllerListener()
        {
            @Override
            public void onUserInfoChanged(int localFileCount, int academyFileCount)
            {
                counts[0] = localFileCount;
                counts[1] = academyFileCount;
                // Counted so that the wait can require at least two reports, not just the first.
                counts[2]++;
            }

            @Override
            public void onDownloadInfoChanged(int downloadableFileCount, int localFileCount)
            {
            }
        });
        // Waits up to 10 s for at least two reports with the wanted phone count. The wait's result
        // is ignored, so if that never happens, the returned counts show where it stopped.
        app.await(() -> counts[2] >= 2 && counts[0] == leftOnPhone, 10000);
        // Keeps the app running 500 ms more before the controller is closed.
        app.idleFor(500);
        controller.close();
        // The report counter stays internal and is left out of the result.
        return new int[] {counts[0], counts[1]};
    }

    /** The runs the academy keeps for this user, newest first. */
    public List<ARAcademyRun> runsOf(String username, String password)
    {
        store.syncConnect(username, password, null);
        // Connects the store client as this user first; the runs request's error is dropped, so
        // the result may be null.
        return answer((s, a) -> s.asyncAuthGetRuns((e, r) -> a.accept(r)));
    }

    /** Saves the user as signed in, as the sign-in screen does with "remember me". */
    public static void signedIn(String username, String password)
    {
        // Written straight into the sign-in preferences. commit writes synchronously, so the
        // values are in place before the app reads them.
        ARApplication.getAppContext().getSharedPreferences("ARACADEMY_SIGNIN_SHARED_PREFS", Context.MODE_PRIVATE).edit()
                .putString("ARACADEMY_SIGNIN_SHARED_PREFS_USERNAME_KEY", username)
                .putString("ARACADEMY_SIGNIN_SHARED_PREFS_PASSWORD_KEY", password)
                .putInt("ARACADEMY_SIGNIN_SHARED_PREFS_REMEMBER_KEY", 0)
                .putBoolean("ARACADEMY_SIGNIN_SHARED_PREFS_LOGIN_STATUS_KEY", true).commit();
    }
}
