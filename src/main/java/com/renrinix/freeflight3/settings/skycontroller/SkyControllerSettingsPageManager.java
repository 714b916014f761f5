/*
 * Appends the two SkyController pages to a shared page list and remembers where they start. The
 * static titles must follow the same order. The pages take no arguments and keep no state here, so
 * reset and disconnection do nothing.
 */
package com.renrinix.freeflight3.settings.skycontroller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.settings.generic.GenericSettingsPageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SkyController's own settings pages, appended to a drone's settings when a SkyController is
 * in use: its Wi-Fi access point, then its controls mapping.
 */
public class SkyControllerSettingsPageManager implements GenericSettingsPageManager {

    /**
     * -1 until addPages runs; then the position of the first SkyController page in the shared list.
     */
    private int startingIndex = -1;

    /**
     * No page is marked transparent: the same empty list is returned on every call.
     */
    private final List<Integer> transparentPageIndexes = new ArrayList<>();

    public int getStartingIndex() {
        return startingIndex;
    }

    /**
     * One title per page, in the order of addPages.
     */
    public static void addTitles(@NonNull List<String> titleList, @NonNull Resources res) {
        // The default locale is used for upper-casing, so titles follow the device's language
        // rules.
        final Locale locale = Locale.getDefault();
        titleList.add(res.getString(R.string.utils_skycontroller_settings_title).toUpperCase(locale));
        titleList.add(res.getString(R.string.utils_skycontroller_buttons_title).toUpperCase(locale));
    }

    @Override
    public void addPages(@NonNull List<Class<? extends ARFragment>> pageList, ARDISCOVERY_PRODUCT_ENUM product) {
        // Read before adding: with five drone pages already listed, the SkyController pages land
        // at 5 and 6 and startingIndex is 5. A later call overwrites it.
        startingIndex = pageList.size();
        pageList.add(ARDrone3SkyControllerSettingsPage.class);
        // The order must match addTitles, or titles and pages shift apart.
        pageList.add(ARDrone3NAPJoystickConfSettingsPage.class);
    }

    /**
     * The pages need no arguments.
     */
    @Override
    public boolean onPageInit(@NonNull List<Class<? extends ARFragment>> pages, int index, @NonNull ARFragment fragment, @NonNull Bundle fragmentArgs) {
        return false;
    }

    @Override
    public List<Integer> getTransparentPageIndexes() {
        return transparentPageIndexes;
    }

    /**
     * The SkyController keeps its settings itself: nothing is stored here.
     */
    @Override
    public void resetSettings(@NonNull Context context) {
    }

    @Override
    public void handleDeviceDisconnection(@NonNull MainARActivity activity) {
    }
}
