/*
 * Signs a user in to the academy service and keeps sign-in state in the private
 * "ARACADEMY_SIGNIN_SHARED_PREFS" preferences. The fragment builds a themed form and pre-fills it
 * from saved credentials when the remember segment is at index 0. A tap on sign-in hands the
 * username and password to the academy manager's asyncConnect with this fragment as listener; the
 * response callback saves or clears the credentials, sets the login-status flag, broadcasts a
 * connection change and opens the next fragment. A forgotten-password dialog checks an email and
 * posts a reset request, and the static error helpers turn the reply into a message. Other static
 * methods read or clear the saved credentials and login status through the application context, so
 * they need no fragment instance.
 */
package com.renrinix.freeflight3.ARAcademyProfile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyConnectionListener;
import com.renrinix.arsdk.aracademy.ARAcademyErrors;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyPostResetPasswordListener;
import com.renrinix.arsdk.aracademy.ARAcademyResetPassword;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademyMyDrones.ARAcademyAddDronePager;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

/**
 * The fragment is its own listener for the remember control, the connection response and the
 * reset-password response, so every async call below passes this.
 */
public class SignInFragment extends ARAcademyFragment implements ARSegmentedControl.OnSegmentItemCheckedChangeListener, ARAcademyConnectionListener, ARAcademyPostResetPasswordListener
{
    private static final String TAG = SignInFragment.class.getSimpleName();

    /**
     * Set in onCreateView; connect and onConnectionResponse read its text, so they must not run
     * before the view exists.
     */
    private EditText mLogin = null;
    private EditText mPassword = null;
    /**
     * Index 0 means keep the username and password after sign-in, and index 1 means forget them.
     */
    private ARSegmentedControl mRemember = null;
    /**
     * Opens the same preferences file that the static helpers open through the application
     * context, so both sides see the same keys.
     */
    private SharedPreferences mPreferences = null;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.aracademy_profile_signin, container, false);
        
        // Font and form theme go to the whole inflated tree first; the setARTheme calls below then
        // act on single widgets.
        ARFontUtils.applyFont(getActivity(), root);
        ARTheme.recursivelyApplyARTheme(root, ApplicationTheme.getFormScreenTheme());
        
        mLogin = (EditText) root.findViewById(R.id.aracademy_profile_signin_username_edittext);

        mPassword = (EditText) root.findViewById(R.id.aracademy_profile_signin_password_edittext);
        ARButton mForgotPassword = (ARButton) root.findViewById(R.id.aracademy_profile_signin_forgot_password_button);
        mForgotPassword.setText(getResources().getString(R.string.AC001015));

        mForgotPassword.setARTheme(ApplicationTheme.getFormScreenTransparentButtonTheme());

        mForgotPassword.setOnClickListener( new View.OnClickListener() { @Override public void onClick(View v) { showForgottenPasswordDialog(); } } );

        mRemember = (ARSegmentedControl) root.findViewById(R.id.aracademy_profile_signin_remember_segmentedcontrol);
        // The order of the labels fixes the indices, and the rest of the class reads index 0 as
        // remember and index 1 as forget.
        String[] rememberChoices = { getResources().getString(R.string.AC001017), getResources().getString(R.string.AC001018) };
        mRemember.setSegments(rememberChoices);
        mRemember.setSegmentItemCheckedChangeListener(this);

        mRemember.setARTheme(ApplicationTheme.getFormScreenSegmentedBarTheme());

        ARButton mSignInButton = (ARButton) root.findViewById(R.id.aracademy_profile_signin_signin_button);

        mSignInButton.setARTheme(ApplicationTheme.getActivationScreenTheme());

        mSignInButton.setText(getResources().getString(R.string.AC001013).toUpperCase(), false);
        mSignInButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { connect(); } } );

        ARButton mSignUpButton = (ARButton) root.findViewById(R.id.aracademy_profile_signin_signup_button);
        
        mSignUpButton.setARTheme(ApplicationTheme.getActivationScreenCancelButtonTheme());

        mSignUpButton.setText(getResources().getString(R.string.AC001014).toUpperCase(), false);
        // Sign-up pushes SignUpFragment through the multi-fragment controller instead of signing
        // in.
        mSignUpButton.setOnClickListener( new View.OnClickListener() { @Override public void onClick(View v) { getMFC().showAcademyFrag(SignUpFragment.class, true, null); } } );
        
        ARImageView mImageView = (ARImageView) root.findViewById(R.id.aracademy_profile_signin_imageview);
        
        mImageView.setARTheme(ApplicationTheme.getHomeCellTheme());

        mPreferences = getActivity().getSharedPreferences("ARACADEMY_SIGNIN_SHARED_PREFS", Context.MODE_PRIVATE);

        // With no stored choice the index defaults to 0, so a first run counts as remember, and
        // the missing username and password keys leave the fields blank.
        int rememberIdx = mPreferences.getInt("ARACADEMY_SIGNIN_SHARED_PREFS_REMEMBER_KEY", 0);
        mRemember.checkSegment(rememberIdx);

        // Fields are pre-filled only while remembering; choosing index 1 has already removed both
        // keys.
        if (rememberIdx == 0)
        {
            mLogin.setText(mPreferences.getString("ARACADEMY_SIGNIN_SHARED_PREFS_USERNAME_KEY", ""));
            mPassword.setText(mPreferences.getString("ARACADEMY_SIGNIN_SHARED_PREFS_PASSWORD_KEY", ""));
        }

        updateActionBar();

        return root;
    }

    /**
     * Hide and show do not recreate the view, so onCreateView does not run again; the action bar
     * title is set again each time the fragment becomes visible.
     */
    @Override public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            updateActionBar();
        }
    }


    private void updateActionBar()
    {
        // Skips the update when the fragment is detached or the activity has no action bar, which
        // would otherwise throw a NullPointerException.
        if((null != getActivity()) && (null != getActivity().getActionBar()))
        {
            getActivity().getActionBar().show();
            getActivity().setTitle(getResources().getString(R.string.AC001013).trim());
        }
    }
    /**
     * A no-op, so the fragment never contacts the server on its own; sign-in starts only from
     * connect() after a button tap.
     */
    @Override protected void connectToServer() { return; }

    @Override protected  ARTheme getActionBarTheme()
    {
        return new ARTheme();
    }


    /**
     * The choice is saved at once. Switching to index 1 also deletes the stored username and
     * password without a sign-in. Switching back to 0 restores nothing; credentials are written
     * again only after the next successful sign-in.
     */
    @Override public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("ARACADEMY_SIGNIN_SHARED_PREFS_REMEMBER_KEY", checkedSegmentIndex);
        if (checkedSegmentIndex == 1)
        {
            editor.remove("ARACADEMY_SIGNIN_SHARED_PREFS_USERNAME_KEY");
            editor.remove("ARACADEMY_SIGNIN_SHARED_PREFS_PASSWORD_KEY");
        }
        editor.apply();
    }

    @Override public void onConnectionResponse(ARACADEMY_ERROR_ENUM error)
    {

        // The body runs only when the callback arrives on a thread other than the main one. Screen
        // changes are posted to the UI thread through showNextFragment.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            Log.d(TAG, "onConnectionResponse " + error);
            hideDialog();

            // Success path: it logs the "AcademyRegistered" event through AppEventsLogger, then
            // updates preferences and navigation.
            if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
            {
                // Log sign in event
                AppEventsLogger logger = AppEventsLogger.newLogger(ARApplication.getAppContext());
                logger.logEvent("AcademyRegistered");

                SharedPreferences.Editor editor = mPreferences.edit();
                // The segment is read when the response arrives, so a change made while the
                // request was pending is the one that counts.
                if (mRemember.getCheckedSegmentIndex() == 0)
                {
                    editor.putString("ARACADEMY_SIGNIN_SHARED_PREFS_USERNAME_KEY", mLogin.getText().toString());
                    editor.putString("ARACADEMY_SIGNIN_SHARED_PREFS_PASSWORD_KEY", mPassword.getText().toString());
                }
                else
                {
                    editor.remove("ARACADEMY_SIGNIN_SHARED_PREFS_USERNAME_KEY");
                    editor.remove("ARACADEMY_SIGNIN_SHARED_PREFS_PASSWORD_KEY");
                }

                // The remember index and the login flag go into the same editor as the
                // credentials, so a single apply writes all of them together.
                editor.putInt("ARACADEMY_SIGNIN_SHARED_PREFS_REMEMBER_KEY", mRemember.getCheckedSegmentIndex());
                editor.putBoolean("ARACADEMY_SIGNIN_SHARED_PREFS_LOGIN_STATUS_KEY", true);

                editor.apply();
                ARAcademyMultiFragmentController mfc = getMFC();
                ARAcademyManager manager = getAcademyManager();
                // The skycontroller is registered only when both the controller and the manager
                // are present; otherwise that step is skipped and navigation still goes on.
                if (manager != null && mfc != null)
                {
                    mfc.registerSkyController(manager);
                }
                // Tells local receivers of "ARACADEMY_CONNEXION_CHANGED" that the academy
                // connection state has changed.
                LocalBroadcastManager.getInstance( ARApplication.getAppContext()).sendBroadcast( new Intent( "ARACADEMY_CONNEXION_CHANGED" ) );
                SharedPreferences presPrefs = ARApplication.getAppContext().getSharedPreferences("activation", Context.MODE_PRIVATE);
                // The "ACADEMY_MY_DRONES_NEED_REGISTER" flag is used once: when it is set, it is
                // cleared and the add-drone pager opens. Otherwise the profile pager opens.
                if (presPrefs.getBoolean("ACADEMY_MY_DRONES_NEED_REGISTER", false))
                {
                    presPrefs.edit().putBoolean("ACADEMY_MY_DRONES_NEED_REGISTER", false).apply();
                    showNextFragment(ARAcademyAddDronePager.class);
                }
                else
                {
                    showNextFragment(ProfilePagerFragment.class);
                }
            }
            else
            {
                // Any failure shows the UT001010 title. An authentication error gets AC001002, and
                // every other error code gets AC006007.
                showDialog(R.string.UT001010,
                        (error == ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_AUTHENTICATION)
                                ? R.string.AC001002
                                : R.string.AC006007,
                        false, null, getHideDialogListener());
            }
        }
    }

    /**
     * Try to connect with the given username and password
     */
    private void connect()
    {
        Log.d(TAG, "connect");

        // Both fields must hold text. If either is empty, only the AC001069 dialog is shown. If
        // the manager is null, nothing happens and no dialog appears.
        if((mLogin.getText().length() > 0) && (mPassword.getText().length() > 0))
        {
            ARAcademyManager academyManager = getAcademyManager();
            if (academyManager != null)
            {
                 // The cancelable progress dialog opens before the request, so the hideDialog in
                 // onConnectionResponse closes it when the reply comes.
                 showDialog(R.string.AC001001 , null, true, getHideDialogListener(), null);

                 try
                 {
	                 academyManager.asyncConnect(mLogin.getText().toString(), mPassword.getText().toString(), this);
                 }
                 catch (ARAcademyException e)
                 {
      	            e.printStackTrace();

      	            int errorMessageResId = R.string.AC000002;
      	            // A synchronous failure from asyncConnect shows AC000001 for a connection
      	            // error and AC000002 for anything else.
      	            if (e.getError() == ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CONNECTION) {
      	            	errorMessageResId = R.string.AC000001;
      	            }

      	            showDialog(R.string.UT001010, errorMessageResId, false, null, getHideDialogListener());
                }

            }
        }
        else
        {
            showDialog(R.string.UT001010, R.string.AC001069, false, null, getHideDialogListener());
        }
    }

    /**
     * Closes the dialog on the calling thread, then posts the fragment switch to the UI thread.
     * The controller is checked again inside the Runnable because the fragment may have detached
     * in the meantime.
     */
    private <A extends ARAcademyFragment> void showNextFragment(final Class<A> nextAcademyFrag)
    {
        Log.d(TAG, "show " + nextAcademyFrag.getSimpleName());
        hideDialog();

        if (getActivity() != null)
        {
            getActivity().runOnUiThread( new Runnable() { @Override public void run()
            {
                if(getMFC() != null)
                {
                    getMFC().showAcademyFrag(nextAcademyFrag, true, null);
                }
            } } );
        }
    }



    /**
     * Closes any open dialog so that it does not outlive the fragment.
     */
    @Override public void onDestroy()
    {
        super.onDestroy();
        hideDialog();
    }

    /**
     * @param email to check if valid and to reset password
     */
    private void checkEmailforForgottenPassword( String email )
    {
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
        {
            showIncorrectEmailDialog();
        }
        else
        {
            hideDialog();
            try
            {
                ARAcademyManager arAcademyManager = getAcademyManager();
                ARAcademyResetPassword arAcademyResetPassword = new ARAcademyResetPassword();
                arAcademyResetPassword.setEmail(email.trim());
                // The reply comes back to onPostResetPasswordResponse. The progress dialog is
                // shown only after the request has been posted without throwing.
                arAcademyManager.asyncPostResetPassword(arAcademyResetPassword, SignInFragment.this);
                showDialog(R.string.UT000002 , null, true, getHideDialogListener(), null);
            }
            catch (ARAcademyException e)
            {
                e.printStackTrace();
                displayErrorOnException(e);
            }
        }
    }

    /**
     * Parse error and display the correct error msg to user
     * @param arAcademyException
     */
    private void displayErrorOnException(ARAcademyException arAcademyException)
    {
        // Connection errors map to AC000001 and everything else to AC006007. This matches the
        // fallback in onConnectionResponse, not the AC000002 used in connect.
        arAcademyException.printStackTrace();

        int errorMessageResId = R.string.AC006007;
        if (arAcademyException.getError() == ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CONNECTION)
        {
            errorMessageResId = R.string.AC000001;
        }
        showDialog(R.string.UT001010, errorMessageResId, false, null, getHideDialogListener());
    }

    /**
     * Show incorrect email dialog message
     */
    private void showIncorrectEmailDialog()
    {
        showDialog(R.string.UT001010, R.string.AC001056, false, null, getHideDialogListener());
    }

    /**
     * Both the keyboard Done action and the OK button lead to checkEmailforForgottenPassword. The
     * click handlers read the dialog field, which is assigned by create() before show(), so it is
     * set by the time any button can be pressed.
     */
    private void showForgottenPasswordDialog()
    {
        Log.v(TAG, "showForgottenPasswordDialog");
        hideDialog();

        final ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.AC001051));
        builder.setCancelable(true);

        // The input and buttons are built with the application context rather than the activity.
        final AREditText edittext = new AREditText(getActivity().getApplicationContext());
        edittext.setSingleLine();
        edittext.setHint(getString(R.string.AC001074));
        edittext.setTextColor(getResources().getColor(R.color.black));
        edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);

        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                // Only IME_ACTION_DONE starts the check. Returning false leaves the editor's
                // default handling of the action in place.
                switch (actionId)
                {
                    case EditorInfo.IME_ACTION_DONE:
                        checkEmailforForgottenPassword(v.getText().toString());
                }
                return false;
            }
        });

        edittext.setText("");
        builder.setView(edittext);
        final ARButton okButton = new ARButton(getActivity().getApplicationContext());
        okButton.setText(getString(R.string.AC001052));
        builder.setPositiveButton(okButton, new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Reads the email from the first AREditText found in the dialog, not from the
                // captured edittext variable.
                checkEmailforForgottenPassword(((AREditText) dialog.getFirstElement(AREditText.class)).getText().toString());
            }
        });

        final ARButton cancelButton = new ARButton(getActivity().getApplicationContext());
        cancelButton.setText(getString(R.string.UT000001));

        builder.setNegativeButton(cancelButton, new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPostResetPasswordResponse(ARACADEMY_ERROR_ENUM errorreason,
            ARAcademyResetPassword resetPassword)
    {
        // On failure the text comes from generatePreConditionErrorMsg with AC001056 as the
        // fallback. The getActivity guard matters because getString needs an attached fragment. On
        // success only the progress dialog is closed.
        if (errorreason != ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
        {
            Log.w(TAG, "can't reset password " + errorreason);
            if (getActivity() != null)
            {
                String errorMsg = generatePreConditionErrorMsg(errorreason, (resetPassword == null) ? null : resetPassword.getErrors(), getString(R.string.AC001056));
                showDialog(R.string.UT001010, errorMsg, false, null, getHideDialogListener());
            }
        }
        else
        {
            hideDialog();
        }
    }

    /**
     * Returns {login, password} only when the remember index is 0 or unset and both keys are
     * stored; otherwise it returns null. The null defaults here, unlike the "" defaults in
     * onCreateView, make a missing key detectable.
     */
    public static String[] getSavedUser() {
        String[] datas = null;

        SharedPreferences mPreferences = ARApplication.getAppContext().getSharedPreferences("ARACADEMY_SIGNIN_SHARED_PREFS", Context.MODE_PRIVATE);
        int rememberIdx = mPreferences.getInt("ARACADEMY_SIGNIN_SHARED_PREFS_REMEMBER_KEY", 0);

        if (rememberIdx == 0)
        {
            final String login = mPreferences
                    .getString("ARACADEMY_SIGNIN_SHARED_PREFS_USERNAME_KEY", null);

            final String password = mPreferences
                    .getString("ARACADEMY_SIGNIN_SHARED_PREFS_PASSWORD_KEY", null);

            if(login != null && password != null)
            {
                datas = new String[]{
                        login,
                        password
                };
            }
        }

        return datas;
    }

    /**
     * Writes the same login-status flag that a successful sign-in sets to true, so other code can
     * mark the user signed out.
     */
    public static void setLoginStatus(boolean isLogined) {
        SharedPreferences mPreferences = ARApplication.getAppContext().getSharedPreferences("ARACADEMY_SIGNIN_SHARED_PREFS", Context.MODE_PRIVATE);
        mPreferences.edit().putBoolean("ARACADEMY_SIGNIN_SHARED_PREFS_LOGIN_STATUS_KEY", isLogined).apply();
    }

    /**
     * Returns false for a null context and when the flag was never written.
     */
    public static boolean getLoginStatus(Context context) {
        if(context == null) {
            return false;
        }
        SharedPreferences mPreferences = context.getSharedPreferences("ARACADEMY_SIGNIN_SHARED_PREFS", Context.MODE_PRIVATE);
        return mPreferences.getBoolean("ARACADEMY_SIGNIN_SHARED_PREFS_LOGIN_STATUS_KEY", false);
    }

    public static boolean getLoginStatus() {
        return getLoginStatus(ARApplication.getAppContext());
    }

    /**
     * Clears every key, including the remember index, so later reads fall back to index 0 with no
     * credentials.
     */
    public static void clearSavedParams() {
        SharedPreferences mPreferences = ARApplication.getAppContext().getSharedPreferences("ARACADEMY_SIGNIN_SHARED_PREFS", Context.MODE_PRIVATE);
        mPreferences.edit().clear().apply();
    }

    /**
     * Generate error message
     *
     * @param errorEnum  the error ENUM sent by server
     * @param academyError the ARAcademyErrors contains error to display
     * @param defaultErrorMsg the default error msg to return if no error msg match
     *
     * @return the content for error description
     */
    public static String generatePreConditionErrorMsg(ARACADEMY_ERROR_ENUM errorEnum, ARAcademyErrors academyError, String defaultErrorMsg)
    {
        String errorMsg = null;
        if ( errorEnum == ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CONNECTION)
        {
            errorMsg = ARApplication.getAppContext().getResources().getString(R.string.AC000001);
        }
        else if ( academyError != null )
        {
            errorMsg = getAcademyErrorMsg(academyError);
        }

        if(errorMsg == null || errorMsg.isEmpty())
        {
            errorMsg = defaultErrorMsg;
        }

        return errorMsg;
    }

    /**
     * Return the ARAcademyErrors error message description
     * @param academyErrors
     * @return the academyErrors error message description content
     */
    private static String getAcademyErrorMsg(ARAcademyErrors academyErrors)
    {
        // Adds at most one line each for username, password and email, in that order, each ending
        // with "\n". If nothing matches it returns an empty string, which the caller treats as no
        // message.
        StringBuilder sb = new StringBuilder();

        if ( academyErrors != null )
        {
            Resources res = ARApplication.getAppContext().getResources();

            String userNameError = checkGeneralErrorMsg(academyErrors.getUsername());

            if (userNameError  != null)
            {
                // Uses a literal replace of "%s" with the field label, not String.format, so other
                // format specifiers in the resource stay as they are.
                sb.append( userNameError.replace("%s", res.getString( R.string.AC001008)  )).append("\n");
            }

            String passwordError = checkGeneralErrorMsg(academyErrors.getPassword());

            if (passwordError  != null)
            {
                sb.append( passwordError.replace("%s", res.getString( R.string.AC001009)  )).append("\n");
            }

            // Email codes are tried against the general list first. Only when none matches are the
            // email-only codes checked, so one email line is added at most.
            String emailError = checkGeneralErrorMsg(academyErrors.getEmail());
            if (emailError  != null)
            {
                sb.append( emailError.replace("%s", res.getString( R.string.AC001074)  )).append("\n");
            }
            else
            {
                emailError = checkEmailErrorMsg(academyErrors.getEmail());
                if( emailError  != null )
                {
                    sb.append( emailError  ).append("\n");
                }
            }

        }
        return sb.toString();
    }

    /**
     * Check if error Code is in general errors codes list (not for email error)
     * @param originMsg
     * @return the corresponding error msg if exist or null if not listed in general errors codes list
     */
    private static String checkGeneralErrorMsg(String originMsg)
    {
        // Matches by prefix, so any text starting with a listed code counts, and the first
        // matching branch wins. Codes 20001, 20002 and 22002 share AC001084. Null or unlisted text
        // returns null.
        String retVal = null;

        if( originMsg != null )
        {
            int errorResId = -1;
            if( originMsg.startsWith("10001") )
            {
                errorResId = R.string.AC001087;
            }
            else if( originMsg.startsWith("10002") )
            {
                errorResId = R.string.AC001086;
            }
            else if( originMsg.startsWith("10010") )
            {
                errorResId = R.string.AC001085;
            }
            else if( originMsg.startsWith("20001") || originMsg.startsWith("20002") || originMsg.startsWith("22002") )
            {
                errorResId = R.string.AC001084;
            }

            if (errorResId != -1)
            {
                retVal = ARApplication.getAppContext().getResources().getString(errorResId);
            }

        }
        return retVal;
    }

    /**
     * Check if error Code is in email errors codes list
     * @param originMsg
     * @return the corresponding error msg if exist or null if not listed in email errors codes list
     */
    private static String checkEmailErrorMsg(String originMsg)
    {
        // Only the prefixes 21001 and 21002 are recognised; anything else, or null, returns null.
        String retVal = null;

        if( originMsg != null )
        {
            int errorResId = -1;
            if( originMsg.startsWith("21001") )
            {
                errorResId = R.string.AC001088;
            }
            else if( originMsg.startsWith("21002") )
            {
                errorResId = R.string.AC001089;
            }

            if (errorResId != -1)
            {
                retVal = ARApplication.getAppContext().getResources().getString(errorResId);
            }
        }
        return retVal;
    }
}
