/*
 * Links Facebook and Google accounts to an academy profile; the selected state and text of those
 * two buttons are the page's record of the linked account names. Attaching starts and binds a
 * social network service. That service drives the Facebook sign-in and reports the account name
 * back through the share manager listener. Google accounts come from the Play services account
 * picker through onActivityResult. Both paths end in accountHasBeenSet, which stores the name and
 * selects the matching button, and getNewAcademyProfile later copies the selected buttons' text
 * into the profile.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.AccountPicker;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARAcademy.ARAcademyTheme;
import com.renrinix.freeflight3.ARFacebookShareManager;
import com.renrinix.freeflight3.ARSocialNetworkService;
import com.renrinix.freeflight3.ARSocialNetworksUtils;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ProfileEditPage5Fragment extends ProfileEditPageFragment implements View.OnClickListener, ARFacebookShareManager.ARFacebookShareManagerListener {
    /**
     * Request code for the account picker. onActivityResult matches it to tell the picker result
     * apart from the Facebook login results it forwards.
     */
    static final int REQUEST_CODE_PICK_ACCOUNT = 222;
    private static final String TAG = ProfileEditPage5Fragment.class.getSimpleName();

    private ARButton facebookConnect;
    private ARButton twitterConnect;
    private ARButton googleConnect;

    /**
     * Bound service, null until onServiceConnected and again after disconnection or detach; its
     * writes happen under mServiceLock.
     */
    private ARSocialNetworkService mSocialNetworkService;

    private final Object mServiceLock = new Object();
    /**
     * Once connected, registers this fragment as the Facebook manager listener, so account names
     * received by the service reach facebookShareManagerAccountNameReceived.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            synchronized (mServiceLock) {
                mSocialNetworkService = ((ARSocialNetworkService.ARSocialNetworkServiceBinder) service).getService();
                mSocialNetworkService.setFacebookManagerListener(ProfileEditPage5Fragment.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                mSocialNetworkService = null;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.aracademy_profileedit_page5, container, false);
        facebookConnect = (ARButton) root.findViewById(R.id.aracademy_profileedit_page5_facebook);
        twitterConnect = (ARButton) root.findViewById(R.id.aracademy_profileedit_page5_twitter);
        googleConnect = (ARButton) root.findViewById(R.id.aracademy_profileedit_page5_google);

        facebookConnect.setOnClickListener(this);
        twitterConnect.setOnClickListener(this);
        googleConnect.setOnClickListener(this);

        ARTheme.recursivelyApplyARTheme(root, ARAcademyTheme.getEditButtonTheme());

        super.setTitle(getString(R.string.AC001067));
        super.setSaveButtonDisplayed(true);
        setDatas();
        return root;
    }

    /**
     * A non-empty stored name sets the button text and selects the button; a null or empty one
     * leaves the button as the layout built it. The Google button shows the YouTube value. Runs
     * from onCreateView and setAcademyProfile, so the later call fills it.
     */
    private void setDatas() {
        if (profile != null && googleConnect != null && facebookConnect != null) {
            String gPlusAccountName = profile.getYoutube();
            if (gPlusAccountName != null && !gPlusAccountName.isEmpty()) {
                googleConnect.setText(gPlusAccountName);
                googleConnect.setSelected(true);
            }
            String facebookAccount = profile.getFacebook();
            if (facebookAccount != null && !facebookAccount.isEmpty()) {
                facebookConnect.setText(facebookAccount);
                facebookConnect.setSelected(true);
            }
        }
    }

    @Override
    public void setAcademyProfile(ARAcademyProfile profile) {
        super.setAcademyProfile(profile);
        setDatas();
    }

    /**
     * The selected buttons decide what is written: the Google text goes into both the YouTube and
     * Google+ entries, and the Facebook text into Facebook. A button that is unselected or missing
     * writes empty strings, so a deselected Google button clears both Google entries.
     */
    @Override
    public ARAcademyProfile getNewAcademyProfile(ARAcademyProfile profile) {

        if (googleConnect != null && googleConnect.isSelected()) {
            profile.setYoutube(googleConnect.getText());
            profile.setGooglePlus(googleConnect.getText());

        } else {
            profile.setYoutube("");
            profile.setGooglePlus("");

        }
        if (facebookConnect != null && facebookConnect.isSelected()) {
            profile.setFacebook(facebookConnect.getText());
        } else {
            profile.setFacebook("");
        }


        return profile;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The service is both started and bound, so it keeps running after unbinding;
        // BIND_AUTO_CREATE creates it if needed.
        Intent socialNetworkServiceIntent = new Intent(getActivity(), ARSocialNetworkService.class);
        getActivity().startService(socialNetworkServiceIntent);
        getActivity().bindService(socialNetworkServiceIntent,
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Uses the same lock as the connection callbacks; unbinding only happens while a service
        // reference is held.
        synchronized (mServiceLock) {
            if (mSocialNetworkService != null) {
                getActivity().unbindService(serviceConnection);
                mSocialNetworkService = null;
            }
        }
    }

    /**
     * Handles the Google account picker result; other results go to the Facebook login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_PICK_ACCOUNT:
                // Receiving a result from the AccountPicker
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null)
                        accountHasBeenSet(accountName, ARSocialNetworksUtils.SHARE_YOUTUBE);
                }
                break;
            default:
                // Any other request code belongs to the Facebook login flow and is handed to the
                // service; it is dropped while the service is not bound.
                if (mSocialNetworkService != null)
                    mSocialNetworkService.onFBActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Toggles the Facebook or Google account connection of the clicked button.
     */
    @Override
    public void onClick(View v) {
        // Deselecting forgets the saved Facebook login and restores the default label. Selecting
        // reuses a saved login if there is one. Otherwise the service starts a sign-in, and the
        // button only changes later, when the account name callback arrives; without a bound
        // service or a controller the tap does nothing.
        if (v == facebookConnect) {
            if (facebookConnect.isSelected()) {
                ARSocialNetworksUtils.forgetLogin(getActivity(), ARSocialNetworksUtils.SHARE_FACEBOOK);
                facebookConnect.setText(getString(R.string.AC001062));
                facebookConnect.setSelected(false);
            } else {
                String savedFacebookLogin = ARSocialNetworksUtils.getAccountName(ARApplication.getAppContext(), ARSocialNetworksUtils.SHARE_FACEBOOK);
                if (savedFacebookLogin != null) {
                    facebookConnect.setText(savedFacebookLogin);
                    facebookConnect.setSelected(true);
                } else {
                    MultiFragmentController mfc = getMFC();
                    if (mSocialNetworkService != null && mfc != null)
                        mSocialNetworkService.signInToFacebook(getActivity(), mfc);
                }
            }
        } else if (v == googleConnect) {
            // Deselecting Google only resets the button and keeps the saved account name, so the
            // next tap restores it without showing the picker.
            if (googleConnect.isSelected()) {
                googleConnect.setText(getString(R.string.AC001062));
                googleConnect.setSelected(false);
            } else {
                String savedGoogleLogin = ARSocialNetworksUtils.getAccountName(ARApplication.getAppContext(), ARSocialNetworksUtils.SHARE_YOUTUBE);
                if (savedGoogleLogin != null) {
                    googleConnect.setText(savedGoogleLogin);
                    googleConnect.setSelected(true);
                } else {
                    // Choose google account if any.
                    letUserChooseAccount();
                }
            }
        }
    }

    /**
     * register the account name in the local storage and display it
     */
    private void accountHasBeenSet(String accountName, int socialNetwork) {
        // Stores the name before updating the button. YouTube and Picasa both update the Google
        // button, Facebook updates Facebook, and any other value is only stored.
        ARSocialNetworksUtils.storeAccountName(getActivity(), accountName, socialNetwork);
        switch (socialNetwork) {
            case ARSocialNetworksUtils.SHARE_YOUTUBE:
            case ARSocialNetworksUtils.SHARE_PICASA:
                googleConnect.setText(accountName);
                googleConnect.setSelected(true);
                break;
            case ARSocialNetworksUtils.SHARE_FACEBOOK:
                facebookConnect.setText(accountName);
                facebookConnect.setSelected(true);
                break;
        }
    }


    /**
     * Help user choosing his gPlus account
     */
    private void letUserChooseAccount() {
        // The picker is limited to Google accounts, and its answer returns to onActivityResult
        // with REQUEST_CODE_PICK_ACCOUNT.
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    /**
     * The account name callback is the only listener callback with an effect. Sign-in success or
     * failure, a missing permission and upload events leave this page unchanged.
     */
    @Override
    public void facebookShareManagerIsSignedIn(ARFacebookShareManager facebookShareManager) {

    }

    @Override
    public void facebookShareManagerSignInFailed(ARFacebookShareManager facebookShareManager, String error) {

    }

    @Override
    public void facebookShareManagerAccountNameReceived(ARFacebookShareManager facebookShareManager, final String accountName) {
        // Stores the received name and selects the Facebook button through accountHasBeenSet.
        accountHasBeenSet(accountName, ARSocialNetworksUtils.SHARE_FACEBOOK);
    }

    @Override
    public void facebookShareManagerPermissionNotGranted(ARFacebookShareManager facebookShareManager) {

    }

    @Override
    public void facebookShareManagerUploadingStarted(ARFacebookShareManager facebookShareManager) {

    }

    @Override
    public void facebookShareManagerUploadingEnded(ARFacebookShareManager facebookShareManager) {

    }

    @Override
    public void facebookShareManagerUploadingFailed(ARFacebookShareManager facebookShareManager, String error) {

    }
}
