/*
 * A sidebar list cell with a title label, a left image and a right-hand frame whose image shows a
 * signal level, a check mark or a lock. Each constructor inflates the layout into this view and
 * looks up the four child views, then applies the application theme and refreshes the cell. The
 * right frame's visibility is set apart from the right image, so callers combine setSignalLevel,
 * setIsLocked, hideSignalLevel and setRightFrameVisible to show or hide it.
 */
package com.renrinix.freeflight3.menusmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTableViewCell;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

@SuppressLint("NewApi")
public class ARMainNavigationCell extends ARTableViewCell implements View.OnFocusChangeListener {
    
    /**
     * Each level maps to its own drawable in setSignalLevel; LOW alone is drawn with the red
     * sidebar theme.
     */
    public static enum SIGNAL_LEVEL {
        SIGNAL_LEVEL_LOW,
        SIGNAL_LEVEL_MEDIUM,
        SIGNAL_LEVEL_HIGH
    }
    
    private ARLabel titleLabel;
    private ARImageView leftImageView;
    private ARImageView rightImageView;
    private View rightFrame;
    
    public ARMainNavigationCell(Context context) {
        super(context);
        initARMainNavigationCell(context, null);
    }
    
    public ARMainNavigationCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARMainNavigationCell(context, attrs);
    }
    
    public ARMainNavigationCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARMainNavigationCell(context, attrs);
    }
    
    /**
     * Because inflate attaches the layout to this cell, findViewById on the cell finds the
     * children at once; every setter below uses these fields without a null check, so they must be
     * looked up here.
     */
    private void initARMainNavigationCell(Context context, AttributeSet attrs) {
        LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE );
        mInflater.inflate(R.layout.armainnavigationcell_layout, this, true);
        setOnFocusChangeListener(this);
        
        
        titleLabel = (ARLabel) findViewById(R.id.armnc_title_label);
        leftImageView = (ARImageView) findViewById(R.id.armnc_left_image);
        rightImageView = (ARImageView) findViewById(R.id.armnc_right_image);
        rightFrame = (View) findViewById(R.id.armnc_right_frame);
        
        setApplicationARTheme ();
        
        refreshCell();
    }
    
    public void setFont(Typeface fontToSet) {
        titleLabel.setTypeface(fontToSet);
    }
    
    public void setText(int resId) {
        titleLabel.setTextAndRefresh(resId);
    }
    
    public void setText(String text) {
        titleLabel.setTextAndRefresh(text);
    }
    
    public void setLeftImage(int resId) {
        leftImageView.setImageResource(resId);
    }
    public ARImageView getLeftImage() {
        return leftImageView;
    }
    
    public void setLeftImageTheme(ARTheme fontColor)
    {
        leftImageView.setARTheme(fontColor);
    }
    
    
    /**
     * Makes the right frame visible first, then picks icon and theme by level: HIGH and MEDIUM
     * share the normal right-image theme and LOW uses the red one. A null level throws when the
     * switch reads it.
     */
    public void setSignalLevel (SIGNAL_LEVEL level)
    {
        rightFrame.setVisibility(VISIBLE);
        
        switch (level)
        {
            case SIGNAL_LEVEL_HIGH:
                rightImageView.setImageResource(R.drawable.common_icn_signal_high);
                rightImageView.setARTheme(ApplicationTheme.getSidebarRightImageTheme ());
                break;
            case SIGNAL_LEVEL_MEDIUM:
                rightImageView.setImageResource(R.drawable.common_icn_signal_medium);
                rightImageView.setARTheme(ApplicationTheme.getSidebarRightImageTheme ());
                break;
            case SIGNAL_LEVEL_LOW:
                rightImageView.setImageResource(R.drawable.common_icn_signal_low);
                rightImageView.setARTheme(ApplicationTheme.getSidebarRedRightImageTheme ());
                break;
            default:
                break;
        }
    }
    
    /**
     * Only swaps the right image to a check mark in the normal theme; it leaves the frame's
     * visibility as it is, and false changes nothing, so an earlier icon stays.
     */
    public void setIsCurrentDevice (boolean isCurrent)
    {
        if (isCurrent)
        {
            rightImageView.setImageResource(R.drawable.common_icn_check);
            rightImageView.setARTheme(ApplicationTheme.getSidebarRightImageTheme ());
        }
    }
    
    /**
     * When true, shows the frame with the platform lock icon in the blue theme; false does nothing
     * and does not clear an earlier lock icon.
     */
    public void setIsLocked (boolean isLocked)
    {
        if (isLocked)
        {
            rightFrame.setVisibility(VISIBLE);
            rightImageView.setImageResource(android.R.drawable.ic_lock_lock);
            rightImageView.setARTheme(ApplicationTheme.getSidebarLeftImageBlueTheme ());
        }
    }
    
    /**
     * Hides the whole right frame, whichever icon it holds; the image is kept and shows again when
     * the frame is made visible.
     */
    public void hideSignalLevel()
    {
        rightFrame.setVisibility(GONE);
    }
    
    public void setRightFrameVisible(boolean visible)
    {
        if (visible)
        {
            rightFrame.setVisibility(VISIBLE);
        }
        else
        {
            rightFrame.setVisibility(GONE);
        }
    }
    
    /**
     * The cell registers itself as this listener during init, and focus changes have no effect
     * here.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }
}
