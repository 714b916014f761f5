package com.renrinix.arsdk.argraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Specific tile element dedicated to the welcome screen.
 * Based on the ARButton class, it allows to show or hide the text frame,
 * allows to load a custom view in the frame (you should implement a view dedicated to the academy
 * welcome tile) and can display just one icon on the center.
 */
public class ARWelcomeTile extends ARButton {

    private ARLabel buyLabel;
    private View labelContainer;
    private boolean buyShown = false;
    private Drawable sourceFrameDrawable;
    private boolean onlyCenter = false;

    public ARWelcomeTile(Context context) {
        super(context);
    }

    public ARWelcomeTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ARWelcomeTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflateButton(Context context, ViewGroup root) {
        // Inflate view
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.ar_welcome_tile, root, true);
        // Kept so refreshButtonView can restore the frame after the base class redraws;
        // transformToAcademyTile clears the background but this drawable is still reapplied on the
        // next refresh.
        sourceFrameDrawable = getResources().getDrawable(R.drawable.buy_frame);

        // Get view references
        buyLabel = (ARLabel) findViewById(R.id.buy_text);
        labelContainer = findViewById(R.id.buy_text_container);
        buyLabel.setAndroidBehaviorEnabled(true);
        // Applies the initial buyShown state, so the frame starts hidden until setBuyShown(true).
        updateElements();
    }

    /**
     * Show or hide the buy text frame.
     * @param shown : true for show, false for hide.
     */
    public void setBuyShown(boolean shown) {
        this.buyShown = shown;
        updateElements();
    }

    /**
     * Set the buy text label.
     * @param text : text to display in the frame.
     */
    public void setBuyText(String text) {
        buyLabel.setText(text);
    }

    /**
     * Refresh the view to apply current state.
     */
    private void updateElements() {
        // When a center icon is set the frame stays hidden whatever buyShown says, so setBuyShown
        // cannot bring it back once setCenterIcon has run.
        if (!onlyCenter) {
            labelContainer.setVisibility(buyShown ? View.VISIBLE : View.GONE);
        } else {
            labelContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void resizeView() {
        super.resizeView();
        if (!onlyCenter) {
            // The container's layout params must be margin params, or this cast throws.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) labelContainer.getLayoutParams();
            p.setMargins(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
            labelContainer.setLayoutParams(p);
        } else {
            // Stretching the left icon to fill the tile is what centers it; the right icon and the
            // text frame are hidden so nothing overlaps it.
            leftIcon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            labelContainer.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Left empty so the base class cannot move the icons, which would undo the centered layout.
     */
    @Override
    protected void setIconGravity(ARImageView icon, int gravity) {
        // nothing to do
    }

    @SuppressLint("NewApi")
    @Override
    public void refreshButtonView() {
        super.refreshButtonView();
        // Update the frame to the normal state
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            labelContainer.setBackgroundDrawable(sourceFrameDrawable);
        } else {
            labelContainer.setBackground(sourceFrameDrawable);
        }
    }

    /**
     * Display an icon on the center of the tile.
     * This method will hide the text frame.
     * @param resId : icon resource Id
     */
    public void setCenterIcon(int resId) {
        // Must be set before resizeView so that it takes the center-icon branch.
        onlyCenter = true;
        leftIcon.setImageResource(resId);
        resizeView();
    }

    /**
     * Transform the tile to a tile dedicated to the education app.
     * Set the text frame to the same size as the tile.
     * Add the custom view in the frame.
     * @param customView : view to add in text frame
     * @return boolean : get the result of the transformation
     */
    public boolean transformToAcademyTile(View customView) {
        boolean ret = false;
        // Only a FrameLayout container can host the custom view; otherwise nothing changes and
        // false is returned.
        if (labelContainer instanceof FrameLayout) {
            if (customView != null) {
                // Right and bottom padding set to zero so the frame spans the tile from its left
                // and top padding onward.
                setTextPadding(textPaddingLeft, textPaddingTop, 0, 0);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) labelContainer.getLayoutParams();
                p.setMargins(0, 0, 0, 0);
                labelContainer.setLayoutParams(p);
                labelContainer.setPadding(0, 0, 0, 0);
                labelContainer.setVisibility(VISIBLE);
                // Resource id 0 removes the buy frame background so the custom view shows alone.
                labelContainer.setBackgroundResource(0);
                final FrameLayout frameLayout = (FrameLayout) labelContainer;
                // Any previous content, including an earlier custom view, is dropped, so repeated
                // calls keep only the last view.
                frameLayout.removeAllViews();
                frameLayout.addView(customView);
                ret = true;
            }
        }
        return ret;
    }
}
