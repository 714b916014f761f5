/*
 * Implements one row of the media list: it inflates its layout, caches the child views, gives each
 * icon a fixed image and each label and icon a theme, then exposes setters for date, time, size,
 * duration, thumbnail and product icon. Each constructor runs the same initialization right after
 * its superclass constructor. The selection checkbox does not take clicks, so its state changes
 * only through toggleCheckBox or through the view returned by getSelectionRow.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTableViewCell;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.Media.ARMediaTheme;
import com.renrinix.freeflight3.Media.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class ARMediaMenuCell extends ARTableViewCell
{
    @SuppressWarnings("unused")
    private static final String TAG = ARMediaMenuCell.class.getSimpleName();
    
    private ARLabel dateLabel;
    private ARImageView productImage;
    
    private ARLabel sizeLabel;
    private ARLabel durationLabel;
    private ARImageView sizeImage;
    private ARImageView durationImage;
    
    private ARLabel timeLabel;
    private ARImageView playIcon;
    private ARImageView thumbnail;
    private ARCheckBox selectionRow;
    
    public ARMediaMenuCell(Context context)
    {
        super(context);
        initARMediaMenuCell(context, null);
    }
    
    public ARMediaMenuCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initARMediaMenuCell(context, attrs);
    }
    
    public ARMediaMenuCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initARMediaMenuCell(context, attrs);
    }
    
    /**
     * Must run before any setter, since every setter dereferences a child view found here; it ends
     * with refreshCell so the new cell is drawn with its current theme.
     */
    private void initARMediaMenuCell(Context context, AttributeSet attrs)
    {
        // Get the layout inflater
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.armediastorage_mediacell, this, true);
        
        dateLabel = (ARLabel) findViewById(R.id.dateLabel);
        timeLabel = (ARLabel) findViewById(R.id.timeLabel);
        sizeLabel = (ARLabel) findViewById(R.id.sizeLabel);
        durationLabel = (ARLabel) findViewById(R.id.durationLabel);
        
        productImage = (ARImageView) findViewById(R.id.iconProduct);
        
        sizeImage = (ARImageView) findViewById(R.id.mediaSizeIcon);
        durationImage = (ARImageView) findViewById(R.id.mediaDurationIcon);
        playIcon = (ARImageView) findViewById(R.id.playIcon);
        
        thumbnail = (ARImageView) findViewById(R.id.mediaThumbnail);
        selectionRow = (ARCheckBox) findViewById(R.id.switchCheckBox);
        
        playIcon.setImageResource(R.drawable.media_icn_play);
        sizeImage.setImageResource(R.drawable.common_icn_size);
        durationImage.setImageResource(R.drawable.common_icn_duration);
        
        selectionRow.setCheckedImage(getResources().getDrawable(R.drawable.media_icn_check_selected));
        selectionRow.setUncheckedImage(getResources().getDrawable(R.drawable.media_icn_check));
        // With the checkbox neither focusable nor clickable, a tap on the row is not consumed by
        // it and its checked state changes only from code.
        selectionRow.setFocusable(false);
        selectionRow.setClickable(false);
        
        dateLabel.setARTheme(ApplicationTheme.getListScreenPrimaryTextTheme());
        timeLabel.setARTheme(ApplicationTheme.getListScreenColoredTextTheme());
        sizeLabel.setARTheme(ApplicationTheme.getListScreenSecondaryTextTheme());
        durationLabel.setARTheme(ApplicationTheme.getListScreenSecondaryTextTheme());
        
        // Only the date and time labels get the custom font; the size and duration labels keep
        // their default.
        ARFontUtils.applyFont(getContext(), dateLabel);
        ARFontUtils.applyFont(getContext(), timeLabel);
        
        dateLabel.setAndroidBehaviorEnabled(true);
        timeLabel.setAndroidBehaviorEnabled(true);
        sizeLabel.setAndroidBehaviorEnabled(true);
        durationLabel.setAndroidBehaviorEnabled(true);
        
        productImage.setARTheme(ApplicationTheme.getListScreenSecondaryTextTheme());
        sizeImage.setARTheme(ApplicationTheme.getListScreenSecondaryTextTheme());
        durationImage.setARTheme(ApplicationTheme.getListScreenSecondaryTextTheme());
        
        // The thumbnail opts out of theming and is handed whatever theme the cell holds at this
        // point, the inherited field that setARTheme later replaces.
        thumbnail.setApplyTheme(false);
        thumbnail.setARTheme(theme);
        
        playIcon.setARTheme(ARMediaTheme.playIconTheme());
        
        selectionRow.setARTheme(ApplicationTheme.getListScreenCheckboxTheme());
        
        refreshCell();
    }
    
    /**
     * Stores the theme in the inherited field and redraws through refreshCell without calling the
     * superclass implementation.
     */
    @Override
    public void setARTheme(ARTheme theme)
    {
        this.theme = theme;
        
        refreshCell();
    }
    
    public void setProductImage(int resId)
    {
        productImage.setImageResource(resId);
    }
    
    public ARImageView getProductImage()
    {
        return productImage;
    }
    
    public void setProductThemedImage(Drawable imageDrawable)
    {
        productImage.setThemedDrawable(imageDrawable);
    }
    
    public void setDateText(String text)
    {
        dateLabel.setTextAndRefresh(text);
    }
    
    public String getDateText()
    {
        return dateLabel.getText().toString();
    }
    
    public void setSizeText(String text)
    {
        sizeLabel.setTextAndRefresh(text);
    }
    
    public void setDurationText(String text)
    {
        durationLabel.setTextAndRefresh(text);
    }
    
    public void setTimeText(String text)
    {
        timeLabel.setTextAndRefresh(text);
    }
    
    public String getTimeText()
    {
        return timeLabel.getText().toString();
    }
    
    public void setThumbnail(Drawable image)
    {
        thumbnail.setImageDrawable(image);
    }
    
    /**
     * Returns the live child view, so callers can change the thumbnail directly.
     */
    public ARImageView getThumbnail()
    {
        return this.thumbnail;
    }
    
    public ARCheckBox getSelectionRow()
    {
        return selectionRow;
    }
    
    public void setPlayIconVisible(boolean visible)
    {
        // GONE rather than INVISIBLE removes the icon from layout, so it takes up no space while
        // hidden.
        playIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    public void setDurationVisible(boolean visible)
    {
        // Icon and label always share one visibility, so the duration is never half shown.
        int i = visible ? View.VISIBLE : View.GONE;
        durationImage.setVisibility(i);
        durationLabel.setVisibility(i);
    }
    
    /**
     * Flips the selection and returns the new state, e.g. an unchecked row becomes checked and
     * true is returned.
     */
    public boolean toggleCheckBox()
    {
        selectionRow.setChecked(!selectionRow.isChecked());
        
        return selectionRow.isChecked();
    }
}
