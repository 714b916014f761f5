/*
 * A form page that registers one drone in the academy account or renames it. onCreateView copies
 * serial, product id, style and opt-in from the fragment arguments into a new drone model, fills
 * the labels and image from the product, and wires the validate button to send an add or rename
 * request with this fragment as callback. The matching response method runs when the request
 * completes; on success it passes product id and nickname to the listener given through
 * setOnDroneSavedListener, on the UI thread. The "FLAG_RENAME_DRONE" argument decides which
 * request is sent and which error message appears.
 */
package com.renrinix.freeflight3.ARAcademyMyDrones;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthAddDroneListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthRenameDroneListener;
import com.renrinix.arsdk.aracademy.ARAcademyDrone;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyTheme;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DataCollectionUtils;

public class ARAcademyAddDrone extends ARAcademyFragment implements ARAcademyAuthAddDroneListener, ARAcademyAuthRenameDroneListener {

    private ARCheckBox acceptMailCheckbox;
    private AREditText droneNameEditText;

    private static final String TAG = ARAcademyAddDrone.class.getSimpleName();

    /**
     * Built in onCreateView from the arguments; nickname and opt-in are only filled in when
     * validate is pressed.
     */
    private ARAcademyDrone model;

    private boolean renameMode;

    /**
     * Set by the pager when it creates this page and called after a successful save.
     */
    private ARAcademyAddDronePager.OnDroneSavedListener onDroneSavedListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.drones_add_drone, container, false);

        ARFontUtils.applyFont(getActivity(), root);
        ARTheme.recursivelyApplyARTheme(root, ApplicationTheme.getFormScreenTheme());

        Resources r = getActivity().getResources();
        // A missing bundle, a missing key or false all mean add mode.
        renameMode = getArguments() != null
                && getArguments().containsKey("FLAG_RENAME_DRONE")
                && getArguments().getBoolean("FLAG_RENAME_DRONE");
        acceptMailCheckbox = (ARCheckBox) root.findViewById(R.id.acceptMailCheckbox);
        acceptMailCheckbox.setCheckedImage(r.getDrawable(R.drawable.common_icn_round_switch_on));
        // The checkbox text tracks its state: one string when checked, another when not.
        acceptMailCheckbox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener() {

            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                acceptMailCheckbox.setText(getString(isChecked ? R.string.AC001017 : R.string.AC001018));
            }
        });
	    // When the opt-in argument is true or absent, the box gets one simulated click to set its
	    // starting state.
	    if(getArguments().getBoolean("DRONE_OPTIN", true)) {
            acceptMailCheckbox.performClick();
        }

        droneNameEditText = (AREditText) root.findViewById(R.id.droneNameEditText);
        droneNameEditText.setARTheme(ApplicationTheme.getEditTextTheme());

        model = new ARAcademyDrone();
        this.model.setSerial(getArguments().getString("DRONE_SERIAL"));
        this.model.setProductId(getArguments().getInt("DRONE_PRODUCT_ID"));
        this.model.setProductStyle(getArguments().getInt("DRONE_STYLE"));
        // Records the phone's model from Build.MODEL, not the drone's.
        this.model.setDevice(Build.MODEL);

        // The product name feeds both the type label and the opt-in text, where String.replace
        // substitutes every "%s".
        String productName = ARProductUtils.getProductNameWithStyle(this.model.getProductId(), this.model.getProductStyle());
        ARLabel droneTypeLabel = (ARLabel)root.findViewById(R.id.droneTypeLabel);
        droneTypeLabel.setTextAndRefresh(productName);

        final int iconResource = ARProductUtils.getDroneDrawableResId(this.model.getProductId());
        final ARImageView droneImage = (ARImageView) root.findViewById(R.id.drone_image);
        droneImage.setBackgroundResource(iconResource);
        droneImage.setARTheme(ARAcademyTheme.getDroneImageTheme());

        ARLabel acceptMailLabel = (ARLabel)root.findViewById(R.id.acceptMailLabel);
        acceptMailLabel.setTextAndRefresh(getString(R.string.AC003003).replace("%s",productName));

        final ARButton validateButton = (ARButton) root.findViewById(R.id.validateButton);
        validateButton.setARTheme(ApplicationTheme.getActivationScreenTheme());
        validateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty name sends nothing and only logs; the text is not trimmed, so a name of
                // spaces still passes.
                if(model != null && !droneNameEditText.getText().toString().isEmpty()) {
                    // The progress dialog is shown before the request so it covers the wait; the
                    // response handlers replace or hide it.
                    showDialog(R.string.AC003011, null, true, getHideDialogListener(), null);
                    model.setNickname(droneNameEditText.getText().toString());
                    model.setOptin(acceptMailCheckbox.isChecked());

                    try {
                        // Rename identifies the drone by its serial and sends the whole model; add
                        // sends only the model.
                        if(renameMode) {
                            getAcademyManager().asyncAuthRenameDrone(model.getSerial(), model, ARAcademyAddDrone.this);
                        } else {
                            getAcademyManager().asyncAuthAddDrone(model, ARAcademyAddDrone.this);
                        }

                    } catch (ARAcademyException e) {
                        // The exception is only printed.
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG,"Can't add/rename drone");
                }
            }
        });

        return root;
    }

    /**
     * Clearing the name each time the page is shown again makes a reused page start empty.
     */
    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            if (droneNameEditText != null) {
                droneNameEditText.setText("");
            }
        }
    }

    /**
     * Used for add failures; rename failures show their own message pair.
     */
    private void displayError() {
        showDialog(R.string.UT001010, R.string.AC000002, false,
                null, getHideDialogListener());
    }

    @Override
    protected void onAcademyManagerUpdate() {}

    /**
     * The model parameter hides the field, so the success path reports the product id and nickname
     * of the model handed back by the response, not the local one.
     */
    @Override
    public void onAuthAddDroneResponse(ARACADEMY_ERROR_ENUM error, final ARAcademyDrone model) {
        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
        {
            displayError();
            Log.e(TAG, "Error when register drone : " + error);
        }
        else{
            // With no activity the success is ignored. The serial is recorded and the dialog
            // hidden on the callback's thread; only the listener call is posted to the UI thread.
            if (this.getActivity() != null)
            {
                DataCollectionUtils.onRegisterSerialInAcademy(model.getSerial());
                hideDialog();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDroneSavedListener.onDroneSaved(model.getProductId(), model.getNickname());
                    }
                });
            }
        }
    }

    @Override
    public void onAuthRenameDroneResponse(ARACADEMY_ERROR_ENUM error) {
        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
            showDialog(R.string.AC003021, R.string.AC003023, false,
                    null, getHideDialogListener());
            Log.e(TAG, "Error when rename drone : " + error);
        } else {
            // Like the add path, this skips a detached activity; unlike it, it reports the
            // local model's values.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                        onDroneSavedListener.onDroneSaved(model.getProductId(), model.getNickname());
                    }
                });
            }
        }
    }

    @Override
    protected ARTheme getActionBarTheme() {
        return ApplicationTheme.academyDronesTheme();	}

    /**
     * Must be set before a save completes, since both success paths call it.
     */
    public void setOnDroneSavedListener(ARAcademyAddDronePager.OnDroneSavedListener onDroneSavedListener) {
        this.onDroneSavedListener = onDroneSavedListener;
    }

}
