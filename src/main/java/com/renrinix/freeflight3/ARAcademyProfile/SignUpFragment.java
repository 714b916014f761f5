/*
 * Runs the sign-up form for a new academy account, then signs the new user in. The register button
 * runs createProfile, which checks the form fields in a fixed order and, if they all pass, sends
 * an async profile-creation request. When that request succeeds,
 * onAnonymousCreationProfileResponse starts an async connection with the same username and
 * password, and onConnectionResponse stores the session and opens the profile pager. The two
 * request-id fields are the only shared state: each holds a pending request between its start and
 * its callback, and onStop cancels whatever is still pending.
 */
package com.renrinix.freeflight3.ARAcademyProfile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAnonymousCreationProfileListener;
import com.renrinix.arsdk.aracademy.ARAcademyAnonymousProfile;
import com.renrinix.arsdk.aracademy.ARAcademyConnectionListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class SignUpFragment extends ARAcademyFragment implements
        ARAcademyAnonymousCreationProfileListener,
        ARAcademyConnectionListener
{
    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = SignUpFragment.class.getSimpleName();

    // UI
    private EditText mUsername = null;
    /**
     * Form fields are bound in onCreateView and read again in the callbacks, so the values typed
     * at submit time are reused for the follow-up connection.
     */
    private EditText mPassword = null;
    private EditText mConfirmPassword = null;
    private EditText mEmail = null;
    /**
     * Must be checked before createProfile will send anything.
     */
    private ARCheckBox mAgreeTOS = null;
    /**
     * Its checked state becomes the profile's setEmailAcademy flag.
     */
    private ARCheckBox mAgreeInfos = null;

    // Requests
    private int mCreateProfileRequestId = -1;
    /**
     * Both ids use -1 for "no request pending". They are set when a request starts and reset in
     * its callback, so onStop only cancels requests that have not answered yet.
     */
    private int mConnectRequestId = -1;

    @Override
    protected ARTheme getActionBarTheme()
    {
        return new ARTheme();
    }

    /**
     * Left empty: on this screen a connection starts only from onAnonymousCreationProfileResponse,
     * after a profile has been created.
     */
    @Override
    protected void connectToServer()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View root = inflater.inflate(R.layout.aracademy_profile_signup, container, false);
        Resources res = getResources();
        ARFontUtils.applyFont(getActivity(), root);

        // Username
        mUsername = (EditText) root.findViewById(R.id.aracademy_profile_signup_username_edittext);

        // Password
        mPassword = (EditText) root.findViewById(R.id.aracademy_profile_signup_password_edittext);

        // Confirm password
        mConfirmPassword = (EditText) root.findViewById(R.id.aracademy_profile_signup_confirm_password_edittext);

        // Email
        mEmail = (EditText) root.findViewById(R.id.aracademy_profile_signup_email_edittext);

        // Agree TOS toggle
        mAgreeTOS = (ARCheckBox) root.findViewById(R.id.aracademy_profile_signup_agree_tos_button);
        mAgreeTOS.setCheckedImage(res.getDrawable(R.drawable.common_icn_round_switch_on));
        mAgreeTOS.setARTheme(ApplicationTheme.getFormScreenTheme());
        // The label follows the checked state: AC001017 when checked and AC001018 when not, as the
        // listener below shows.
        mAgreeTOS.setText(getResources().getString(R.string.AC001018).toUpperCase());
        mAgreeTOS.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener()
        {
            @Override
            public void onCheckedChanged(View v, boolean isChecked)
            {
                mAgreeTOS.setText(getString(isChecked ? R.string.AC001017 : R.string.AC001018).toUpperCase());
            }
        });

        // Agree Infos toggle
        mAgreeInfos = (ARCheckBox) root.findViewById(R.id.aracademy_profile_signup_agree_infos_button);
        mAgreeInfos.setCheckedImage(res.getDrawable(R.drawable.common_icn_round_switch_on));
        mAgreeInfos.setARTheme(ApplicationTheme.getFormScreenTheme());
        mAgreeInfos.setText(getResources().getString(R.string.AC001017).toUpperCase());
        mAgreeInfos.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener()
        {
            @Override
            public void onCheckedChanged(View v, boolean isChecked)
            {
                mAgreeInfos.setText(getString(isChecked ? R.string.AC001017 : R.string.AC001018).toUpperCase());
            }
        });
        // Called after the listener is attached, so the box starts checked and its label already
        // matches the checked text set above.
        mAgreeInfos.setChecked(true);

        // Register button
        ARButton mRegister = (ARButton) root.findViewById(R.id.aracademy_profile_signup_register_button);
        mRegister.setARTheme(ApplicationTheme.getActivationScreenTheme());
        mRegister.setText(getResources().getString(R.string.AC001048).toUpperCase());
        mRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "click on Register");
                createProfile();
            }
        });

        // Shows the action bar and sets the screen title when an activity with an action bar is
        // present.
        updateActionBar();

        return root;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        // Closes any waiting or error dialog before the fragment goes away.
        hideDialog();
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        ARAcademyManager academyManager = getAcademyManager();

        if (academyManager != null)
        {
            // Cancelled requests still reach their callbacks with
            // ARACADEMY_ERROR_REQUEST_CANCELED, which both callbacks skip without showing a
            // dialog.
            if (mCreateProfileRequestId != -1)
            {
                academyManager.cancelRequest(mCreateProfileRequestId);
            }

            if (mConnectRequestId != -1)
            {
                academyManager.cancelRequest(mConnectRequestId);
            }
        }

        super.onStop();
    }


    /* -------------------------------------------------------------------------------------------
     *	PRIVATE METHODS
     * ------------------------------------------------------------------------------------------*/

    private void updateActionBar()
    {
        // getActivity() can be null while the fragment is detached, and the activity may have no
        // action bar, so both are checked first.
        if ((getActivity() != null) && (getActivity().getActionBar() != null))
        {
            getActivity().getActionBar().show();
            getActivity().setTitle(getResources().getString(R.string.AC003007).trim());
        }
    }

    /**
     * Checks the form and starts profile creation. If there is no academy manager, it does nothing
     * and shows no dialog.
     */
    private void createProfile()
    {
        ARAcademyManager academyManager = getAcademyManager();

        if (academyManager != null)
        {
            // The checks are exclusive and only the first failure is reported. For example, with
            // TOS unchecked and mismatched passwords, only AC001003 is shown.
            int errorMessageResId = -1;

            if (!mAgreeTOS.isChecked())
            {
                errorMessageResId = R.string.AC001003;
            }
            else if (mPassword.getText().toString().isEmpty() ||
                     mUsername.getText().toString().isEmpty())
            {
                errorMessageResId = R.string.AC001069;
            }
            else if (!mPassword.getText().toString().equals(mConfirmPassword.getText().toString()))
            {
                errorMessageResId = R.string.AC001057;
            }
            else if (!checkEmailFormat(mEmail.getText().toString().trim()))
            {
                errorMessageResId = R.string.AC001056;
            }
            else if (!checkLogin(mUsername.getText().toString()))
            {
                errorMessageResId = R.string.AC001064;
            }

            if(errorMessageResId != -1)
            {
                showDialog(R.string.AC003012, errorMessageResId, false, null, getHideDialogListener());
            }
            else
            {
                try
                {
                    // Waiting dialog kept up until the creation callback calls hideDialog.
                    showDialog(R.string.AC001006, null, true, getHideDialogListener(), null);

                    ARAcademyAnonymousProfile newModel = new ARAcademyAnonymousProfile();
                    newModel.setEmail(mEmail.getText().toString().trim());
                    newModel.setPassword(mPassword.getText().toString());
                    newModel.setEmailAcademy(mAgreeInfos.isChecked());
                    newModel.setUsername(mUsername.getText().toString());

                    // The id is stored so that onStop can cancel the request while it is still
                    // running.
                    mCreateProfileRequestId = academyManager.asyncAnonymousCreationProfile(newModel, this);
                }
                catch (ARAcademyException e1)
                {
                    e1.printStackTrace();
                    // Request-level failures thrown while sending are shown through the same error
                    // dialog as the other failures.
                    displayErrorOnException(e1);
                }
            }
        }
    }

    private boolean checkEmailFormat(String email)
    {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean checkLogin(String login)
    {
        // Accepts only ASCII letters, dots, question marks and spaces. For example, "john.doe"
        // passes but "john_doe1" fails on the underscore and the digit.
        return login.matches("[a-zA-Z.? ]*");
    }


    /* -------------------------------------------------------------------------------------------
     *	ARAcademyAnonymousCreationProfileListener METHODS
     * ------------------------------------------------------------------------------------------*/

    @Override
    public void onAnonymousCreationProfileResponse(ARACADEMY_ERROR_ENUM error, final ARAcademyAnonymousProfile model)
    {
        // Cleared first so that onStop no longer tries to cancel a request that has already
        // answered.
        mCreateProfileRequestId = -1;
        hideDialog();

        // Dialogs and fragment access need the fragment to still be attached, because the response
        // can arrive after it has left its activity.
        if (isAdded())
        {
            if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
            {
                try
                {
                    showDialog(R.string.AC001001, null, true, getHideDialogListener(), null);
                    // Signs in with the credentials just registered, read again from the form
                    // fields.
                    mConnectRequestId = getAcademyManager().asyncConnect(mUsername.getText().toString(), mPassword.getText().toString(), this);
                }
                catch (ARAcademyException e)
                {
                    e.printStackTrace();
                    displayErrorOnException(e);
                }
            }
            else if(error != ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CANCELED)
            {
                // Server-side field errors from the returned model are turned into one message.
                // When the model is null, only the error code and the AC001058 fallback text are
                // used.
                String errorMsg  = SignInFragment.generatePreConditionErrorMsg(error, model == null ? null : model.getErrors(), getString(R.string.AC001058));
                showDialog(R.string.UT001010, errorMsg, false, null, getHideDialogListener());
            }
        }
    }

    /* -------------------------------------------------------------------------------------------
     *	ARAcademyConnectionListener METHODS
     * ------------------------------------------------------------------------------------------*/

    @Override
    public void onConnectionResponse(ARACADEMY_ERROR_ENUM error)
    {
        mConnectRequestId = -1;
        Log.d(TAG, "onConnectionResponse " + error);

        hideDialog();

        if (isAdded())
        {
            if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
            {
                SharedPreferences sharedPref;
                SharedPreferences.Editor editor;
                // On success the credentials and a logged-in flag go to the private preferences
                // file shared with the sign-in screen, with the remember value set to 0.
                sharedPref = getActivity().getSharedPreferences("ARACADEMY_SIGNIN_SHARED_PREFS", Context.MODE_PRIVATE);
                editor = sharedPref.edit();

                editor.putString("ARACADEMY_SIGNIN_SHARED_PREFS_USERNAME_KEY", mUsername.getText().toString());
                editor.putString("ARACADEMY_SIGNIN_SHARED_PREFS_PASSWORD_KEY", mPassword.getText().toString());
                editor.putInt("ARACADEMY_SIGNIN_SHARED_PREFS_REMEMBER_KEY", 0);
                editor.putBoolean("ARACADEMY_SIGNIN_SHARED_PREFS_LOGIN_STATUS_KEY", true);

                // apply() writes to disk asynchronously, so the broadcast below does not wait for
                // the write.
                editor.apply();

                // Tells local listeners in the app that the academy login state has changed.
                LocalBroadcastManager.getInstance(ARApplication.getAppContext()).sendBroadcast(new Intent("ARACADEMY_CONNEXION_CHANGED"));

                ARAcademyMultiFragmentController mfc = getMFC();
                ARAcademyManager manager = getAcademyManager();

                if ((manager != null) && (mfc != null))
                {
                    mfc.registerSkyController(manager);
                }

                // Switching fragments is posted to the UI thread because the callback thread is
                // not guaranteed.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getMFC().showAcademyFrag(ProfilePagerFragment.class, true, null);
                    }
                });
            }
            else if(error != ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CANCELED)
            {
                // Only an authentication failure gets its own message. Every other non-cancel
                // error shares AC006007.
                int errorMessageResId = error == ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_AUTHENTICATION ? R.string.AC001002 : R.string.AC006007;

                showDialog(R.string.UT001010, errorMessageResId, false, null, getHideDialogListener());
            }
        }
    }

    /* -------------------------------------------------------------------------------------------
     *	ARAcademyMultiFragmentController METHODS
     * ------------------------------------------------------------------------------------------*/

    @Override
    public boolean onBackPressed()
    {
        boolean retVal = false;

        // A hidden fragment leaves the back press unhandled, so another screen can handle it.
        if (!isHidden())
        {
            getMFC().showAcademyFrag(SignInFragment.class, true, null);

            retVal = true;
        }

        return retVal;
    }

    /* -------------------------------------------------------------------------------------------
    *	ERROR METHODS
    * ------------------------------------------------------------------------------------------*/

    private void displayErrorOnException(ARAcademyException e)
    {
        (e).printStackTrace();
        // Connection failures get AC000001, and every other error code falls back to AC006007.
        int errorMessageResId = (ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CONNECTION == e.getError()) ?
                R.string.AC000001 : R.string.AC006007;

        showDialog(R.string.AC003012, errorMessageResId, false, null, getHideDialogListener());
    }
}
