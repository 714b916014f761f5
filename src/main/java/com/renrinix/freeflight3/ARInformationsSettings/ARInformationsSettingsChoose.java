/*
 * Builds the information settings page, which has a button to open the last connected device
 * details and a two-segment control that reads and writes a boolean in the
 * "ARMacgyverUploadService" preferences. The button and its help text are hidden when neither a
 * drone nor a sky controller serial has been stored. Tapping the button pushes the details
 * fragment onto the center MultiFragmentController.
 */
package com.renrinix.freeflight3.ARInformationsSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.informations.LastConnectedDrone;
import com.renrinix.freeflight3.informations.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.MultiFragmentController;
import com.renrinix.freeflight3.utils.ThemeUtils;

public class ARInformationsSettingsChoose extends ARFragment
        implements View.OnClickListener, ARSettingsPageInterface
{
    private static final String TAG = ARInformationsSettingsChoose.class.getSimpleName();

    /**
     * These are segment indexes, and they must match the order of the labels given to setSegments
     * below.
     */
    private static final int SEGMENTED_NO = 0;
    private static final int SEGMENTED_YES = 1;

    private ARButton mLastConnectedDroneButton = null;

    private ARSegmentedControl mAcceptToShareDataSegment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootLayout = inflater.inflate(R.layout.arinformations_settings_choose, container, false);

        // The colours are set on the theme object before it is given to the button and to the
        // recursive theme pass at the end.
        ARTheme arTheme = ApplicationTheme.getPilotingSettingsTheme();
        Resources r = ARApplication.getAppContext().getResources();
        arTheme.getColorSetNormal().setTextColor(r.getColor(R.color.white));
        arTheme.getColorSetNormal().setForegroundColor(r.getColor(R.color.white));
        arTheme.getColorSetNormal().setBackgroundColor(r.getColor(R.color.red));

        mLastConnectedDroneButton = (ARButton)rootLayout.findViewById(R.id.arinfoSettingsLastConnectedDroneButton);

        // LastConnectedDrone stores a drone serial and a sky controller serial separately, and the
        // button is shown if either one is non-empty.
        if (LastConnectedDrone.getStringValue("LastDroneDataSerialKey").isEmpty()
         && LastConnectedDrone.getStringValue("LastSkyDataSerialKey").isEmpty())
        {
            mLastConnectedDroneButton.setVisibility(View.GONE);

            TextView infoText = (TextView)rootLayout.findViewById(R.id.infoText);
            infoText.setVisibility(View.GONE);
        }
        else
        {
            mLastConnectedDroneButton.setOnClickListener(this);
            mLastConnectedDroneButton.setARTheme(arTheme);
            mLastConnectedDroneButton.setText(getString(R.string.IN008016));
            mLastConnectedDroneButton.setTextAllCaps(false);
            mLastConnectedDroneButton.setBackground(getResources().getDrawable(R.drawable.common_icn_switch_off));
        }

        mAcceptToShareDataSegment = (ARSegmentedControl) rootLayout.findViewById(R.id.arinfoSettingsAcceptToShareData);
        // Index 0 holds the UT000010 label and index 1 holds UT000009, which lines them up with
        // SEGMENTED_NO and SEGMENTED_YES.
        String[] yesNo = new String[2];
        yesNo[0] = getString(R.string.UT000010).toUpperCase();
        yesNo[1] = getString(R.string.UT000009).toUpperCase();
        mAcceptToShareDataSegment.setSegments(yesNo);
        mAcceptToShareDataSegment.setSegmentItemCheckedChangeListener(new ARSegmentedControl.OnSegmentItemCheckedChangeListener() {
            @Override
            public void onSegmentItemCheckedChanged(ARSegmentedControl segmentedControl, int index) {
                SharedPreferences settings = ARApplication.getAppContext().getSharedPreferences(
                        "ARMacgyverUploadService", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Only index 1 stores true, so any other index stores false.
                editor.putBoolean("SHARE_DATA_KEY", (index == SEGMENTED_YES));
                editor.apply();
            }
        });
        mAcceptToShareDataSegment.setARTheme(ApplicationTheme.getFormScreenSegmentedBarTheme());

        SharedPreferences settings = ARApplication.getAppContext().getSharedPreferences(
                "ARMacgyverUploadService", Context.MODE_PRIVATE);
        // If the key was never written, the control starts on the YES segment.
        boolean acceptToShareData = settings.getBoolean("SHARE_DATA_KEY", true);
        mAcceptToShareDataSegment.checkSegment((acceptToShareData ? SEGMENTED_YES : SEGMENTED_NO));

        ARTheme.recursivelyApplyARTheme(rootLayout, arTheme, ThemeUtils.getSettingsThemeApplicator(), customTheme);

        return rootLayout;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Without an activity there is no center fragment to insert into, so the click does
        // nothing.
        if (id == R.id.arinfoSettingsLastConnectedDroneButton && getARActivity() != null)
        {
            ARFragment lastConnectedDrone = new ARInformationsSettingsLastConnectedDrone();
            String tag = ARInformationsSettingsLastConnectedDrone.TAG;
            // The center fragment must be a MultiFragmentController, otherwise this cast throws.
            MultiFragmentController mfc = (MultiFragmentController) getARActivity().getCenterFragment();
            mfc.insertFragment(lastConnectedDrone, tag);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Returning false leaves back handling to the caller.
        return false;
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        return false;
    }
}
