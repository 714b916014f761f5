/*
 * Shows the account-deletion page, where a red button opens a confirmation dialog. Confirming
 * dismisses that dialog and starts an asynchronous delete of the stored profile through the
 * academy manager, with this fragment as the listener, while another dialog stays shown. On
 * success, the saved sign-in parameters are cleared, the profile, pilot and avatar held by
 * getMFC() are set to null, the manager disconnects and the sign-in page opens. Any other result,
 * or an exception when starting the request, shows an error dialog.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthDeleteProfileListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class ProfileEditPage7Fragment extends ProfileEditPageFragment implements ARAcademyAuthDeleteProfileListener {
    //########################
    //# Static fields
    //########################

    private static final String TAG = ProfileEditPage7Fragment.class.getSimpleName();


    //########################
    //# Public methods
    //########################

    public ProfileEditPage7Fragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.aracademy_profileedit_page7, container, false);

        ARButton btn = (ARButton)v.findViewById(R.id.aracademy_profileedit_page7_delete_account);
        btn.setARTheme(ApplicationTheme.getRedButtonTheme());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion starts only from the last listener, which dismisses the dialog field
                // before deleteProfile opens its own dialog.
                showDialog(R.string.AC001054, R.string.AC001053, false, getHideDialogListener(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        deleteProfile();
                    }
                });
            }
        });

        super.setTitle(getString(R.string.AC001054));
        super.setSaveButtonDisplayed(false);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any dialog still open when the fragment is destroyed, including one left up while
        // a deletion was pending.
        hideDialog();
    }



    private void deleteProfile() {
        // With no profile or no manager, the method returns without showing a dialog or sending a
        // request.
        if (profile != null) {
            ARAcademyManager manager = getAcademyManager();

            if (manager != null) {
                showDialog(R.string.UT000002, null, true, null, null);
                try {
                    manager.asyncAuthDeleteProfile(profile, this);
                } catch (ARAcademyException e) {
                    e.printStackTrace();
                    // If the request cannot be started, the error dialog is shown from here
                    // instead of from onAuthDeleteProfileResponse.
                    displayError();
                }
            }
        }
    }

    @Override
    public void onAuthDeleteProfileResponse(ARACADEMY_ERROR_ENUM error) {
        // Only ARACADEMY_OK counts as success, and every other value takes the error branch.
        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {

            SignInFragment.clearSavedParams();

            // Both Runnables are posted in order, so the profile, pilot and avatar are cleared
            // before the page switches to SignInFragment.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getMFC() != null) {
                        getMFC().setARAcademyProfile(null);
                        getMFC().setARAcademyPilot(null);
                        getMFC().setARAcademyProfileAvatar(null);
                    }
                }
            });

            ARAcademyManager manager = getAcademyManager();

            if (manager != null) {
                // disconnect runs on the thread that delivered the response, not inside a posted
                // Runnable.
                manager.disconnect();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideDialog();
                    getMFC().showAcademyFrag(SignInFragment.class, true, null);
                }

            });
        }
        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayError();
                }
            });
        }
    }

    private void displayError() {
        showDialog(R.string.UT001010, R.string.AC000002, false, null, getHideDialogListener());
    }
}
