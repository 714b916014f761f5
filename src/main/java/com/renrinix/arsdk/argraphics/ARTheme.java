/*
 * Stores ten color sets in one array: five states plus their checked variants at index + CHECKED.
 * Two flags decide whether the prehighlighted and checked variants are ever chosen. getColorSet
 * turns a view state into an index in that array, and getNormalDrawable recolors a bitmap with the
 * normal set. The whole theme travels through a Parcel as plain ints. The static walks push a
 * theme or an inverted flag down a view hierarchy, stopping at each ARThemeProtocol view, which
 * handles its own children.
 */
package com.renrinix.arsdk.argraphics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Colors of a themed widget for each of its states. Every state has an {@link ARColorSet}
 * (foreground, background, text). The prehighlighted sets (keyboard or D-pad focus) are used only
 * when {@link #setHasPrehighlightedState(boolean)} is on, the checked sets only when
 * {@link #setHasCheckedState(boolean)} is on; otherwise a focused view shows its normal set and a
 * checked view shows its highlighted set.
 */
public class ARTheme implements Parcelable {

    /**
     * Lets a caller theme some views of a hierarchy its own way while
     * {@link ARTheme#recursivelyApplyARTheme(View, ARTheme, ThemeApplicator, ARCustomTheme)} walks
     * it.
     */
    public interface ThemeApplicator {
        /**
         * Called for each view of the walked hierarchy.
         *
         * @param view the view met
         * @param theme the theme being applied
         * @param customTheme the custom colors given to the walk, may be null
         * @return true when the view has been fully themed here: the walk then neither themes it
         *         nor enters its children
         */
        boolean applyTheme(View view, ARTheme theme, ARCustomTheme customTheme);
    }

    /**
     * Index layout: 0 to 4 are the unchecked states and 5 to 9 their checked variants; for
     * example, DISABLED_PREHIGHLIGHTED + CHECKED is 9.
     */
    private static final int NORMAL = 0;
    private static final int HIGHLIGHTED = 1;
    private static final int PREHIGHLIGHTED = 2;
    private static final int DISABLED = 3;
    private static final int DISABLED_PREHIGHLIGHTED = 4;
    /** Added to one of the indexes above to get its checked variant. */
    private static final int CHECKED = 5;
    /**
     * Must stay at twice CHECKED; the parcel code reads and writes exactly this many sets.
     */
    private static final int SET_COUNT = 10;

    private final ARColorSet[] colorSets = new ARColorSet[SET_COUNT];
    private boolean hasPrehighlightedState = false;
    private boolean hasCheckedState = false;

    /**
     * Default theme: white on black with white text, black on white when highlighted, grey when
     * disabled. The checked sets start as copies of their unchecked sets.
     */
    public ARTheme() {
        colorSets[NORMAL] = ARColorSet.getNeutralColorSet();
        colorSets[HIGHLIGHTED] = new ARColorSet(0xFF000000, 0xFFFFFFFF, 0xFF000000);
        colorSets[PREHIGHLIGHTED] = new ARColorSet(0xFFFFFFFF, 0xFF444444, 0xFFFFFFFF);
        colorSets[DISABLED] = new ARColorSet(0xFF888888, 0xFF222222, 0xFF888888);
        colorSets[DISABLED_PREHIGHLIGHTED] = new ARColorSet(0xFF888888, 0xFF444444, 0xFF888888);
        // Fills indexes 5 to 9 from indexes 0 to 4, so each checked set starts with the colors of
        // its unchecked set.
        for (int i = 0; i < CHECKED; i++) {
            colorSets[i + CHECKED] = new ARColorSet(colorSets[i]);
        }
    }

    /**
     * Deep copy: changing the copy's color sets does not change the source.
     */
    public ARTheme(int normalForeground, int normalBackground, int normalText, int highlightedForeground, int highlightedBackground,
                   int highlightedText, int disabledForeground, int disabledBackground, int disabledText) {
        // this() first builds every set, so the prehighlighted and disabled-prehighlighted sets
        // keep their defaults; only the normal, highlighted and disabled sets take the arguments.
        this();
        colorSets[NORMAL] = new ARColorSet(normalForeground, normalBackground, normalText);
        colorSets[HIGHLIGHTED] = new ARColorSet(highlightedForeground, highlightedBackground, highlightedText);
        colorSets[DISABLED] = new ARColorSet(disabledForeground, disabledBackground, disabledText);
        // The checked sets are rebuilt so they follow the new unchecked colors rather than the
        // defaults.
        for (int i = 0; i < CHECKED; i++) {
            colorSets[i + CHECKED] = new ARColorSet(colorSets[i]);
        }
    }

    /**
     * Each entry becomes a new ARColorSet object built from the source's set, and both flags are
     * carried over.
     */
    public ARTheme(ARTheme source) {
        for (int i = 0; i < SET_COUNT; i++) {
            colorSets[i] = new ARColorSet(source.colorSets[i]);
        }
        hasPrehighlightedState = source.hasPrehighlightedState;
        hasCheckedState = source.hasCheckedState;
    }

    protected ARTheme(Parcel in) {
        // Reads 32 ints (three per set for ten sets, then the two flags as 0 or 1), in the order
        // writeToParcel writes them.
        for (int i = 0; i < SET_COUNT; i++) {
            colorSets[i] = new ARColorSet(in.readInt(), in.readInt(), in.readInt());
        }
        hasPrehighlightedState = in.readInt() != 0;
        hasCheckedState = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: foreground, background, text of each set.
        for (ARColorSet set : colorSets) {
            dest.writeInt(set.getForegroundColor());
            dest.writeInt(set.getBackgroundColor());
            dest.writeInt(set.getTextColor());
        }
        dest.writeInt(hasPrehighlightedState ? 1 : 0);
        dest.writeInt(hasCheckedState ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator used by Parcel to rebuild themes through the Parcel constructor.
     */
    public static final Parcelable.Creator<ARTheme> CREATOR = new Parcelable.Creator<ARTheme>() {
        public ARTheme createFromParcel(Parcel in) {
            return new ARTheme(in);
        }

        public ARTheme[] newArray(int size) {
            return new ARTheme[size];
        }
    };

    /**
     * Getters return the stored set objects themselves, not copies.
     */
    public ARColorSet getColorSetNormal() { return colorSets[NORMAL]; }
    public ARColorSet getColorSetHighlighted() { return colorSets[HIGHLIGHTED]; }
    public ARColorSet getColorSetPrehighlighted() { return colorSets[PREHIGHLIGHTED]; }
    public ARColorSet getColorSetDisabled() { return colorSets[DISABLED]; }
    public ARColorSet getColorSetDisabledPrehighlighted() { return colorSets[DISABLED_PREHIGHLIGHTED]; }
    public ARColorSet getColorSetNormalChecked() { return colorSets[NORMAL + CHECKED]; }
    public ARColorSet getColorSetHighlightedChecked() { return colorSets[HIGHLIGHTED + CHECKED]; }
    public ARColorSet getColorSetPrehighlightedChecked() { return colorSets[PREHIGHLIGHTED + CHECKED]; }
    public ARColorSet getColorSetDisabledChecked() { return colorSets[DISABLED + CHECKED]; }
    public ARColorSet getColorSetDisabledPrehighlightedChecked() { return colorSets[DISABLED_PREHIGHLIGHTED + CHECKED]; }

    /*
     * The setters keep the given object itself, so a set given to two themes (or to two states)
     * is shared: changing it later changes both.
     */
    public void setColorSetNormal(ARColorSet set) { colorSets[NORMAL] = set; }
    public void setColorSetHighlighted(ARColorSet set) { colorSets[HIGHLIGHTED] = set; }
    public void setColorSetPrehighlighted(ARColorSet set) { colorSets[PREHIGHLIGHTED] = set; }
    public void setColorSetDisabled(ARColorSet set) { colorSets[DISABLED] = set; }
    public void setColorSetDisabledPrehighlighted(ARColorSet set) { colorSets[DISABLED_PREHIGHLIGHTED] = set; }
    public void setColorSetNormalChecked(ARColorSet set) { colorSets[NORMAL + CHECKED] = set; }
    public void setColorSetHighlightedChecked(ARColorSet set) { colorSets[HIGHLIGHTED + CHECKED] = set; }
    public void setColorSetPrehighlightedChecked(ARColorSet set) { colorSets[PREHIGHLIGHTED + CHECKED] = set; }
    public void setColorSetDisabledChecked(ARColorSet set) { colorSets[DISABLED + CHECKED] = set; }
    public void setColorSetDisabledPrehighlightedChecked(ARColorSet set) { colorSets[DISABLED_PREHIGHLIGHTED + CHECKED] = set; }

    public boolean hasPrehighlightedState() {
        return hasPrehighlightedState;
    }

    /**
     * Changes only which set getColorSet picks; views already drawn are not refreshed by this.
     */
    public void setHasPrehighlightedState(boolean hasPrehighlightedState) {
        this.hasPrehighlightedState = hasPrehighlightedState;
    }

    public boolean hasCheckedState() {
        return hasCheckedState;
    }

    public void setHasCheckedState(boolean hasCheckedState) {
        this.hasCheckedState = hasCheckedState;
    }

    /**
     * The color set a view shows in the given state. Pressed wins over focused; a disabled view is
     * never shown pressed.
     */
    public ARColorSet getColorSet(boolean enabled, boolean pressed, boolean focused, boolean checked) {
        // Example: enabled, not pressed and focused gives NORMAL (0) with hasPrehighlightedState
        // off, and PREHIGHLIGHTED (2) with it on; pressed gives HIGHLIGHTED even when focused.
        int index;
        if (!enabled) {
            index = (focused && hasPrehighlightedState) ? DISABLED_PREHIGHLIGHTED : DISABLED;
        } else if (pressed) {
            index = HIGHLIGHTED;
        } else if (focused && hasPrehighlightedState) {
            index = PREHIGHLIGHTED;
        } else {
            index = NORMAL;
        }
        // With hasCheckedState on, a checked view shifts to the checked variant; for example,
        // disabled and focused with both flags on gives 4 + 5 = 9. With it off, an enabled view
        // jumps to HIGHLIGHTED whatever index it had, and a disabled view keeps its disabled set.
        if (checked) {
            if (hasCheckedState) {
                index += CHECKED;
            } else if (enabled) {
                index = HIGHLIGHTED;
            }
        }
        return colorSets[index];
    }

    /**
     * Returns a copy of the bitmap whose colors are mapped with the normal color set as
     * {@link ARThemeToAndroidUtils} maps themed drawables: white parts take the foreground color,
     * black parts the background color (swapped when inverted).
     */
    public BitmapDrawable getNormalDrawable(Bitmap bitmap, boolean inverted) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels copies the colors into this array, so the mapping below leaves the source
        // bitmap unchanged.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ARThemeToAndroidUtils.mapColors(pixels, getColorSetNormal(), inverted);
        // A new ARGB_8888 bitmap is built from the mapped pixels, and the drawable uses the
        // application's resources.
        Bitmap themed = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(ARApplication.getAppContext().getResources(), themed);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof ARTheme) {
            ARTheme other = (ARTheme) o;
            // Equal when both flags match and the ten sets are equal pairwise, as Arrays.equals
            // compares them with ARColorSet.equals.
            equal = (hasPrehighlightedState == other.hasPrehighlightedState)
                    && (hasCheckedState == other.hasCheckedState)
                    && Arrays.equals(colorSets, other.colorSets);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Starts from the flags (0 to 3) and folds in the three colors of every set in array
        // order, 30 ints in all.
        int hash = (hasPrehighlightedState ? 1 : 0) + (hasCheckedState ? 2 : 0);
        for (ARColorSet set : colorSets) {
            hash = 31 * hash + set.getForegroundColor();
            hash = 31 * hash + set.getBackgroundColor();
            hash = 31 * hash + set.getTextColor();
        }
        return hash;
    }

    @Override
    public String toString() {
        // Only three of the ten sets appear in the text.
        return "normal [" + getColorSetNormal() + "], highlighted [" + getColorSetHighlighted()
                + "], disabled [" + getColorSetDisabled() + "]";
    }

    /**
     * Applies the theme to the view and its descendants.
     * @see #recursivelyApplyARTheme(View, ARTheme, ThemeApplicator, ARCustomTheme)
     */
    public static void recursivelyApplyARTheme(View view, ARTheme theme) {
        // Passes no applicator and no custom colors, and themes the root too.
        recursivelyApplyARTheme(view, theme, null, null, true);
    }

    /**
     * Same as {@link #recursivelyApplyARTheme(View, ARTheme)}; with applyToRoot false the view
     * itself is not themed, only its descendants (a themed widget calls this from its own
     * setARTheme).
     */
    public static void recursivelyApplyARTheme(View view, ARTheme theme, boolean applyToRoot) {
        recursivelyApplyARTheme(view, theme, null, null, applyToRoot);
    }

    public static void recursivelyApplyARTheme(View view, ARTheme theme, ThemeApplicator applicator) {
        recursivelyApplyARTheme(view, theme, applicator, null, true);
    }

    /**
     * Walks the hierarchy from view. Each view is first offered to the applicator (if any); when
     * it does not take it, an {@link ARThemeProtocol} view gets setARTheme(theme) and is left to
     * theme its own children, any other ViewGroup is entered. The root's children are always
     * entered.
     */
    public static void recursivelyApplyARTheme(View view, ARTheme theme, ThemeApplicator applicator,
                                               ARCustomTheme customTheme) {
        recursivelyApplyARTheme(view, theme, applicator, customTheme, true);
    }

    private static void recursivelyApplyARTheme(View view, ARTheme theme, ThemeApplicator applicator,
                                                ARCustomTheme customTheme, boolean applyToRoot) {
        if (view == null) {
            return;
        }
        // With applyToRoot false the root is not handled here: the caller already did it, or the
        // root is the themed widget itself.
        if (applyToRoot) {
            applyToView(view, theme, applicator, customTheme);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A child is entered only when applyToView says so, that is, for a plain ViewGroup
                // the applicator did not take; an ARThemeProtocol child has just received
                // setARTheme and themes its own children.
                if (applyToView(child, theme, applicator, customTheme)) {
                    // The child was handled just above, so the recursive call skips it as root.
                    recursivelyApplyARTheme(child, theme, applicator, customTheme, false);
                }
            }
        }
    }

    /**
     * @return true when the walk should go on into the view's children
     */
    private static boolean applyToView(View view, ARTheme theme, ThemeApplicator applicator,
                                       ARCustomTheme customTheme) {
        // There are three outcomes: the applicator took the view (stop), an ARThemeProtocol view
        // is themed (stop), or anything else is entered when it is a ViewGroup.
        boolean enterChildren = false;
        if (applicator != null && applicator.applyTheme(view, theme, customTheme)) {
            enterChildren = false;
        } else if (view instanceof ARThemeProtocol) {
            ((ARThemeProtocol) view).setARTheme(theme);
        } else {
            // Plain views that are not groups get nothing from this walk.
            enterChildren = (view instanceof ViewGroup);
        }
        return enterChildren;
    }

    /**
     * Sets the inverted flag on the descendants of view (not on view itself, whose setInverted is
     * the usual caller). An {@link ARThemeProtocol} descendant passes it on to its own children.
     */
    public static void recursivelyApplyInverted(View view, boolean inverted) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // The walk stops at an ARThemeProtocol child, whose setInverted decides whether to
                // go on, as ARTableViewCell does by calling this method.
                if (child instanceof ARThemeProtocol) {
                    ((ARThemeProtocol) child).setInverted(inverted);
                } else {
                    // Other children are walked through; for a child that is not a ViewGroup the
                    // instanceof check ends the recursion.
                    recursivelyApplyInverted(child, inverted);
                }
            }
        }
    }
}
