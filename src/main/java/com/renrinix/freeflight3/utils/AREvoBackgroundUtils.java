/*
 * Provides two lookups for the UI. The first turns a product model enum into the drawable resource
 * ID of its background image. The second builds a fixed theme for debugging, with a separate color
 * set for each of ten states, and logs it before returning it. Neither method keeps state between
 * calls, and each theme call creates a new ARTheme.
 */
package com.renrinix.freeflight3.utils;

import android.util.Log;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arutils.R;

public class AREvoBackgroundUtils {

    /**
     * Log tag taken from the simple class name, used by the debug log at the end of
     * getDebugARTheme.
     */
    private static final String TAG = AREvoBackgroundUtils.class.getSimpleName();

    /**
     * Returns a drawable resource ID, not an image; each of the seven listed models gets its own
     * background.
     */
    public static int getBackgroundResourceIdFromProduct(ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM productEnum) {
        int resId;
        // get background image resource ID from product model
        switch (productEnum) {
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_BLAZE:
                resId = R.drawable.product_0900_blaze_background;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_TRAVIS:
                resId = R.drawable.product_0900_travis_background;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_SWAT:
                resId = R.drawable.product_0900_swat_background;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_ORAK:
                resId = R.drawable.product_0900_orak_background;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_NEWZ:
                resId = R.drawable.product_0900_newz_background;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_MCLANE:
                resId = R.drawable.product_0900_mcclane_background;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_MARS:
                resId = R.drawable.product_0900_mars_background;
                break;

            // Every model not listed above, including any added to the enum later, gets the common
            // default background.
            default:
                resId = R.drawable.common_default_background;
        }
        // resId is assigned on every path through the switch, so no initial value is needed.
        return resId;
    }

    /**
     * Builds a new ARTheme on every call, so changes a caller makes to the returned theme do not
     * affect later calls.
     */
    public static ARTheme getDebugARTheme() {
        ARTheme resultTheme = new ARTheme();
        // Marks the theme as having a checked state, matching the five checked color sets assigned
        // below.
        resultTheme.setHasCheckedState(true);

        // Each state takes three packed integer colors named foreground, background and text; the
        // literal values are fixed and carry no other logic.
        int defaultNormalForeground = -65536;
        int defaultNormalBackground = -16711936;
        int defaultNormalText = -16776961;

        // Prehighlighted
        int defaultPrehighlightedForeground = -256;
        int defaultPrehighlightedBackground = -65281;
        int defaultPrehighlightedText = -16711681;

        // Highlighted
        int defaultHighlightedForeground = -16777216;
        int defaultHighlightedBackground = -8388608;
        int defaultHighlightedText = -16744448;

        // Disabled
        int defaultDisabledForeground = -16777088;
        int defaultDisabledBackground = -8355840;
        int defaultDisabledText = -8388480;

        // Disabled prehighlighted
        int defaultDisabledPrehighlightedForeground = -16744320;
        int defaultDisabledPrehighlightedBackground = -8355712;
        int defaultDisabledPrehighlightedText = -4194304;

        // Checked
        // Normal
        int defaultNormalForegroundChecked = -16728064;
        int defaultNormalBackgroundChecked = -16777024;
        int defaultNormalTextChecked = -4145152;

        // Prehighlighted
        int defaultPrehighlightedForegroundChecked = -4194112;
        int defaultPrehighlightedBackgroundChecked = -16727872;
        int defaultPrehighlightedTextChecked = -4144960;

        // Highlighted
        int defaultHighlightedForegroundChecked = -12582912;
        int defaultHighlightedBackgroundChecked = -16760832;
        int defaultHighlightedTextChecked = -16777152;

        // Disabled
        int defaultDisabledForegroundChecked = -12566528;
        int defaultDisabledBackgroundChecked = -12582848;
        int defaultDisabledTextChecked = -16760768;

        // Disabled prehighlighted
        int defaultDisabledPrehighlightedForegroundChecked = -12566464;
        int defaultDisabledPrehighlightedBackgroundChecked = -14680064;
        int defaultDisabledPrehighlightedTextChecked = -16769024;

        // Each ARColorSet takes its triple in foreground, background, text order; swapping
        // arguments here would swap those roles for that state.
        ARColorSet colorSetNormal = new ARColorSet(defaultNormalForeground, defaultNormalBackground, defaultNormalText);
        ARColorSet colorSetPrehighlighted = new ARColorSet(defaultPrehighlightedForeground, defaultPrehighlightedBackground, defaultPrehighlightedText);
        ARColorSet colorSetHighlighted = new ARColorSet(defaultHighlightedForeground, defaultHighlightedBackground, defaultHighlightedText);
        ARColorSet colorSetDisabled = new ARColorSet(defaultDisabledForeground, defaultDisabledBackground, defaultDisabledText);
        ARColorSet colorSetDisabledPrehighlighted = new ARColorSet(defaultDisabledPrehighlightedForeground, defaultDisabledPrehighlightedBackground, defaultDisabledPrehighlightedText);
        ARColorSet colorSetNormalChecked = new ARColorSet(defaultNormalForegroundChecked, defaultNormalBackgroundChecked, defaultNormalTextChecked);
        ARColorSet colorSetPrehighlightedChecked = new ARColorSet(defaultPrehighlightedForegroundChecked, defaultPrehighlightedBackgroundChecked, defaultPrehighlightedTextChecked);
        ARColorSet colorSetHighlightedChecked = new ARColorSet(defaultHighlightedForegroundChecked, defaultHighlightedBackgroundChecked, defaultHighlightedTextChecked);
        ARColorSet colorSetDisabledChecked = new ARColorSet(defaultDisabledForegroundChecked, defaultDisabledBackgroundChecked, defaultDisabledTextChecked);
        ARColorSet colorSetDisabledPrehighlightedChecked = new ARColorSet(defaultDisabledPrehighlightedForegroundChecked, defaultDisabledPrehighlightedBackgroundChecked, defaultDisabledPrehighlightedTextChecked);

        // Each color set goes to the setter of the same name; assigning one to the wrong setter
        // would show another state's colors with no error.
        resultTheme.setColorSetNormal(colorSetNormal);
        resultTheme.setColorSetPrehighlighted(colorSetPrehighlighted);
        resultTheme.setColorSetHighlighted(colorSetHighlighted);
        resultTheme.setColorSetDisabled(colorSetDisabled);
        resultTheme.setColorSetDisabledPrehighlighted(colorSetDisabledPrehighlighted);
        // From here the checked variants are set, one for each unchecked state.
        resultTheme.setColorSetNormalChecked(colorSetNormalChecked);
        resultTheme.setColorSetPrehighlightedChecked(colorSetPrehighlightedChecked);
        resultTheme.setColorSetHighlightedChecked(colorSetHighlightedChecked);
        resultTheme.setColorSetDisabledChecked(colorSetDisabledChecked);
        resultTheme.setColorSetDisabledPrehighlightedChecked(colorSetDisabledPrehighlightedChecked);

        // Logs the whole theme at debug level through its toString, once for each theme built.
        Log.d(TAG, "debugTheme=\n" + resultTheme.toString());
        // The returned theme is the same instance that was logged.
        return resultTheme;
    }


}
