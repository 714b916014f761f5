/*
 * Builds the fixed-wing part of a shared settings pager: eight page titles, eight page classes in
 * order, an index for transparent styling, and wiring and reset of the pages. addPages appends its
 * classes after whatever the list already holds, records where they start and where the
 * transparent part begins. initPageListener gives the piloting and record pages the objects they
 * call back. resetSettings writes defaults to the same shared preferences the piloting page reads
 * and watches, so that page updates itself after a reset.
 */
package com.renrinix.freeflight3.settings.fixedwing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.device.fixedwing.FixedWingHUD;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.generic.GenericSettingsPageManager;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FixedWingSettingsPageManager implements GenericSettingsPageManager {
    private static final String TAG = "FixedWingSettingsPageManager";

    /**
     * -1 until addPages runs; then the position of the first fixed-wing page in the shared list.
     */
    private int startingIndex = -1;

    /**
     * addPages records exactly one index: the position of FixedWingImageSettingsPage.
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
        // The default locale keeps upper-casing consistent with the user's language.
        Locale locale = Locale.getDefault();

        titleList.add(res.getString(R.string.PI120000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI001000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI170000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI140001).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI110000).toUpperCase(locale));

        titleList.add(res.getString(R.string.PI003000).toUpperCase(locale));
        titleList.add(res.getString(R.string.PI005000).toUpperCase(locale));

        titleList.add(res.getString(R.string.PI004000).toUpperCase(locale));
    }

    @Override
    public void addPages(@NonNull List<Class<? extends ARFragment>> pageList, ARDISCOVERY_PRODUCT_ENUM productEnum) {
        // Cleared so that calling addPages again does not stack old indexes.
        transparentPageIndexes.clear();

        // For example, with three pages already in the list, the GPS page lands at index 3.
        startingIndex = pageList.size();

        pageList.add(FixedWingGPSSettingsPage.class);
        pageList.add(FixedWingPilotingSettingsPage.class);
        pageList.add(FixedWingFlightLimitsSettingsPage.class);
        pageList.add(FixedWingRecordSettingsPage.class);

        // Transparent beginning

        transparentPageIndexes.add(pageList.size());

        // The index recorded just above points here: 4 with an empty starting list, 7 with three
        // pages before.
        pageList.add(FixedWingImageSettingsPage.class);
        pageList.add(FixedWingNetworkSettingsPage.class);

        // Transparent end

        pageList.add(FixedWingMotorInformationsSettingsPage.class);
        pageList.add(FixedWingInfosSettingsPage.class);
    }

    /**
     * A null fragment or another page type matches neither branch and is ignored; the casts throw
     * if fragmentListener is not of the expected type.
     */
    public void initPageListener(@Nullable Fragment fragment, @NonNull Fragment fragmentListener) {
        if (fragment instanceof FixedWingPilotingSettingsPage) {
            ((FixedWingPilotingSettingsPage) fragment).setListener((FixedWingPilotingSettingsListener) fragmentListener);
        } else if (fragment instanceof FixedWingRecordSettingsPage) {
            ((FixedWingRecordSettingsPage) fragment).setFixedWingHUD((FixedWingHUD) fragmentListener);
        }
    }

    @Override
    public boolean onPageInit(@NonNull List<Class<? extends ARFragment>> pageList, int position, @NonNull ARFragment fragment, @NonNull Bundle fragmentArgs) {
        // Returns false for every page.
        return false;
    }

    @Override
    public void resetSettings(@NonNull Context context) {
        // Uses the HUD's default type ordinal, the same fallback loadLocalSettings reads.
        int pilotingTypeDefaultIndex = FixedWingHUD.FIXED_WING_PILOTING_DEFAULT_TYPE.ordinal();
        boolean leftHandDefault = false;
        // Written under a key this manager alone resets.
        float maxDistanceDefault = FixedWingHUD.FIXED_WING_MAX_DISTANCE_DEFAULT_VALUE;

        // preferences
        SharedPreferences preferences = context.getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("FIXED_WING_PILOTING_TYPE_KEY", pilotingTypeDefaultIndex);
        editor.putBoolean("FIXED_WING_PILOTING_LEFTHANDNESS_KEY", leftHandDefault);
        editor.putFloat("FIXED_WING_MAX_DISTANCE_KEY", maxDistanceDefault);
        // Picture format goes back to index 0.
        editor.putInt("FixedWingRecordSettingsPictureFormatKey", 0);
        // commit fires the piloting page's preference listener, which resets its left-handed
        // switch.
        editor.commit();
    }

    /**
     * Removes the calibration screen the piloting page inserted under this tag.
     */
    @Override
    public void handleDeviceDisconnection(@NonNull MainARActivity activity) {
        ((MultiFragmentController) activity.getCenterFragment()).removeFragmentWithTag("CALIBRATION_FIXED_WING_MFC_TAG");
    }
}
