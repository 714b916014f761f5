/*
 * Caches, in one private SharedPreferences file, the newest firmware version and the blacklisted
 * versions that the update server reports for each supported product type, and answers update and
 * alert questions from that cache. checkFirmwareVersionsOnServer runs the refresh at most once per
 * local calendar day. It builds an updater downloader, stores server versions newer than the
 * cached ones (clearing that type's alerted serials) and replaces the stored blacklists, then
 * records the date and disables the checker receiver only if both steps succeed.
 * isFirmwareAlertNeeded, shouldUpdateProduct and isBlacklistFirmwareAlertNeeded read only the
 * cache, so they return false until a refresh has stored something. After an alert is shown,
 * addSerialToCheckedFirmware records the serial so that isFirmwareAlertNeeded stays false for it
 * until a newer server version clears the set; every version ordering goes through
 * isVersionUpToDate.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arsal.ARSALException;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.arsdk.arupdater.ARUpdaterDownloadInfo;
import com.renrinix.arsdk.arupdater.ARUpdaterDownloader;
import com.renrinix.arsdk.arupdater.ARUpdaterException;
import com.renrinix.arsdk.arupdater.ARUpdaterManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Holds no instance state: every member is static, and all persistent data lives in the private
 * preference file SHARED_PREF_NAME. That file holds one key per product type in each of four
 * groups: server version, blacklist, last used version and alerted serials. Adding a product type
 * means adding a key to each group and a branch to every product mapping below; otherwise the new
 * type falls through the mappings and nothing is read or stored for it.
 */
public class FirmwareVersionChecker {

    /** Tag for logs. */
    private static final String TAG = "FirmwareVersionChecker";

    /** Shared preferences file name. */
    private static final String SHARED_PREF_NAME = "firmware_checker";

    /** Parameter for last check of firmware version date on the server. */
    private static final String SHARED_PREF_FIRMWARE_VERSION_CHECK_DATE = "firmware_version_date";

    /** Shared preferences. */
    private static final String SHARED_PREF_FIRMWARE_VERSION_BEBOP   = "firmware_version_bebop";
    private static final String SHARED_PREF_FIRMWARE_VERSION_BEBOP2  = "firmware_version_bebop2";
    private static final String SHARED_PREF_FIRMWARE_VERSION_EVINRUDE = "firmware_version_evinrude";
    private static final String SHARED_PREF_FIRMWARE_VERSION_RS = "firmware_version_rs";
    private static final String SHARED_PREF_FIRMWARE_VERSION_RS_LIGHT = "firmware_version_rs_light";
    private static final String SHARED_PREF_FIRMWARE_VERSION_RS_BRICK = "firmware_version_rs_brick";
    private static final String SHARED_PREF_FIRMWARE_VERSION_RS_HYDROFOIL = "firmware_version_rs_hydrofoil";
    private static final String SHARED_PREF_FIRMWARE_VERSION_JS = "firmware_version_js";
    private static final String SHARED_PREF_FIRMWARE_VERSION_JS_LIGHT = "firmware_version_js_light";
    private static final String SHARED_PREF_FIRMWARE_VERSION_JS_RACE = "firmware_version_js_race";
    private static final String SHARED_PREF_FIRMWARE_VERSION_SC = "firmware_version_sc";

    /**
     * Keys of string sets holding the versions the server lists as blacklisted, one per product
     * type; isBlacklistFirmwareAlertNeeded matches these by exact string, and
     * checkBlacklistedFirmwareVersions either merges into them or replaces them.
     */
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_BEBOP   = "blacklisted_firmware_versions_bebop";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_BEBOP2  = "blacklisted_firmware_versions_bebop2";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_EVINRUDE = "blacklisted_firmware_versions_evinrude";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS = "blacklisted_firmware_versions_rs";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_LIGHT = "blacklisted_firmware_versions_rs_light";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_BRICK = "blacklisted_firmware_versions_rs_brick";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_HYDROFOIL = "blacklisted_firmware_versions_rs_hydrofoil";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS = "blacklisted_firmware_versions_js";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS_LIGHT = "blacklisted_firmware_versions_js_light";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS_RACE = "blacklisted_firmware_versions_js_race";
    private static final String SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_SC = "blacklisted_firmware_versions_sc";

    /** Shared preference for last version used by a product.  */
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_BEBOP   = "last_firmware_version_bebop";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_BEBOP2  = "last_firmware_version_bebop2";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_EVINRUDE = "last_firmware_version_evinrude";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS = "last_firmware_version_rs";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS_LIGHT = "last_firmware_version_rs_light";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS_BRICK = "last_firmware_version_rs_brick";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS_HYDROFOIL = "last_firmware_version_rs_hydrofoil";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_JS = "last_firmware_version_js";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_JS_LIGHT = "last_firmware_version_js_light";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_JS_RACE = "last_firmware_version_js_race";
    private static final String SHARED_PREF_LAST_USER_FIRMWARE_VERSION_SC = "last_firmware_version_sc";

    /** Shared preference for serials already alerted about. */
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_BEBOP   = "firmware_serials_alert_bebop";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_BEBOP2  = "firmware_serials_alert_bebop2";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_EVINRUDE = "firmware_serials_alert_evinrude";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS = "firmware_serials_alert_rs";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_LIGHT = "firmware_serials_alert_rs_light";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_BRICK = "firmware_serials_alert_rs_brick";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_HYDROFOIL = "firmware_serials_alert_rs_hydrofoil";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS = "firmware_serials_alert_js";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS_LIGHT = "firmware_serials_alert_js_light";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS_RACE = "firmware_serials_alert_js_race";
    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT_SC = "firmware_serials_alert_sc";

    private static final String SHARED_PREF_SERIALS_FIRMWARE_ALERT = "firmware_serials_alert";


    /**
     * Product types given to the downloader by getAvailableUpdatesInfo before each server query.
     * It names the same eleven types that the key mappings in this class handle, so a type added
     * here without new keys would come back from the server but be skipped when results are
     * stored.
     */
    private final static ARDISCOVERY_PRODUCT_ENUM[] PRODUCT_TO_CHECK =
            {ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER
            };


    /**
     * Ask if an alert about an outdated firmware should be shown for this product.
     *
     * @param context
     * @param serial - serial of the product
     * @param currentProductSoftwareVersion version of firmware
     * @param product   product type
     * @return {@code true} if the firmware is outdated and this serial was not alerted yet, {@code false} otherwise.
     */
    public static boolean isFirmwareAlertNeeded(Context context, String serial, String currentProductSoftwareVersion, ARDISCOVERY_PRODUCT_ENUM product) {
        // Starts as true and is cleared on each path that rules the alert out; only an outdated
        // firmware on a serial not yet recorded keeps it true.
        boolean ret = true;
        // Defaults to up to date, so a missing or malformed cached server version never produces
        // an alert.
        boolean upToDate = true;

        // Every method opens the same private preference file, so the values a refresh commits are
        // exactly what these lookups read.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        String sVersion = null;

        // Placeholder for product types outside the chain below; it is never read, because
        // sVersion then stays null, upToDate stays true and the method returns false before the
        // serial set is consulted.
        String serialPrefKey = "none";
        // Each branch pairs the cached server version of a product type with its alerted-serials
        // key; both must match the keys written by checkAvailableFirmwareVersionsOnServer and
        // addSerialToCheckedFirmware.
        if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_JS, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_JS_LIGHT, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS_LIGHT;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_JS_RACE, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS_RACE;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_RS, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_RS_LIGHT, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_LIGHT;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_RS_BRICK, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_BRICK;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_RS_HYDROFOIL, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_HYDROFOIL;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_BEBOP, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_BEBOP;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_BEBOP2, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_BEBOP2;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_EVINRUDE, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_EVINRUDE;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
            sVersion = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_SC, null);
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_SC;
        }
        // The cached server version is split into three integers here, while the device version is
        // passed on as text and parsed inside isVersionUpToDate. Example: cached 3.3.0 and device
        // 3.2.1 give upToDate false, because the versions are equal at 3 and edition 2 is below 3.
        if (sVersion != null) {
            String[] parsedVersion = sVersion.split("\\.");
            // A cached value with a part count other than three, or with a non-integer part, is
            // ignored and leaves upToDate true.
            if (parsedVersion.length == 3) {
                try {
                    int version = Integer.parseInt(parsedVersion[0]);
                    int edition = Integer.parseInt(parsedVersion[1]);
                    int extension = Integer.parseInt(parsedVersion[2]);

                    upToDate = isVersionUpToDate(currentProductSoftwareVersion, version, edition, extension);
                } catch (NumberFormatException e) {
                }
            }
        }

        // A null serial cannot be tracked in the set, so it never gets an alert. A serial already
        // in the set was alerted for the current server version, since storing a newer server
        // version removes this set. Example: outdated device ABC with stored serials {XYZ} returns
        // true; after addSerialToCheckedFirmware stores ABC it returns false.
        if (!upToDate) {
            // Check if we already checked this device version
            Set<String> serials = prefs.getStringSet(serialPrefKey, null);
            if (serial == null || (serials != null && serials.contains(serial))) {
                ret = false;
            }
        } else {
            // An up-to-date device, including one where no usable server version is cached, never
            // needs an alert.
            ret = false;
        }
        return ret;
    }

    /**
     * Ask if the current version of the firmware should be alerted
     *
     * @param context
     * @param currentProductSoftwareVersion version of firmware
     * @param product   product type
     * @return {@code true} if the version is blacklisted, {@code false} otherwise.
     */
    public static boolean isBlacklistFirmwareAlertNeeded(Context context, String currentProductSoftwareVersion, ARDISCOVERY_PRODUCT_ENUM product) {
        // Matching is exact string equality against the stored set, with no numeric parsing, so
        // 3.2.01 would not match a blacklisted 3.2.1.
        boolean isBlacklisted = false;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        String prefName = null;

        // Product types without a blacklist key fall to default, which leaves prefName null and
        // the result false.
        switch (product) {
            case ARDISCOVERY_PRODUCT_ARDRONE:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_BEBOP;
                break;
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_BEBOP2;
                break;
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_EVINRUDE;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_LIGHT;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_BRICK;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_HYDROFOIL;
                break;
            case ARDISCOVERY_PRODUCT_JS:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS;
                break;
            case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS_LIGHT;
                break;
            case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS_RACE;
                break;
            case ARDISCOVERY_PRODUCT_SKYCONTROLLER:
                prefName = SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_SC;
                break;
            default:
                break;
        }

        if (prefName != null) {
            // A product with no stored set, because no refresh has stored one yet, is treated as
            // not blacklisted.
            Set<String> blacklistedVersions = prefs.getStringSet(prefName, null);

            if (blacklistedVersions != null) {
                for (String blacklistedVersion : blacklistedVersions) {
                    // equals is called on the device version, so currentProductSoftwareVersion
                    // must be non-null whenever the stored set for the product is non-empty; an
                    // empty stored set returns false without using it.
                    if (currentProductSoftwareVersion.equals(blacklistedVersion)) {
                        isBlacklisted = true;
                        break;
                    }
                }
            }
        }

        return isBlacklisted;
    }

    /**
     * Add the product's firmware to the list of the last used firmwares for the corresponding product type
     * @param context of the application
     * @param productEnum that has been connected
     * @param version firmware version of the product
     */
    public static void addProductToLastConnectedFirmwareVersion(Context context, ARDISCOVERY_PRODUCT_ENUM productEnum, String version) {
        // Maps the product type to its last-used key; types with no key leave it null, and nothing
        // is written.
        String key = null;
        switch (productEnum) {
            case ARDISCOVERY_PRODUCT_ARDRONE:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_BEBOP;
                break;
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_BEBOP2;
                break;
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_EVINRUDE;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS_LIGHT;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS_BRICK;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS_HYDROFOIL;
                break;
            case ARDISCOVERY_PRODUCT_JS:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_JS;
                break;
            case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_JS_LIGHT;
                break;
            case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_JS_RACE;
                break;
            case ARDISCOVERY_PRODUCT_SKYCONTROLLER:
                key = SHARED_PREF_LAST_USER_FIRMWARE_VERSION_SC;
                break;
            default:
                break;
        }

        // Overwrites the single value for the type rather than appending, so only the latest
        // connected version per type is kept; with SharedPreferences a null version removes the
        // key, and getLastUsedFirmwareVersions then reports null.
        if (key != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, version);
            // commit persists synchronously on the calling thread before returning, so a caller on
            // the main thread waits for the disk write.
            editor.commit();
        }
    }

    /**
     * Get the stored firmware versions available on the server for each product
     * @param context of the application
     * @return a map with the firmware versions per product
     */
    public static EnumMap<ARDISCOVERY_PRODUCT_ENUM, String> getServerFirmwareVersions(Context context) {
        // EnumMap keyed by product type and iterated in enum order. Each of the eleven types gets
        // an entry, but its value is null when no server version has been cached. get therefore
        // returns null both for types not listed and for types never refreshed.
        EnumMap<ARDISCOVERY_PRODUCT_ENUM, String> firmwareVersions = new EnumMap<ARDISCOVERY_PRODUCT_ENUM, String>(ARDISCOVERY_PRODUCT_ENUM.class);
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_BEBOP, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_BEBOP2, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_EVINRUDE, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_SC, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_RS, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_RS_LIGHT, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_RS_BRICK, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_RS_HYDROFOIL, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_JS, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_JS_LIGHT, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE, prefs.getString(SHARED_PREF_FIRMWARE_VERSION_JS_RACE, null));
        }

        // Callers such as shouldUpdateProduct must handle null values, which stand for no cached
        // version.
        return firmwareVersions;
    }

    /**
     * Get the last used firmware version for each product
     * @param context of the application
     * @return a map with the firmware versions per product
     */
    public static EnumMap<ARDISCOVERY_PRODUCT_ENUM, String> getLastUsedFirmwareVersions(Context context) {
        // Same shape as getServerFirmwareVersions, but read from the last-used keys written by
        // addProductToLastConnectedFirmwareVersion; a null value means no connection of that type
        // was recorded.
        EnumMap<ARDISCOVERY_PRODUCT_ENUM, String> firmwareVersions = new EnumMap<ARDISCOVERY_PRODUCT_ENUM, String>(ARDISCOVERY_PRODUCT_ENUM.class);
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_BEBOP, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_BEBOP2, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_EVINRUDE, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_SC, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS_LIGHT, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS_BRICK, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_RS_HYDROFOIL, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_JS, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_JS_LIGHT, null));
            firmwareVersions.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE, prefs.getString(SHARED_PREF_LAST_USER_FIRMWARE_VERSION_JS_RACE, null));
        }

        return firmwareVersions;
    }

    /**
     * Add a serial to the list of serials already alerted about for the product type
     *
     * @param context
     * @param serial
     * @param product
     */
    public static void addSerialToCheckedFirmware(Context context, String serial, ARDISCOVERY_PRODUCT_ENUM product) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // Uses the same product-to-key chain as isFirmwareAlertNeeded; both must name the same key
        // for a type, or recorded serials would never suppress its alert.
        String serialPrefKey = null;
        if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS_LIGHT;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS_RACE;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_LIGHT;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_BRICK;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_HYDROFOIL;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_BEBOP;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_BEBOP2;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_EVINRUDE;
        } else if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
            serialPrefKey = SHARED_PREF_SERIALS_FIRMWARE_ALERT_SC;
        }

        if (serialPrefKey != null) {
            // The set returned by getStringSet must not be modified in place under the
            // SharedPreferences contract, so it is copied into newSerials before the serial is
            // added; a missing set starts empty.
            Set<String> serials = prefs.getStringSet(serialPrefKey, null);
            if (serials == null) {
                serials = new HashSet<String>();
            }

            HashSet<String> newSerials = new HashSet<String>(serials);
            // Adding a serial that is already present leaves the set unchanged, so repeating the
            // call has no further effect.
            newSerials.add(serial);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(serialPrefKey, newSerials);
            // The stored set stays until checkAvailableFirmwareVersionsOnServer stores a newer
            // server version for the type and removes it.
            editor.commit();
        }
    }

    /**
     * Check available and blacklisted firmware versions on the update server, at most once a day.
     *
     * @param context
     */
    public static void checkFirmwareVersionsOnServer(Context context) {
        // Get date of apply or check, format : {year}{month}{day}
        Date currentDate = Calendar.getInstance().getTime();
        // Formats today as eight digits, year then month then day, in the default locale; a stored
        // string equal to it means today's check already completed, so the daily limit resets at
        // local midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date = dateFormat.format(currentDate);

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // The empty default cannot equal a formatted date, so a first run with no stored date goes
        // to the server unless DeviceUtils.isSkycontroller() returns true.
        String previousDate = prefs.getString(SHARED_PREF_FIRMWARE_VERSION_CHECK_DATE, "");
        // True means today's work is done. It is set when DeviceUtils.isSkycontroller() returns
        // true, when the stored date matches, or when both server steps succeed; it decides below
        // between storing the date and re-enabling the receiver.
        boolean shouldDisableReceiver = false;

        if (DeviceUtils.isSkycontroller() || previousDate.equals(date)) {
            // We already got all the informations for today, no need to check again (or the app runs on a SkyController)
            shouldDisableReceiver = true;
        } else {

            // Fallback app version given to the downloader when the package lookup throws
            // NameNotFoundException.
            String appVersion = "0.0.0";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                // The downloader comes from a fresh ARUpdaterManager and is configured with an
                // initialised MD5 manager and the app version; the remaining arguments are empty
                // or null.
                final ARUpdaterManager updaterManager = new ARUpdaterManager();
                ARSALMd5Manager arsalMd5Manager = new ARSALMd5Manager();
                arsalMd5Manager.init();
                final ARUpdaterDownloader arUpdaterDownloader = updaterManager.getARUpdaterDownloader();
                // An ARUpdaterException or ARSALException during this setup is caught below and
                // leaves shouldDisableReceiver false, so the receiver is enabled again for a
                // retry.
                arUpdaterDownloader.createUpdaterDownloader("", arsalMd5Manager, appVersion, null, null, null, null, null, null, null, null);

                // Both steps run on every attempt even when the first fails, since they are
                // separate statements. The blacklist step gets alsoCheckRemote true, so it needs
                // connectivity and replaces the stored blacklists instead of merging into them.
                boolean availableFirmwareSucceeded = checkAvailableFirmwareVersionsOnServer(context, arUpdaterDownloader);
                boolean blacklistedFirmwareSucceeded = checkBlacklistedFirmwareVersions(context, arUpdaterDownloader, true);

                // The day is recorded only when both report success; a partial success leaves the
                // date unchanged, so the next trigger repeats both steps, and repeating the
                // version step is idempotent.
                if (availableFirmwareSucceeded && blacklistedFirmwareSucceeded) {
                    shouldDisableReceiver = true;
                }

                updaterManager.dispose();
            } catch (ARUpdaterException e) {
                e.printStackTrace();
            } catch (ARSALException e) {
                e.printStackTrace();
            }
        }

        // We were able to get information today, we disable the receiver that checks them
        if (!shouldDisableReceiver) {
            // if we couldn't get the last firmware version, we reactivate the receiver
            ARReceiver.enableReceiver(context, FirmwareVersionCheckerReceiver.class);
        } else {
            // we disable the receiver because we were able to get the last firmware version
            SharedPreferences.Editor editor = prefs.edit();
            // This branch also runs on the skip path: it rewrites the same date, or when
            // DeviceUtils.isSkycontroller() is true it stores today's date with no server contact.
            editor.putString(SHARED_PREF_FIRMWARE_VERSION_CHECK_DATE, date);
            editor.commit();

            ARReceiver.disableReceiver(context, FirmwareVersionCheckerReceiver.class);
        }
    }

    private static boolean checkAvailableFirmwareVersionsOnServer(Context context, ARUpdaterDownloader arUpdaterDownloader) {
        boolean operationSucceeded = false;
        // Success needs both an active connected network from ConnectivityManager and the
        // IsInternetReachableIntentKey flag from ARApplication.getNetworkStatus(); if either is
        // missing the server is not queried, prefs are untouched and false is returned.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isConnected = (netInfo != null) && netInfo.isConnected();
        final Bundle infoBundle = ARApplication.getNetworkStatus();
        boolean isInternetAvailable = infoBundle.getBoolean("IsInternetReachableIntentKey", false);

        // Stays null when offline or when getAvailableUpdatesInfo caught an exception; both cases
        // return false.
        ARUpdaterDownloadInfo[] downloadInfos = null;
        if (isConnected && isInternetAvailable) {
            downloadInfos = getAvailableUpdatesInfo(arUpdaterDownloader);
        }

        if (downloadInfos != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // One editor collects every product update and is committed once after the loop, so
            // the batch is written together.
            SharedPreferences.Editor editor = prefs.edit();

            for (int i = 0; i < downloadInfos.length; i++) {
                ARUpdaterDownloadInfo updaterDownloadInfo = downloadInfos[i];
                ARDISCOVERY_PRODUCT_ENUM product = updaterDownloadInfo.product;
                String prefVersionKey = null;
                String prefSerialsAlertName = null;

                // Maps each server entry to its version key and alerted-serials key; entries for
                // product types not listed leave both null and are skipped.
                if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS) {
                    Log.d(TAG, "server JS version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_JS;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT) {
                    Log.d(TAG, "server JS Light version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_JS_LIGHT;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS_LIGHT;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE) {
                    Log.d(TAG, "server JS Race version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_JS_RACE;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_JS_RACE;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE) {
                    Log.d(TAG, "server RS version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_RS;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT) {
                    Log.d(TAG, "server RS Light version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_RS_LIGHT;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_LIGHT;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK) {
                    Log.d(TAG, "server RS Brick version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_RS_BRICK;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_BRICK;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL) {
                    Log.d(TAG, "server RS Hydrofoil version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_RS_HYDROFOIL;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_RS_HYDROFOIL;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
                    Log.d(TAG, "server SkyController version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_SC;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_SC;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE) {
                    Log.d(TAG, "server Bebop version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_BEBOP;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_BEBOP;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2) {
                    Log.d(TAG, "server Milos version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_BEBOP2;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_BEBOP2;
                } else if (updaterDownloadInfo.product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE) {
                    Log.d(TAG, "server Evinrude version = " + updaterDownloadInfo.plfVersion);
                    prefVersionKey = SHARED_PREF_FIRMWARE_VERSION_EVINRUDE;
                    prefSerialsAlertName = SHARED_PREF_SERIALS_FIRMWARE_ALERT_EVINRUDE;
                }

                if (prefVersionKey != null) {
                    // A missing stored version defaults to 0.0.0, so the first server answer for a
                    // type is stored unless it is 0.0.0 itself. Reads from prefs do not see
                    // uncommitted editor changes, so two entries for one type are each compared
                    // with the value stored before the loop, and the later one that is newer than
                    // that value wins.
                    String oldVersion = prefs.getString(prefVersionKey, "0.0.0");

                    // Clearing the serial set whenever a newer version is stored makes every
                    // device of that type eligible for the outdated-firmware alert again. Example:
                    // stored 3.2.1 and server 3.3.0 replace the version and clear the serials;
                    // server 3.2.1 a second time keeps both.
                    boolean replaceVersion = replaceFirmwareVersion(oldVersion, updaterDownloadInfo.plfVersion);

                    if (replaceVersion) {
                        editor.putString(prefVersionKey, updaterDownloadInfo.plfVersion);
                        editor.remove(prefSerialsAlertName);
                    }
                }
            }

            editor.commit();
            // Success is reported even when the server returned an empty array, because the query
            // itself completed.
            operationSucceeded = true;
        }

        return operationSucceeded;
    }

    private static boolean replaceFirmwareVersion(String oldVersion, String newVersion) {
        boolean replace = true; // By default, we replace the version

        // newVersion must be non-null, since split is called on it; a value that is not three
        // dot-separated integers leaves replace true and is stored as it came.
        String[] newVersionSplit = newVersion.split("\\.");
        if (newVersionSplit.length == 3) {
            try {
                int serverVersion = Integer.parseInt(newVersionSplit[0]);
                int serverEdition = Integer.parseInt(newVersionSplit[1]);
                int serverExtension = Integer.parseInt(newVersionSplit[2]);

                // Replaces only when the stored version is strictly older than the server one.
                // Example: stored 3.2.1 against server 3.3.0 replaces; stored 3.3.0 against server
                // 3.2.1 keeps 3.3.0, so a lower server value never overwrites a higher cached one.
                // A malformed stored value counts as up to date and is not replaced.
                if (!isVersionUpToDate(oldVersion, serverVersion, serverEdition, serverExtension)) {
                    replace = true;
                } else { // stored version is already up to date
                    replace = false;
                }

            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed parsing version [" + newVersion + "]");
            }
        }

        return replace;
    }

    private static ARUpdaterDownloadInfo[] getAvailableUpdatesInfo(ARUpdaterDownloader arUpdaterDownloader) {
        ARUpdaterDownloadInfo[] availableUpdates = null;

        try {
            // The product list is set on the downloader before the query. An ARUpdaterException
            // from either call is printed and turned into a null result, which the caller treats
            // as failure.
            arUpdaterDownloader.setUpdatesProductList(PRODUCT_TO_CHECK);

            availableUpdates = arUpdaterDownloader.getUpdatesInfoSync();
        } catch (ARUpdaterException e) {
            e.printStackTrace();
        }

        return availableUpdates;
    }

    public static boolean shouldUpdateProduct(ARDISCOVERY_PRODUCT_ENUM deviceProduct, String currentProductSoftwareVersion) {
        boolean ret = false;

        // Reads only the cached server version through the application context, with no network
        // access; returns false when nothing is cached for the type or the cached value is not
        // three integers.
        EnumMap<ARDISCOVERY_PRODUCT_ENUM, String> firmwareVersions = getServerFirmwareVersions(ARApplication.getAppContext());

        String version = firmwareVersions.get(deviceProduct);

        Log.v(TAG, "currentVersion=" + currentProductSoftwareVersion + ", in pref:" + version);

        if (version != null) {
            String[] parsedVersion = version.split("\\.");

            if (parsedVersion.length == 3) {
                try {
                    int serverVersion = Integer.parseInt(parsedVersion[0]);
                    int serverEdition = Integer.parseInt(parsedVersion[1]);
                    int serverExtension = Integer.parseInt(parsedVersion[2]);

                    // True only for a strictly older device version. Example: cached 4.0.0 and
                    // device 3.9.9 give true; a device at 4.0.0, null or malformed gives false,
                    // because isVersionUpToDate then keeps its default.
                    if (!isVersionUpToDate(currentProductSoftwareVersion, serverVersion, serverEdition, serverExtension)) {
                        ret = true;
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed parsing version [" + version + "]");
                }
            }
        }

        return ret;
    }

    private static boolean isVersionUpToDate(String softwareVersion, int serverVersion, int serverEdition, int serverExtension) {
        boolean ret = true; // By default, we keep the same version

        // Null, a part count other than three, or a non-integer part all leave ret true, so every
        // caller reads an unparseable version as up to date.
        if (softwareVersion != null) {
            String[] parsedVersion = softwareVersion.split("\\.");
            if (parsedVersion.length == 3) {
                try {
                    int version = Integer.parseInt(parsedVersion[0]);
                    int edition = Integer.parseInt(parsedVersion[1]);
                    int extension = Integer.parseInt(parsedVersion[2]);

                    // Compares version, then edition, then extension as integers, and the first
                    // smaller part decides; equal triples count as up to date. Example: 3.10.0
                    // against server 3.9.5 is up to date because 10 > 9 numerically, although "10"
                    // sorts before "9" as text.
                    if (version < serverVersion) {
                        ret = false;
                    } else if ((version == serverVersion) && (edition < serverEdition)) {
                        ret = false;
                    } else if ((version == serverVersion) && (edition == serverEdition) && (extension < serverExtension)) {
                        ret = false;
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed parsing version [" + softwareVersion + "]");
                }
            }
        }

        return ret;
    }

    public static boolean isMinimumRequiredVersion(@NonNull String productVersion, @NonNull String requiredVersion) {
        boolean ret = false;

        // Returns whether productVersion is at least requiredVersion by reusing isVersionUpToDate
        // with the required version as the bound. Example: product 4.0.1 with required 4.0.0 gives
        // true; product 3.9.9 gives false.
        if (requiredVersion != null) {
            String[] parsedRequiredVersion = requiredVersion.split("\\.");
            // A required version not in three-integer form gives false, while a malformed product
            // version gives true, because isVersionUpToDate defaults to up to date.
            if (parsedRequiredVersion.length == 3) {
                try {
                    int numRequiredVersion = Integer.parseInt(parsedRequiredVersion[0]);
                    int numRequiredEdition = Integer.parseInt(parsedRequiredVersion[1]);
                    int numRequiredExtension = Integer.parseInt(parsedRequiredVersion[2]);

                    ret = isVersionUpToDate(productVersion, numRequiredVersion, numRequiredEdition, numRequiredExtension);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed parsing version [" + requiredVersion + "]");
                }
            }
        }

        return ret;
    }

    public static boolean checkBlacklistedFirmwareVersions(Context context, final ARUpdaterDownloader arUpdaterDownloader, boolean alsoCheckRemote) {
        boolean operationSucceeded = false;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isConnected = (netInfo != null) && netInfo.isConnected();
        HashMap<ARDISCOVERY_PRODUCT_ENUM, Set<String>> blacklistedFirmwareVersions = null;
        Bundle infoBundle = ARApplication.getNetworkStatus();
        boolean isInternetAvailable = infoBundle.getBoolean("IsInternetReachableIntentKey", false);
        // With alsoCheckRemote false the fetch happens whatever the network state and the results
        // are merged into the stored sets. With it true, connectivity and the reachability flag
        // are both required, and each stored set is replaced by the fetched one.
        if (!alsoCheckRemote || (isConnected && isInternetAvailable)) {
            blacklistedFirmwareVersions = getBlacklistedFirmwareVersions(arUpdaterDownloader, alsoCheckRemote);
        }

        // A null map, whether from being offline with alsoCheckRemote true or from a caught
        // exception, returns false and writes nothing.
        if (blacklistedFirmwareVersions != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Product types returned with a null set are skipped and keep their stored blacklist;
            // types outside the switch fall to default and are ignored.
            for (ARDISCOVERY_PRODUCT_ENUM product : blacklistedFirmwareVersions.keySet()) {
                Set<String> blacklistedVersionsForProduct = blacklistedFirmwareVersions.get(product);

                if (blacklistedVersionsForProduct == null) {
                    continue;
                }

                switch (product) {
                    case ARDISCOVERY_PRODUCT_ARDRONE:
                        // Merge mode copies the stored set, because the instance from getStringSet
                        // must not be modified, and adds the fetched versions, so a stored
                        // blacklist only grows here. Example: stored {3.0.0, 3.1.0} and fetched
                        // {3.1.0, 3.2.0} become {3.0.0, 3.1.0, 3.2.0}.
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_BEBOP, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        // In remote mode the fetched set replaces the stored one, so a version the
                        // server no longer lists stops matching in isBlacklistFirmwareAlertNeeded.
                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_BEBOP, blacklistedVersionsForProduct);
                        break;
                    // Each remaining case repeats the same merge-or-replace logic with its own
                    // key; a change to one of the eleven cases must be copied to the others.
                    case ARDISCOVERY_PRODUCT_BEBOP_2:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_BEBOP2, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_BEBOP2, blacklistedVersionsForProduct);
                        break;
                    case ARDISCOVERY_PRODUCT_EVINRUDE:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_EVINRUDE, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_EVINRUDE, blacklistedVersionsForProduct);
                        break;
                    case ARDISCOVERY_PRODUCT_MINIDRONE:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS, blacklistedVersionsForProduct);
                        break;
                    case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_LIGHT, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_LIGHT, blacklistedVersionsForProduct);
                        break;
                    case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_BRICK, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_BRICK, blacklistedVersionsForProduct);
                        break;
                    case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_HYDROFOIL, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_RS_HYDROFOIL, blacklistedVersionsForProduct);
                        break;
                    case ARDISCOVERY_PRODUCT_JS:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS, blacklistedVersionsForProduct);
                        break;
                    case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS_LIGHT, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS_LIGHT, blacklistedVersionsForProduct);
                        break;
                    case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS_RACE, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_JS_RACE, blacklistedVersionsForProduct);
                        break;
                    case ARDISCOVERY_PRODUCT_SKYCONTROLLER:
                        if (!alsoCheckRemote) {
                            Set<String> existingBlacklist = prefs.getStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_SC, null);
                            HashSet<String> existingBlacklistHashSet;
                            if (existingBlacklist != null) {
                                existingBlacklistHashSet = new HashSet<>(existingBlacklist);
                            } else {
                                existingBlacklistHashSet = new HashSet<>();
                            }
                            existingBlacklistHashSet.addAll(blacklistedVersionsForProduct);

                            blacklistedVersionsForProduct = existingBlacklistHashSet;
                        }

                        editor.putStringSet(SHARED_PREF_BLACKLISTED_FIRMWARE_VERSIONS_SC, blacklistedVersionsForProduct);
                        break;
                    default:
                        break;
                }
            }

            // Every product set is written in one commit after the loop; success means a map was
            // obtained, even if every entry in it was skipped.
            editor.commit();
            operationSucceeded = true;
        }

        return operationSucceeded;
    }

    private static HashMap<ARDISCOVERY_PRODUCT_ENUM, Set<String>> getBlacklistedFirmwareVersions(ARUpdaterDownloader arUpdaterDownloader, boolean alsoCheckRemote) {
        HashMap<ARDISCOVERY_PRODUCT_ENUM, Set<String>> blacklistedFirmwareVersions = null;

        try {
            // Passes alsoCheckRemote straight to getBlacklistedVersionSync; an ARUpdaterException
            // is printed and mapped to null, which checkBlacklistedFirmwareVersions treats as
            // failure.
            blacklistedFirmwareVersions = arUpdaterDownloader.getBlacklistedVersionSync(alsoCheckRemote);
        } catch (ARUpdaterException e) {
            e.printStackTrace();
        }

        return blacklistedFirmwareVersions;
    }
}
