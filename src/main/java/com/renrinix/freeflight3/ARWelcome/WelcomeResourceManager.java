/*
 * Maps welcome-screen tiles to a drawable resource id and an upper-cased title string. Images come
 * from a fixed switch on the tile's section; the informations section is further split by page
 * value. Titles look up the tile's menu section and page through the activity's menus manager. A
 * missing page langid is obtained from the page's factory and cached on the page, then resolved by
 * name to a string resource. The batch methods call the per-tile methods in list order, so index i
 * of each returned array belongs to tile i.
 */
package com.renrinix.freeflight3.ARWelcome;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTIONS_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.ARMenusManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.ARFactory;

import java.util.List;

public class WelcomeResourceManager {

    private static final String TAG = "WelcomeResourceManager";

    /**
     * Builds one image id per tile, in the same order as the list; an empty list yields an empty
     * array.
     */
    @NonNull
    public int[] getImageIds(List<WelcomeTileManager.Tile> tiles) {
        int tileCount = tiles.size();
        int[] bitmapIds = new int[tileCount];
        for (int i = 0; i < tileCount; i++) {
            final WelcomeTileManager.Tile tile = tiles.get(i);
            bitmapIds[i] = getImageFromSection(tile.section, tile.page);
        }
        return bitmapIds;
    }

    /**
     * Get image resource from section and page value
     *
     * @param sectionValue the section to get the image for
     * @param pageValue    the page to get the image for
     */
    public int getImageFromSection(APPLICATION_SECTIONS_ENUM sectionValue, int pageValue) {

        // Stays 0 only when an informations page matches none of the known pages; Android never
        // assigns 0 as a real resource id, so callers can treat 0 as "no image".
        int resourceId = 0;

        // get the image corresponding to the given APPLICATION_SECTIONS_ENUM

        switch (sectionValue) {
            case APPLICATION_SECTION_ARACADEMY:

                resourceId = R.drawable.sidebar_icn_academy;
                break;

            case APPLICATION_SECTION_ARROADPLAN:

                resourceId = R.drawable.sidebar_icn_roadplan;
                break;

            case APPLICATION_SECTION_ARMEDIA:

                resourceId = R.drawable.sidebar_icn_mygallery;
                break;

            case APPLICATION_SECTION_ARPILOTING:

                resourceId = R.drawable.sidebar_icn_piloting;
                break;

            // The page is compared by the informations pages enum's integer value. For example, a
            // pageValue equal to the help page's value picks the help icon, and an unknown value
            // logs an error and returns 0.
            case APPLICATION_SECTION_ARINFORMATIONS:
                // Special case --> depends on pageValue parameter
                if (pageValue == APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARBUYADRONE
                        .getValue()) {
                    resourceId = R.drawable.sidebar_icn_buy;
                } else if (pageValue == APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARINFORMATIONSVIDEODEMO
                        .getValue()) {
                    resourceId = R.drawable.sidebar_icn_play;
                } else if (pageValue == APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARHELP
                        .getValue()) {
                    resourceId = R.drawable.sidebar_icn_help;
                } else {
                    Log.e(TAG, "Image not found (ARInformations)");
                }
                break;

            case APPLICATION_SECTION_ARSKYCONTROLLER:

                resourceId = R.drawable.sidebar_icn_wifimanager;
                break;

            case APPLICATION_SECTION_ARFLIGHTPLAN:

                resourceId = R.drawable.sidebar_icn_flightplan;
                break;

            case APPLICATION_SECTION_ARUPDATER:

                resourceId = R.drawable.sidebar_icn_update;
                break;

            // Any section not listed above logs an error and falls back to the play icon, so the
            // default case never returns 0.
            default:
                Log.e(TAG, "Image not found for " + sectionValue);
                resourceId = R.drawable.sidebar_icn_play;
                break;
        }

        return resourceId;
    }

    /**
     * Resolves one title per tile, index-aligned with the list, passing the same activity and
     * device service to every getTitle call.
     */
    @NonNull
    public String[] getTitles(@NonNull List<WelcomeTileManager.Tile> tiles, @NonNull MainARActivity activity, @Nullable ARDiscoveryDeviceService deviceService) {
        final int tileCount = tiles.size();
        final String[] titles = new String[tileCount];
        for (int i = 0; i < tileCount; i++) {
            titles[i] = getTitle(tiles.get(i), activity, deviceService);
        }
        return titles;
    }

    @NonNull
    public String getTitle(@NonNull WelcomeTileManager.Tile tile, @NonNull MainARActivity activity, @Nullable ARDiscoveryDeviceService deviceService) {
        // These defaults mean every unresolved path (no section, unknown family, unknown langid)
        // ends with an empty title.
        int resourceId = 0;
        String title = "";
        String langid = null;

        // The section is keyed by the enum's integer value and may be null, in which case no title
        // is resolved.
        ARMenusManager.ARMenuSection section = activity.getMenusManager().getaRMenuApplication().getSections().get(tile.section.getValue());
        // With no device, the model stays at the MAX value, so the family switch below takes its
        // default branch and sets no resource.
        ARDISCOVERY_PRODUCT_ENUM currentModel = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

        if (deviceService != null) {
            currentModel = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());
        }

        if (section != null) {
            // The alternative piloting tile ignores the page and picks a fixed string by the
            // connected product's family. Other families leave both resourceId at 0 and langid
            // null, giving an empty title.
            if (tile.isAlternativePilotingTile) {
                langid = null;
                switch (ARDiscoveryService.getProductFamily(currentModel)) {
                    case ARDISCOVERY_PRODUCT_FAMILY_JS:
                        resourceId = R.string.UT000021;
                        break;
                    case ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE:
                        resourceId = R.string.UT000020;
                        break;
                    default:
                        break;
                }
            } else {
                ARMenusManager.ARMenuPage page = section.getPages().get(tile.page);
                langid = page.getLangid();
                // A null or "0" langid counts as unset. The page's factory class is created
                // through its no-arg constructor and given the device service in a bundle. A
                // non-null langid it returns is stored on the page, so later calls skip the
                // factory. Any exception is printed, and langid keeps its earlier value.
                if (langid == null || langid.equalsIgnoreCase("0")) {
                    try {
                        Log.d(TAG, "getButtonTitle, deviceService = " + deviceService);
                        ARFactory factory = page.getFactoryClass().newInstance();
                        Bundle arguments = new Bundle();
                        arguments.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey", deviceService);
                        langid = factory.LangId(arguments);

                        if (langid != null) {
                            page.setLangid(langid);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // langid is a string resource entry name looked up in the app package; getIdentifier
        // returns 0 for an unknown name, which leaves the title empty. The alternative tile path
        // skips this step because it leaves langid null.
        if (langid != null) {
            resourceId = ARApplication.getAppContext().getResources().getIdentifier(langid, "string", ARApplication.getAppContext().getPackageName());
        }

        if (resourceId != 0) {
            title = ARApplication.getAppContext().getResources().getString(resourceId);
        }

        // Upper-casing uses the default locale.
        return title.toUpperCase();
    }
}
