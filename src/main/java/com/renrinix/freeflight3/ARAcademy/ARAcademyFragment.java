/*
 * Base class for academy screens. It binds to the academy manager service while the fragment is
 * started and connects that manager to the server with the saved login. Connection results and
 * errors are turned into dialogs or screen changes on the controller. The path runs onStart, then
 * the service connection, then setAcademyManager, then either connectToServer and the connection
 * listener or an immediate OK. Both routes end in onConnectionResponse, which subclasses may
 * override. All dialog helpers share one dialog field, so showing a new dialog replaces the old
 * one.
 */
package com.renrinix.freeflight3.ARAcademy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyConnectionListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

public class ARAcademyFragment extends ARFragment {

    private static final String TAG = ARAcademyFragment.class.getSimpleName();
    // ARSDK academy manager
    private ARAcademyManager mAcademyManager = null;
    /**
     * Cached user name, fetched lazily by getUserName; it stays null until a manager is present
     * and the fetch succeeds.
     */
    private String userName;

    /**
     * Service callbacks set the manager on connect and clear it to null on disconnect.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            setAcademyManager(null);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            ARAcademyManager.LocalBinder binder = (ARAcademyManager.LocalBinder) service;
            ARAcademyManager manager = binder.getService();
            setAcademyManager(manager);
        }
    };

    /**
     * Registers the sky controller only on an OK result with both a manager and a controller
     * present; the response is forwarded to onConnectionResponse in every case.
     */
    private final ARAcademyConnectionListener academyConnectionListener= new ARAcademyConnectionListener() {
        @Override
        public void onConnectionResponse(ARACADEMY_ERROR_ENUM error) {
            Log.d(TAG, "academy manager connection response : [" + error + "]");
            final ARAcademyMultiFragmentController mfc = getMFC();
            if ((error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) && (mAcademyManager != null) && (mfc != null)) {
                mfc.registerSkyController(mAcademyManager);
            }

            ARAcademyFragment.this.onConnectionResponse(error);
        }
    };

    /**
     * The single dialog shared by the show and hide helpers and by the button listeners.
     */
    protected ARAlertDialog dialog;

    @Override
    public void onResume() {
        // The base theme is null, so the action bar is left untouched unless a subclass overrides
        // getActionBarTheme.
        final ARTheme theme = getActionBarTheme();
        if (theme != null) {
            getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(theme.getColorSetNormal().getBackgroundColor()));
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        // Starting the service before binding keeps it running after onStop unbinds;
        // BIND_AUTO_CREATE creates it if it is not already running.
        Intent i = new Intent(ARApplication.getAppContext(), ARAcademyManager.class);
        ARApplication.getAppContext().startService(i);
        boolean bound = ARApplication.getAppContext().bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bound = " + bound);
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // Pairs with the bind in onStart.
        ARApplication.getAppContext().unbindService(mServiceConnection);
        super.onStop();
    }
    @Override
    public void onDestroy() {
        hideDialog();
        super.onDestroy();
    }

    /**
     * Dismissal is posted to the UI thread and is skipped entirely when the fragment has no
     * activity.
     */
    protected void hideDialog() {
        if(getActivity()!= null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    protected View.OnClickListener getHideDialogListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null)
                    dialog.dismiss();
            }
        };
    }

    /**
     * A null listener leaves its button out, so passing two nulls gives a dialog without buttons;
     * progress toggles the spinner. The work is posted to the UI thread.
     */
    protected void showDialog(final String title, final String message,
                              final boolean progress,
                              final View.OnClickListener cancelListener,
                              final View.OnClickListener okListener) {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is read again because the fragment may have detached between
                    // posting and running.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Dismisses the current dialog so only one is shown at a time.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    ARAlertDialog.Builder builder = new ARAlertDialog.Builder(activity);

                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setDisplaySpinner(progress);

                    if (cancelListener != null) {
                        ARButton cancelBtn = ARAlertDialog.Builder.createNegativeButton(activity, activity.getString(R.string.UT000001));
                        cancelBtn.setOnClickListener(cancelListener);
                        builder.setNegativeButton(cancelBtn);
                    }

                    if (okListener != null) {
                        ARButton okBtn = ARAlertDialog.Builder.createPositiveButton(activity,  activity.getString(R.string.UT000000));
                        okBtn.setOnClickListener(okListener);
                        builder.setPositiveButton(okBtn);
                    }

                    dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Resolves both strings from application resources, then delegates to the String version.
     */
    protected void showDialog(@StringRes int titleResId, @StringRes int messageResId,
                              final boolean progress,
                              final View.OnClickListener cancelListener,
                              final View.OnClickListener okListener) {
        final Resources res = ARApplication.getAppContext().getResources();
        showDialog(res.getString(titleResId),
                res.getString(messageResId),
                progress, cancelListener, okListener);
    }

    protected void showDialog(@StringRes int titleResId, String message,
                              final boolean progress,
                              final View.OnClickListener cancelListener,
                              final View.OnClickListener okListener) {
        final Resources res = ARApplication.getAppContext().getResources();
        showDialog(res.getString(titleResId),
                message,
                progress, cancelListener, okListener);
    }

    protected void showDialog(String title, @StringRes int messageResId,
                              final boolean progress,
                              final View.OnClickListener cancelListener,
                              final View.OnClickListener okListener) {
        final Resources res = ARApplication.getAppContext().getResources();
        showDialog(title,
                res.getString(messageResId),
                progress, cancelListener, okListener);
    }

    /**
     * The OK button dismisses the dialog, then goes back, except when the controller is showing
     * the welcome screen or a subclass of it. If the shown class is unknown, it still goes back.
     */
    private void showAcademyPageErrorDialog(){
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null)
                    dialog.dismiss();
                final ARAcademyMultiFragmentController mfc = getMFC();
                if (mfc != null) {
                    if (mfc.getAcademyFragClassInShowing() != null) {
                        if (!ARWelcomeAdacemyFragment.class.isAssignableFrom(mfc.getAcademyFragClassInShowing()))
                            mfc.onBackPressed();
                    } else {
                        mfc.onBackPressed();
                    }
                }
            }
        };

        showDialog(R.string.UT001010, R.string.AC000002, false, null, listener);
    }

    /**
     * Posts to the UI thread and drops the error if the fragment is no longer added by the time
     * the task runs.
     */
    protected void handleAcademyError(@NonNull final ARACADEMY_ERROR_ENUM error) {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        handleAcademyErrorDirect(error);
                    }
                }
            });
        }
    }

    private void handleAcademyErrorDirect(@NonNull final ARACADEMY_ERROR_ENUM error) {
        Log.e(TAG, "handleAcademyErrorDirect : " + error);
        // An OK result closes the no-internet dialog. Authentication errors log the user out and
        // open sign-in. A connection error shows the no-internet dialog. A cancel is ignored.
        // Every other error gets the generic page-error dialog.
        switch (error) {
            case ARACADEMY_OK:
                if (getMFC() != null)
                    getMFC().closeNoInternetDialog();
                break;
            case ARACADEMY_ERROR_REQUEST_AUTHENTICATION:
            case ARACADEMY_ERROR_MANAGER_AUTHENTICATION:
                // Login status is cleared before the broadcast, so receivers already see the
                // logged-out state.
                SignInFragment.setLoginStatus(false);
                LocalBroadcastManager.getInstance(ARApplication.getAppContext()).sendBroadcast(new Intent("ARACADEMY_CONNEXION_CHANGED"));
                // switch to login screen
                if (getMFC() != null)
                    getMFC().showAcademyFrag(SignInFragment.class, true, null);
                break;
            // In the case of "error connection", we display the specific dialog
            case ARACADEMY_ERROR_REQUEST_CONNECTION:
                if (getMFC() != null)
                    getMFC().showNoInternetDialog();
                break;
            case ARACADEMY_ERROR_REQUEST_CANCELED:
                break;
            default:
                showAcademyPageErrorDialog();
                break;
        }
    }

    /**
     * Returns the controller only when the host is a MainARActivity whose center fragment is an
     * academy controller; otherwise it returns null, so callers must check.
     */
    public ARAcademyMultiFragmentController getMFC(){
        Activity activity = getActivity();
        if (activity instanceof MainARActivity) {
            ARFragment centerFragment = ((MainARActivity) activity).getCenterFragment();
            if (centerFragment instanceof ARAcademyMultiFragmentController) {
                return (ARAcademyMultiFragmentController) centerFragment;
            }
        }
        return null;
    }

    /**
     * Stores the manager under the lock, runs the subclass hook, then either starts a connection
     * or reports OK at once if the manager is already connected. An exception from these calls is
     * only printed, so no response follows.
     */
    private void setAcademyManager(ARAcademyManager mAcademyManager) {
        Log.d(TAG, "ARAcademyManager hashCode : " + mAcademyManager);
        synchronized (this) {
            this.mAcademyManager = mAcademyManager;
        }

        onAcademyManagerUpdate();

        if (mAcademyManager != null) {
            try {
                if (!mAcademyManager.isConnected()) {
                    connectToServer();
                } else {
                    // Manager is already connected
                    onConnectionResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK);
                }
            } catch (ARAcademyException e) {
                e.printStackTrace();
            }
        }
    }

    public ARAcademyManager getAcademyManager() {
        ARAcademyManager manager;
        synchronized (this) {
            manager = this.mAcademyManager;
        }

        return manager;
    }

    /**
     * Fetches the name only while the cache is null or empty; on an exception the error is logged
     * and the current value, possibly null, is returned.
     */
    protected String getUserName(){
        if (userName==null || userName.isEmpty()){
            if (mAcademyManager!=null) {
                try {
                    userName =  getAcademyManager().GetUserName();
                } catch (ARAcademyException e) {
                    Log.e(TAG, "getUserName - " + e.getError().toString());
                    e.printStackTrace();
                }
            }

        }

        return userName;
    }

    protected ARTheme getActionBarTheme(){
        return null;
    }

    /**
     * Needs a logged-in status and a saved user with a non-empty login at index 0 and a non-empty
     * password at index 1. Any gap is treated as a manager authentication error, which sends the
     * user to sign-in. Errors here are handled directly on the calling thread, not posted.
     */
    protected void connectToServer() {
        Log.d(TAG, "connectToServer");

        String datas[] = com.renrinix.freeflight3.ARAcademyProfile.SignInFragment.getSavedUser();

        if (com.renrinix.freeflight3.ARAcademyProfile.SignInFragment.getLoginStatus() && datas != null){
            Log.d(TAG, "need connect to academy server...");
            String login = datas[0];
            String password = datas[1];
            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                ARAcademyManager manager = getAcademyManager();
                if (manager != null) {
                    try {
                        // The result arrives later through academyConnectionListener; a
                        // synchronous failure is routed into the same error handling.
                        manager.asyncConnect(login, password, academyConnectionListener);
                    } catch (ARAcademyException e) {
                        handleAcademyErrorDirect(e.getError());
                    }
                }
            }else{
                handleAcademyErrorDirect(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER_AUTHENTICATION);
            }
        }else{
            handleAcademyErrorDirect(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER_AUTHENTICATION);
        }
    }

    /**
     * Subclasses overriding this decide whether the standard error handling still runs.
     */
    protected void onConnectionResponse(ARACADEMY_ERROR_ENUM error) {
        handleAcademyError(error);
        Log.d(TAG, getClass().getSimpleName() + " - academy connection response error : " + error);
    }

    /**
     * Hook run after each manager change, including the change to null, and before any connection
     * attempt.
     */
    protected void onAcademyManagerUpdate() {};

    /**
     * Returns false when there is no manager or when the manager reports anything other than OK.
     */
    protected boolean cancelAllRequests() {
        return mAcademyManager != null && mAcademyManager.cancelAllRequests() == ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
    }
}
