/*
 * Supplies the ARDrone3 settings pages to a generic settings pager and appends their titles. It
 * also connects the piloting and record pages to their listeners, restores stored piloting
 * preferences to defaults, and removes the calibration fragment when the device disconnects.
 * addPages appends nine page classes to a shared list, records where that block starts, and
 * records which index is drawn transparent. addTitles appends nine titles, the same count as the
 * pages.
 */
package com.renrinix.freeflight3.settings.ardrone3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3HUD;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.generic.GenericSettingsPageManager;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ARDrone3SettingsPageManager implements GenericSettingsPageManager {

    private static final String TAG = "ARDrone3SettingsPageManager";

    /**
     * Stays -1 until addPages runs; after that it holds the list position of the first page this
     * manager added.
     */
    private int startingIndex = -1;

    /**
     * Cleared and rebuilt on each addPages call, so it only holds indexes from the latest call.
     */
    private final List<Integer> transparentPageIndexes = new ArrayList<>();

    public int getStartingIndex() {
        return startingIndex;
    }

    @Override
    public List<Integer> getTransparentPageIndexes() {
        return transparentPageIndexes;
    }

    public static void addTitles(@NonNull List<String> titleList, @NonNull Resources res) {
        // Titles are upper-cased using the device's default locale.
        final Locale locale = Locale.getDefault();

        titleList.add(res.getString(R.string.PI120000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI001000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI170000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI150001).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI140001).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI110000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI003000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI005000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI004000).toUpperCase(locale));

    }

    @Override
    public void addPages(@NonNull List<Class<? extends ARFragment>> pageList, ARDISCOVERY_PRODUCT_ENUM productEnum) {

        transparentPageIndexes.clear();

        // Example: if the list already holds 4 pages, startingIndex becomes 4, the record page
        // lands at 8, and index 9 is marked transparent.
        startingIndex = pageList.size();
        pageList.add(ARDrone3GPSSettingsPage.class);
        pageList.add(ARDrone3PilotingSettingsPage.class);
        pageList.add(ARDrone3FlightLimitsSettingsPage.class);
        pageList.add(ARDrone3FlightSettingsPage.class);
        pageList.add(ARDrone3RecordSettingsPage.class);
        // The index is taken before the add, so it is the image page's position.
        transparentPageIndexes.add(pageList.size());
        pageList.add(ARDrone3ImageSettingsPage.class);
        pageList.add(ARDrone3NetworkSettingsPage.class);
        pageList.add(ARDrone3MotorsInformationsSettingsPage.class);
        pageList.add(ARDrone3InfosSettingsPage.class);
    }

    /**
     * A null fragment fails both instanceof tests, so nothing happens. fragmentListener must
     * implement ARDrone3PilotingSettingsListener for the piloting page and must be an ARDrone3HUD
     * for the record page, or the cast throws.
     */
    public void initPageListener(@Nullable Fragment fragment, @NonNull Fragment fragmentListener){
        if(fragment instanceof ARDrone3PilotingSettingsPage){
            ((ARDrone3PilotingSettingsPage) fragment).setListener((ARDrone3PilotingSettingsListener) fragmentListener);
        }else if(fragment instanceof ARDrone3RecordSettingsPage){
            ((ARDrone3RecordSettingsPage) fragment).setDrone3HUD((ARDrone3HUD) fragmentListener);
        }
    }

    @Override
    public boolean onPageInit(@NonNull List<Class<? extends ARFragment>> pageList, int position, @NonNull ARFragment fragment, @NonNull Bundle fragmentArgs) {
        // Returns false for every page and leaves the arguments unchanged.
        return false;
    }

    @Override
    public void resetSettings(@NonNull Context context) {
        // These defaults match the fallbacks the piloting page uses when a key is missing.
        int defaultPilotingTypeIndex = ARDrone3HUD.ARDRONE3_PILOTING_DEFAULT_TYPE.ordinal();
        boolean defaultLeftHanded = false;
        float defaultMaxDistance =  ARDrone3HUD.ARDRONE3_MAX_DISTANCE_DEFAULT_VALUE;

        SharedPreferences pref = context.getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt("ARDRONE3_PILOTING_TYPE_KEY", defaultPilotingTypeIndex);
        prefEditor.putBoolean("ARDRONE3_PILOTING_LEFTHANDNESS_KEY", defaultLeftHanded);
        prefEditor.putFloat("ARDRONE3_MAX_DISTANCE_KEY", defaultMaxDistance);
        // The picture format is reset to 0.
        prefEditor.putInt("ARDrone3RecordSettingsPictureFormatKey", 0);
        // commit writes synchronously and notifies registered change listeners, so an open
        // piloting page reloads its controls.
        prefEditor.commit();
    }

    @Override
    public void handleDeviceDisconnection(@NonNull MainARActivity activity) {
        // The cast assumes the activity's center fragment is a MultiFragmentController.
        final MultiFragmentController centerFragment = (MultiFragmentController) activity.getCenterFragment();
        centerFragment.removeFragmentWithTag("CALIBRATION_DRONE3_MFC_TAG");
    }
}
