/*
 * A themed loading panel: it inflates a fixed layout into itself, keeps references to its two
 * texts, two buttons, progress bar, spinner and two coloured frames, and hands them out through
 * getters. Theme and inverted state are pushed down to the buttons, progress bar and spinner. The
 * two frames are painted here by refreshFrameView from the theme's normal or disabled colour set,
 * swapped when inverted. That repaint runs at setup, on setInverted, on setBackgroundResource and
 * on a window focus change.
 */
package com.renrinix.freeflight3.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARProgressBar;
import com.renrinix.arsdk.argraphics.ARSpinner;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.ARThemeProtocol;
import com.renrinix.freeflight3.arutils.R;

public class ARLoadingView extends FrameLayout implements ARThemeProtocol {

    /*
     * Attributes
     */

    private boolean inverted = false;
    /**
     * Null until setup assigns a default theme; refreshFrameView paints nothing while it is null.
     */
    private ARTheme theme;

    /*
     * Layout child elements
     */
    private TextView topText;
    private TextView bottomText;
    private ARSpinner spinner;
    private ARButton leftButton;
    private ARButton rightButton;
    private ARProgressBar progressBar;
    private View backgroundFrame;
    private View foregroundFrame;

    /*
     * Default Constructors
     */

    public ARLoadingView(Context context) {
        super(context);

        // All three constructors end in the same setup, so the children and the default theme
        // exist however the view is built.
        initLoadingView();
    }

    public ARLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLoadingView();
    }

    public ARLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initLoadingView();
    }

    /*
     * Override
     */

    @Override
    public void setARTheme(ARTheme themeToSet) {
        // The frames are not repainted here; they pick up the new theme at the next setInverted,
        // setBackgroundResource or window focus change.
        this.theme = themeToSet;

        this.leftButton.setARTheme(this.theme);
        this.rightButton.setARTheme(this.theme);
        this.progressBar.setARTheme(this.theme);
        this.spinner.setARTheme(this.theme);
    }

    @Override
    public void setInverted(boolean invertedToSet) {
        this.inverted = invertedToSet;

        this.leftButton.setInverted(invertedToSet);
        this.rightButton.setInverted(invertedToSet);
        this.progressBar.setInverted(invertedToSet);
        this.spinner.setInverted(invertedToSet);

        // Repainting is needed because the frames are coloured here rather than by the children
        // that were just inverted.
        this.refreshFrameView();
    }

    @Override
    public boolean isInverted() {
        return this.inverted;
    }

    public ARTheme getARTheme() {
        return this.theme;
    }

    public TextView getBottomText() {
        return this.bottomText;
    }

    public TextView getTopText() {
        return this.topText;
    }

    public ARSpinner getSpinner() {
        return this.spinner;
    }

    public ARButton getLeftButton() {
        return this.leftButton;
    }

    public ARButton getRightButton() {
        return this.rightButton;
    }

    public ARProgressBar getProgressBar() {
        return this.progressBar;
    }

    public View getBackgroundFrame() {
        return this.backgroundFrame;
    }

    public View getForegroundFrame() {
        return this.foregroundFrame;
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Repaints the frames after the base call, using the current enabled and inverted state.
        super.setBackgroundResource(resid);

        this.refreshFrameView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // A focus change is one point where the frames catch up with the enabled state, since
        // setEnabled itself is not overridden here.
        this.refreshFrameView();

        super.onWindowFocusChanged(hasWindowFocus);
    }

    private void initLoadingView() {
        // FrameLayout skips its own drawing by default; clearing that flag lets this view draw.
        this.setWillNotDraw(false);

        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the attached root makes the layout's children its
        // descendants, so the lookups below find them; each cast assumes the layout has that view
        // type under that id.
        mInflater.inflate(R.layout.arloadingview_layout, this, true);

        this.topText = (TextView) this.findViewById(R.id.arloadingview_top_text);
        this.bottomText = (TextView) this.findViewById(R.id.arloadingview_bottom_text);
        this.leftButton = (ARButton) this.findViewById(R.id.arloadingview_left_arbutton);
        this.rightButton = (ARButton) this.findViewById(R.id.arloadingview_right_arbutton);
        this.foregroundFrame = this.findViewById(R.id.arloadingview_foreground_frame);
        this.backgroundFrame = this.findViewById(R.id.arloadingview_background_frame);
        this.progressBar = (ARProgressBar) this.findViewById(R.id.arloadingview_arprogressbar);
        this.spinner = (ARSpinner) this.findViewById(R.id.arloadingview_spinner);

        // Both text lines start with the same resource string, upper-cased using the default
        // locale.
        this.topText.setText(getResources().getString(R.string.UT000002).toUpperCase());
        this.bottomText.setText(getResources().getString(R.string.UT000002).toUpperCase());
        this.leftButton.setText(getResources().getString(R.string.UT000001).toUpperCase());
        this.rightButton.setText(getResources().getString(R.string.UT000000).toUpperCase());

        // Set before the theme so that the first repaint uses the normal colour set.
        this.setEnabled(true);

        // The theme must exist before refreshFrameView runs, or that first repaint is skipped.
        this.setApplicationARTheme();
        this.refreshFrameView();
    }

    private void setApplicationARTheme() {
        this.setARTheme(new ARTheme());
    }

    private void refreshFrameView() {
        if (this.theme != null) {
            // init the frames colors
            int beColor, foColor;

            // An enabled view takes the normal colour set, a disabled one takes the disabled set.
            if (this.isEnabled() == true) {
                beColor = theme.getColorSetNormal().getBackgroundColor();
                foColor = theme.getColorSetNormal().getForegroundColor();
            } else {
                beColor = theme.getColorSetDisabled().getBackgroundColor();
                foColor = theme.getColorSetDisabled().getForegroundColor();
            }

            // inverted colors ?
            if (this.isInverted() == true) {
                // When inverted, the background frame gets the set's foreground colour and the
                // foreground frame gets its background colour.
                int colorSaved = beColor;
                beColor = foColor;
                foColor = colorSaved;
            }

            // set the frames colors
            this.backgroundFrame.setBackgroundColor(beColor);
            this.foregroundFrame.setBackgroundColor(foColor);
        }
    }

}
