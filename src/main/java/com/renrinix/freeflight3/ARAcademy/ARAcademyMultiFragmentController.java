/*
 * Hosts the Academy section's child fragments, keeps one of them visible at a time, and saves the
 * list of their tags so it survives a state restore. Other fragments move between screens through
 * showAcademyFrag and gobackToFrag. It also holds the shared profile, pilot and avatar, and pushes
 * every change to the registered listeners. A local network-status broadcast receiver is
 * registered in the constructor and drives a non-cancelable no-Internet dialog. openElement routes
 * menu pages: an Academy page shows the fragment its factory picks, the add-drone pager when a
 * one-shot preference is set, or the sign-in screen when the user is not logged in.
 */
package com.renrinix.freeflight3.ARAcademy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.ARAcademyMyDrones.ARAcademyAddDronePager;
import com.renrinix.freeflight3.ARAcademyMyPilotings.ARDownloadImgController;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;
import com.renrinix.freeflight3.academy.AcademyDataCollectionUtils;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.menusmanager.ARMenusManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.util.ArrayList;
import java.util.List;

public class ARAcademyMultiFragmentController extends MultiFragmentController {

    /**
     * Every registered listener gets these calls when a setter stores a value. Registration also
     * replays each stored non-null value.
     */
    public interface ARAcademyDataChangedListener {
        public void onProfileChanged(ARAcademyProfile newProfile);
        public void onPilotChanged(ARAcademyPilot newPilot);
        public void onAvatarChanged(Bitmap newAvatar);
    }

    /**
     * Argument key that holds the fully qualified class name of the fragment to show when
     * attached. onAttach removes it after use so a later attach does not reset the screen.
     */
    public static final String ARGUMENT_PARAM_INIT_FRAGMENT_CLASS = "ARGUMENT_PARAM_INIT_FRAGMENT_CLASS";

    private static final String CURRENT_FRAGMENT_LIST_KEY = "CURRENT_FRAGMENT_LIST_KEY";
    private static final String CURRENT_FRAGMENT_IN_SHOWING_KEY = "CURRENT_FRAGMENT_IN_SHOWING_KEY";
    private static final String TAG = ARAcademyMultiFragmentController.class.getSimpleName();

    /**
     * Tags returned by insertFragment, in insertion order. They are saved in onSaveInstanceState
     * and restored in onCreate, and removeTagFromList matches them by substring.
     */
    private ArrayList<String> currentFragTagsList = new ArrayList<>();
    /**
     * Set by showAcademyFrag only when the shown fragment's arguments are empty, otherwise null.
     * openElement reads it to skip re-showing the same screen.
     */
    private Class<? extends ARAcademyFragment> academyFragClassInShowing;
    private ARAcademyProfile profile;
    private Bitmap profileAvatar;
    private Bitmap cachedAvatar;
    private ARAcademyPilot pilot;
    private BroadcastReceiver networkStatusReceiver;

    /**
     * Created in onCreate, so registerAcademyDataChangedListener must not be called before that.
     */
    private ArrayList<ARAcademyDataChangedListener> academyDataChangedListenerList;

    /**
     * The receiver is registered at construction, before attach. Its onReceive ignores broadcasts
     * until the fragment is added.
     */
    public ARAcademyMultiFragmentController()
    {
        registerBroadcastRecevier();
        ARNetworkStatusReceiver.requestInternetNotification();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Bundle data = getArguments();
        // By this point super.onAttach has set the activity, which showAcademyFrag needs. A class
        // name that cannot be loaded is only logged, and the argument is kept.
        if (data != null && data.containsKey(ARGUMENT_PARAM_INIT_FRAGMENT_CLASS)) {
            String initFragClassName = data.getString(ARGUMENT_PARAM_INIT_FRAGMENT_CLASS);
            if (initFragClassName != null) {
                Class<? extends ARAcademyFragment> initFragClass = null;
                try {
                    //noinspection unchecked
                    initFragClass = (Class<? extends ARAcademyFragment>) Class.forName(initFragClassName);
                    showAcademyFrag(initFragClass, true, null);
                    data.remove(ARGUMENT_PARAM_INIT_FRAGMENT_CLASS);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restores the tag list saved by onSaveInstanceState, which always writes this key.
            currentFragTagsList = savedInstanceState.getStringArrayList(CURRENT_FRAGMENT_LIST_KEY);
            String className = savedInstanceState.getString(CURRENT_FRAGMENT_IN_SHOWING_KEY);
            if (className != null)
            {
                try {
                    //noinspection unchecked
                    academyFragClassInShowing = (Class<? extends ARAcademyFragment>) Class.forName(className);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        academyDataChangedListenerList = new ArrayList<>();
        //check if we are connected to network or not :-P
        onNetworkStatusChanged(null);
    }

    public Class<? extends ARAcademyFragment> getAcademyFragClassInShowing() {
        return academyFragClassInShowing;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putStringArrayList(CURRENT_FRAGMENT_LIST_KEY, currentFragTagsList);
        if (academyFragClassInShowing != null)
        {
            outState.putString(CURRENT_FRAGMENT_IN_SHOWING_KEY, academyFragClassInShowing.getName());
        }
        super.onSaveInstanceState(outState);
    }

    public void showAcademyFrag(Class<? extends ARAcademyFragment> academyFrag, boolean needRemoveAll, Bundle fragData)
    {
        if (getActivity() != null && !isSaved()) {
            if (needRemoveAll) {
                removeAllFragments();
            } else {
                hideAllFragments();
            }
            ARAcademyFragment fragment = getFragmentOfClass(academyFrag);
            if (fragment == null) {
                Log.d(TAG, "showAcademyFrag - Can't Find academyFrag : " + academyFrag.getSimpleName());
                try {
                    fragment = academyFrag.newInstance();
                    fragment.setArguments(fragData == null ? new Bundle() : fragData);
                    currentFragTagsList.add(insertFragment(fragment));
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "showAcademyFrag - Find the academyFrag : " + academyFrag.getSimpleName());
                if (fragData != null) {
                    Bundle dataExist = fragment.getArguments();
                    // For an existing fragment, the new data replaces its old arguments instead of
                    // merging with them.
                    dataExist.clear();
                    dataExist.putAll(fragData);
                }
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.show(fragment).commit();
                getChildFragmentManager().executePendingTransactions();
            }
            // Example: showing a class with fragData holding one entry leaves this null, so the
            // next openElement always shows its target again.
            academyFragClassInShowing = fragment.getArguments().isEmpty() ? academyFrag : null;
        }
    }

    /**
     * Finds the calling fragment by walking the current thread's stack. The first frame whose
     * outer class is an ARAcademyFragment is taken as the caller. That fragment is removed and its
     * tags forgotten, and the target is then shown with the other fragments only hidden. If no
     * frame matches, nothing happens.
     */
    public void gobackToFrag(Class<? extends ARAcademyFragment> academyFrag, Bundle fragData) {
        StackTraceElement stackTraceElements[] = Thread.currentThread().getStackTrace();
        Class<? extends ARAcademyFragment> caller = null;
        for (StackTraceElement element : stackTraceElements) {
            Class<?> elementClass = null;
            try {
                //if this is a Inner class
                elementClass = Class.forName(element.getClassName().split("\\$")[0]);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (elementClass != null && ARAcademyFragment.class.isAssignableFrom(elementClass)) {
                //noinspection unchecked
                caller = (Class<? extends ARAcademyFragment>) elementClass;
                break;
            }
        }
        if (caller != null) {
            ARAcademyFragment callerFragment = getFragmentOfClass(caller);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(callerFragment).commit();
            getChildFragmentManager().executePendingTransactions();
            removeTagFromList(caller);
            showAcademyFrag(academyFrag, false, fragData);
        }
    }

    public void gobackToFrag(Class<? extends ARAcademyFragment> academyFrag) {
        gobackToFrag(academyFrag, null);
    }

    /**
     * Any tag containing the simple class name matches. The matches are collected first because
     * removing inside the loop would throw ConcurrentModificationException.
     */
    private void removeTagFromList(Class<? extends ARAcademyFragment> academyFrag) {
        List<String> tagToRemove = new ArrayList<>();
        for (String tag : currentFragTagsList) {
            if (tag.contains(academyFrag.getSimpleName())) {
                tagToRemove.add(tag);
            }
        }
        currentFragTagsList.removeAll(tagToRemove);
    }

    private void removeAllFragments()
    {
        showAllFragments();
        for (String tag : currentFragTagsList)
        {
            if (tag != null)
            {
                removeFragmentWithTag(tag);
            }
        }
        // The removed fragments' tags are no longer valid, so the list is emptied.
        currentFragTagsList.clear();
    }

    private void hideAllFragments()
    {
        for (String tag : currentFragTagsList)
        {
            if (tag != null)
            {
                hideFragmentWithTag(tag);
            }
        }
    }

    /**
     * Lets the superclass handle back first. If it does not, back goes to the welcome screen,
     * unless welcome or sign-in is already present. In that case pending requests are cancelled
     * and the activity leaves the section. The method returns false only when the activity is not
     * a MainARActivity.
     */
    public boolean onBackPressed()
    {
        boolean consumed = true;
        if (!super.onBackPressed())
        {
            if (getFragmentOfClass(ARWelcomeAdacemyFragment.class) == null &&
                    getFragmentOfClass(SignInFragment.class) == null) {
                showAcademyFrag(ARWelcomeAdacemyFragment.class, true, null);
            } else {
                Activity activity = getActivity();
                if (activity != null && activity instanceof MainARActivity) {
                    cancelAllRequests();
                    ((MainARActivity) activity).displayDefaultWelcome();
                } else {
                    consumed = false;
                    Log.e(TAG, "Oops, Can't find MainActivity");
                }
            }
        }
        return consumed;
    }

    /**
     * Stops at the first fragment whose cancelAllRequests returns true, so later fragments are not
     * asked.
     */
    public void cancelAllRequests()
    {
        for (String tag : currentFragTagsList)
        {
            ARFragment frag = getFragmentWithTag(tag);
            if (frag instanceof ARAcademyFragment && ((ARAcademyFragment)frag).cancelAllRequests()) {
                Log.d(TAG, "Cancel all Academy requests OK...");
                break;
            }
        }
    }

    /**
     * Returns true only for pages whose factory class is an ARAcademyFactory. Any other page
     * cancels pending Academy requests and is left to the caller.
     */
    public boolean openElement(ARMenusManager.ARMenuPage page)
    {
        boolean isAcademySection = page.getFactoryClass() != null && ARAcademyFactory.class.isAssignableFrom(page.getFactoryClass());
        if (isAcademySection)
        {
            // While the sign-in screen is recorded as showing, menu requests are ignored so
            // sign-in is not interrupted.
            boolean signInFragShown = academyFragClassInShowing != null && academyFragClassInShowing.isAssignableFrom(SignInFragment.class);
            if (!signInFragShown)
            {
                Class<? extends ARAcademyFragment> academyFragToBeShown = null;
                SharedPreferences sp = ARApplication.getAppContext().getSharedPreferences("activation", Context.MODE_PRIVATE);
                // One-shot flag: it is cleared with apply before the add-drone pager is chosen, so
                // only the next open goes there.
                boolean needToRegisterDrones = sp.getBoolean("ACADEMY_MY_DRONES_NEED_REGISTER", false);
                if (needToRegisterDrones)
                {
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putBoolean("ACADEMY_MY_DRONES_NEED_REGISTER", false);
                    spe.apply();
                    academyFragToBeShown = ARAcademyAddDronePager.class;
                }
                else
                {
                    ARAcademyFactory academyFactory;
                    try {
                        // The factory needs an accessible no-argument constructor. If
                        // instantiation fails, the target stays null.
                        academyFactory = (ARAcademyFactory) page.getFactoryClass().newInstance();
                        academyFragToBeShown = academyFactory.getFragmentClassToShow();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

                // Example: if X is showing and the factory picks X or a subclass of X, nothing
                // changes. If it picks an unrelated Y, or nothing is recorded, the stack is
                // rebuilt. A logged-out user gets the sign-in screen instead of the target.
                if (academyFragClassInShowing == null || academyFragToBeShown == null ||
                        !academyFragClassInShowing.isAssignableFrom(academyFragToBeShown)) {
                    if (!SignInFragment.getLoginStatus()) {
                        academyFragToBeShown = SignInFragment.class;
                    }
                    showAcademyFrag(academyFragToBeShown, true, null);
                    Log.i(TAG, "consumed openElement request - show Frag : " + academyFragToBeShown);
                }
            }
            else
            {
                Log.d(TAG, "when sign in, we ignore all openElement for Academy Section");
            }
        }
        else
        {
            cancelAllRequests();
        }
        return isAcademySection;
    }

    public ARAcademyProfile getARAcademyProfile() {
        return profile;
    }

    /**
     * Listeners are called synchronously in registration order, even when the value is null or
     * unchanged.
     */
    public void setARAcademyProfile(ARAcademyProfile profile) {
        this.profile = profile;
        for (ARAcademyDataChangedListener listener : academyDataChangedListenerList) {
            listener.onProfileChanged(profile);
        }
    }

    public ARAcademyPilot getARAcademyPilot() {
        return pilot;
    }

    public void setARAcademyPilot(ARAcademyPilot pilot) {
        this.pilot = pilot;
        for (ARAcademyDataChangedListener listener : academyDataChangedListenerList) {
            listener.onPilotChanged(pilot);
        }
    }

    public Bitmap getARAcademyProfileAvatar() {
        return profileAvatar;
    }

    public void setARAcademyProfileAvatar(Bitmap profileAvatar) {
        this.profileAvatar = profileAvatar;
        for (ARAcademyDataChangedListener listener : academyDataChangedListenerList) {
            listener.onAvatarChanged(profileAvatar);
        }

    }

    /**
     * Replays the stored avatar, profile and pilot in that order. It does this through the
     * setters, so every listener already registered is notified again, not only the new one.
     */
    public void registerAcademyDataChangedListener(ARAcademyDataChangedListener listener) {
        academyDataChangedListenerList.add(listener);
        if (profileAvatar != null) {
            setARAcademyProfileAvatar(this.profileAvatar);
        }
        if (profile != null) {
            setARAcademyProfile(this.profile);
        }
        if (pilot != null) {
            setARAcademyPilot(this.pilot);
        }
    }

    public void unregisterAcademyDataChangedListener(ARAcademyDataChangedListener listener) {
        // Removes the listener only if present, and tolerates a call made before onCreate created
        // the list.
        if (academyDataChangedListenerList != null && academyDataChangedListenerList.indexOf(listener) > -1) {
            academyDataChangedListenerList.remove(listener);
        }
    }

    public Bitmap getCachedAvatar() {
        return cachedAvatar;
    }

    public void setCachedAvatar(Bitmap cachedAvatar) {
        this.cachedAvatar = cachedAvatar;
    }

    @Override
    public void onDestroy(){
        // Restores the default action bar color only when the center fragment is no longer this
        // controller.
        if (getARActivity() != null) {
            ARFragment centerFragment = getARActivity().getCenterFragment();
            if (!(centerFragment instanceof ARAcademyMultiFragmentController) ) {
                getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(new ARTheme().getColorSetNormal().getBackgroundColor()));
            }
        }
        ARDownloadImgController imgController = ARDownloadImgController.getInstance();
        if (imgController != null) {
            imgController.dispose();
        }
        unregisterBroadcastReceiver();
        closeNoInternetDialog();
        // Both bitmaps are recycled here, so no listener or fragment may draw them after this
        // controller is destroyed.
        if (profileAvatar != null) {
            profileAvatar.recycle();
        }
        if (cachedAvatar != null) {
            cachedAvatar.recycle();
        }
        super.onDestroy();
    }

////////////////////////////////////////////////////////////////////////////////////
///////////////// NETWORK STATUS //////////////////////////

    /**
     * Shows or closes the no-Internet dialog depending on the network status.
     */
    private void onNetworkStatusChanged(@Nullable Intent intent)
    {
        boolean isInternetAvailable;
        Bundle bundle;
        if (intent != null)
        {
            bundle = intent.getExtras();
        }
        else
        {
            bundle = ARApplication.getNetworkStatus();
        }
        // A missing key reads as false, so an empty bundle shows the dialog.
        isInternetAvailable = bundle.getBoolean("IsInternetReachableIntentKey", false);
        if (!isInternetAvailable)
        {
            Log.d(TAG, "network NOT available, return to welcome");
            showNoInternetDialog();
        } else {
            closeNoInternetDialog();
        }
    }


    private void registerBroadcastRecevier()
    {
        if (networkStatusReceiver == null) {
            networkStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Acts only while the fragment is added and not being removed, because the
                    // dialog needs an activity and the receiver outlives the attached period.
                    if (intent.getAction().equals("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey") &&
                            !isRemoving() && isAdded()) {
                        onNetworkStatusChanged(intent);
                    }
                }
            };
        }
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).registerReceiver(networkStatusReceiver, new IntentFilter("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey"));
    }

    private void unregisterBroadcastReceiver()
    {
        if (networkStatusReceiver != null) {
            LocalBroadcastManager.getInstance(ARApplication.getAppContext()).unregisterReceiver(networkStatusReceiver);
            // Cleared so that a second call does nothing.
            networkStatusReceiver = null;
        }
    }

    /**
     * Created lazily once and reused afterwards. Only showNoInternetDialog assigns it, so it keeps
     * the activity it was built with.
     */
    private ARAlertDialog noInternetAlertDialog;
    public void showNoInternetDialog()
    {
        Activity activity  = getActivity();
        if (noInternetAlertDialog == null && activity != null)
        {
            ARAlertDialog.Builder dialogBuilder = new ARAlertDialog.Builder(activity);
            dialogBuilder.setTitle(ARApplication.getAppContext().getString(R.string.UT001010));
            dialogBuilder.setMessage(ARApplication.getAppContext().getString(R.string.AC000001));
            dialogBuilder.setCancelable(false);
            ARButton okButton = new ARButton(activity);
            okButton.setText(ARApplication.getAppContext().getString(R.string.UT000000));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing also sends the user to the default welcome screen, leaving the
                    // Academy section while offline.
                    noInternetAlertDialog.dismiss();
                    Activity activity = getActivity();
                    if (activity instanceof MainARActivity){
                        ((MainARActivity)activity).displayDefaultWelcome();
                    }
                }
            });
            dialogBuilder.setPositiveButton(okButton);
            noInternetAlertDialog = dialogBuilder.create();
        }
        // The isShowing check keeps repeated offline broadcasts from stacking the dialog.
        if (noInternetAlertDialog != null && !noInternetAlertDialog.isShowing())
        {
            noInternetAlertDialog.show();
        }
    }

    public void closeNoInternetDialog()
    {
        if (noInternetAlertDialog != null) {
            noInternetAlertDialog.dismiss();
        }
    }

    /**
     * Each call starts a new background thread to send the serial. The thread is not joined, and
     * any result is not reported back.
     */
    public void registerSkyController(final ARAcademyManager manager) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AcademyDataCollectionUtils.sendSkyControllerSerial(manager);
            }
        });
        thread.start();
    }

}
