/*
 * A page shown after a drone was saved. It shows the product image, a confirmation text chosen by
 * the rename flag, and the nickname when one is passed. Creating the view also stores a true flag
 * in the "activation" preferences. Pressing the button and pressing back both lead to the same
 * step: opening the drone list with a refresh flag.
 */
package com.renrinix.freeflight3.ARAcademyMyDrones;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyTheme;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class ARAcademyAddDroneConfirmation extends ARAcademyFragment implements View.OnClickListener {

    private ARButton validateButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.drones_add_drone_confirmation, container, false);

        ARFontUtils.applyFont(getActivity(), root);
        ARTheme.recursivelyApplyARTheme(root, ApplicationTheme.getFormScreenTheme());

        validateButton = (ARButton) root.findViewById(R.id.validateButton);
        validateButton.setARTheme(ApplicationTheme.getActivationScreenTheme());
        validateButton.setOnClickListener(this);

        // Bundle.getInt gives 0 when the product id is absent.
        int iconResource = ARProductUtils.getDroneDrawableResId(getArguments().getInt("DRONE_PRODUCT_ID"));
        ARImageView droneImage = (ARImageView) root.findViewById(R.id.drone_image);
        droneImage.setBackgroundResource(iconResource);
        droneImage.setARTheme(ARAcademyTheme.getDroneImageTheme());

        // A missing bundle, missing key or false selects the add wording; only an explicit true
        // selects the rename wording.
        final boolean renameMode = getArguments() != null
                && getArguments().containsKey("FLAG_RENAME_DRONE")
                && getArguments().getBoolean("FLAG_RENAME_DRONE");

        ARLabel confirmationLabel = (ARLabel)root.findViewById(R.id.confirmationLabel);
        confirmationLabel.setTextAndRefresh(getString(renameMode ? R.string.AC003017 : R.string.AC003005));

        // Without a nickname the name label keeps whatever the layout gives it.
        if (getArguments().containsKey("DRONE_NICK_NAME")) {
            ARLabel droneNameLabel = (ARLabel) root.findViewById(R.id.droneNameLabel);
            droneNameLabel.setTextAndRefresh(getArguments().getString("DRONE_NICK_NAME"));
        }

        // Written with commit, which blocks until stored, each time the view is created; the flag
        // is only ever set to true here.
        SharedPreferences activationPreferences = getActivity().getSharedPreferences("activation", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = activationPreferences.edit();
        editor.putBoolean("ACADEMY_MY_DRONES_REGISTER_ACTIVATED", true);
        editor.commit();

        return root;
    }

    @Override
    public boolean onBackPressed(){
        boolean retVal = false;
        // Only a visible page handles back; a hidden one returns false so the press is left to
        // others.
        if (isHidden() == false)
        {
            Bundle b = new Bundle();
            // The bundle carries "FLAG_REFRESH_DATAS" set to true to the list fragment being
            // shown.
            b.putBoolean("FLAG_REFRESH_DATAS", true);
            getMFC().showAcademyFrag(ARAcademyDronesListFragment.class, true, b);
            retVal = true;
        }

        return retVal;
    }

    @Override
    protected void onAcademyManagerUpdate() {}

    /**
     * The button goes through the back path, so both end on the same list screen.
     */
    @Override
    public void onClick(View v) {
        onBackPressed();
    }

    @Override
    protected ARTheme getActionBarTheme() {
        return ApplicationTheme.academyDronesTheme();
    }

}
