/*
 * Builds the filter bar for the media list from an inflated layout: three mutually exclusive
 * media-type checkboxes (video, photo, all), product checkboxes given per-product icons, a label
 * summarizing media counts and a storage bar. A click on any media-type box goes through one
 * shared listener, which checks the clicked box, unchecks the other two and then notifies the
 * registered OnFilterViewListener. That listener can read the result back with getFilterType.
 * setFilterType drives the same path by simulating a click, and updateSizeInfo fills the storage
 * bar that the two size getters read back.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARMediaStorage.ARMediaStorageListAdapter.FilterType;
import com.renrinix.freeflight3.Media.R;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ARMediaFilterView extends RelativeLayout
{
    private final ARLabel centerLabel;
    private final ARCheckBox videoCheckbox;
    private final ARCheckBox photoCheckbox;
    private final ARCheckBox allCheckbox;
    
    private final ProgressBar freeSpaceProgressBar;
    private final TextView freeSpaceTextView;
    
    /**
     * Filled in the constructor in layout order; checkbox i is paired with products[i], so both
     * orders must match, and only as many products as there are checkboxes are read.
     */
    private final List<ARCheckBox> productFiltersCheckboxes;
    private final ARDISCOVERY_PRODUCT_ENUM[] products = { ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE };
    
    /**
     * Fired after each click on a media-type checkbox, once all three boxes have been updated.
     */
    public interface OnFilterViewListener
    {
        public void onCheckboxStateChange();
    }
    
    private OnFilterViewListener filterViewListener;
    
    public ARMediaFilterView(Context context)
    {
        this(context, null);
    }
    
    public ARMediaFilterView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public ARMediaFilterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // Inflation must come first: the font and theme calls and every findViewById below work on
        // the children attached here.
        LayoutInflater.from(context).inflate(R.layout.mediafilter_view, this, true);
        FontUtils.applyFont(context, this);
        
        ARTheme.recursivelyApplyARTheme(this, ApplicationTheme.getListScreenBarItemTheme());
        
        centerLabel = (ARLabel) findViewById(R.id.media_count_center_label);
        
        productFiltersCheckboxes = new ArrayList<ARCheckBox>();
        
        productFiltersCheckboxes.add((ARCheckBox) findViewById(R.id.arDroneCheckBox));
        productFiltersCheckboxes.add((ARCheckBox) findViewById(R.id.jumpSumoCheckBox));
        productFiltersCheckboxes.add((ARCheckBox) findViewById(R.id.miniDroneCheckBox));
        
        videoCheckbox = (ARCheckBox) findViewById(R.id.videoCheckBox);
        photoCheckbox = (ARCheckBox) findViewById(R.id.photoCheckBox);
        allCheckbox = (ARCheckBox) findViewById(R.id.allMediaCheckBox);
        
        freeSpaceProgressBar = (ProgressBar) findViewById(R.id.free_space_progressbar);
        freeSpaceTextView = (TextView) findViewById(R.id.free_space_textview);
        
        for (int i = 0; i < productFiltersCheckboxes.size(); i++)
        {
            ARCheckBox checkBox = productFiltersCheckboxes.get(i);
            ARDISCOVERY_PRODUCT_ENUM product = products[i];
            
            // Builds the drawable name from the product ID as four lowercase hex digits, e.g. an
            // ID of 26 gives sidebar_icn_product_001a; getIdentifier returns 0 when no drawable of
            // that name exists.
            int checkedImageId = context.getResources().getIdentifier(String.format("sidebar_icn_product_%04x", ARDiscoveryService.getProductID(product)), "drawable", ARApplication.getAppContext().getPackageName());
            
            checkBox.setLeftIconResource(checkedImageId);
        }
        
        // Product checkboxes get no listener here, so only these three boxes take part in the
        // exclusive selection.
        videoCheckbox.setOnClickListener(checkBoxClickListener);
        photoCheckbox.setOnClickListener(checkBoxClickListener);
        allCheckbox.setOnClickListener(checkBoxClickListener);
    }
    
    /**
     * Lists videos before photos, e.g. 2 videos and 1 photo give "2 <videosString>, 1
     * <photoString>"; if both counts are zero or less, the label is set to an empty string.
     */
    public void updateCenterText(int photoCount, int videoCount)
    {
        
        String videosString = getContext().getString(R.string.ME002004).toUpperCase();
        String videoString = getContext().getString(R.string.ME002001).toUpperCase();
        String photosString = getContext().getString(R.string.ME002003).toUpperCase();
        String photoString = getContext().getString(R.string.ME002000).toUpperCase();
        
        String tmpCenterLabelString = "";
        if (videoCount > 0)
        {
            // videosString is used for counts above one and videoString for exactly one; photos
            // follow the same rule.
            tmpCenterLabelString += (videoCount > 1 ? String.format("%d %s", videoCount, videosString) : String.format("%d %s", videoCount, videoString));
        }
        
        if (photoCount > 0)
        {
            if (videoCount > 0)
            {
                tmpCenterLabelString += ", ";
            }
            tmpCenterLabelString += (photoCount > 1 ? String.format("%d %s", photoCount, photosString) : String.format("%d %s", photoCount, photoString));
        }
        
        centerLabel.setTextAndRefresh(tmpCenterLabelString);
    }
    
    /**
     * Selects a filter by simulating a click, so the shared listener also unchecks the other boxes
     * and notifies filterViewListener; a null filterType throws NullPointerException at the
     * switch.
     */
    public void setFilterType(FilterType filterType)
    {
        switch (filterType)
        {
            case VIDEO:
                videoCheckbox.performClick();
                break;
                
            case PHOTO:
                photoCheckbox.performClick();
                break;
                
            case NONE:
                allCheckbox.performClick();
                break;
        }
    }
    
    /**
     * Keeps radio-style selection for one box: the clicked box ends checked whatever state the
     * click left it in, and every other box ends unchecked; setChecked runs only when the state
     * must change.
     */
    private void updateCheckbox(ARCheckBox checkBox, View clickedCheckBox)
    {
        if (checkBox == clickedCheckBox)
        {
            if (!checkBox.isChecked())
            {
                checkBox.setChecked(true);
            }
        }
        else
        {
            if (checkBox.isChecked())
            {
                checkBox.setChecked(false);
            }
        }
    }
    
    /**
     * Video takes priority if both video and photo are checked; with only allCheckbox checked, or
     * none, the result is NONE.
     */
    public FilterType getFilterType()
    {
        FilterType filterType;
        
        if (videoCheckbox.isChecked())
        {
            filterType = FilterType.VIDEO;
        }
        else if (photoCheckbox.isChecked())
        {
            filterType = FilterType.PHOTO;
        }
        else
        {
            filterType = FilterType.NONE;
        }
        
        return filterType;
    }
    
    public void setFilterViewListener(OnFilterViewListener listener)
    {
        filterViewListener = listener;
    }
    
    /**
     * All three boxes are updated before the listener runs, so onCheckboxStateChange always sees
     * the final selection.
     */
    private final OnClickListener checkBoxClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            updateCheckbox(photoCheckbox, v);
            updateCheckbox(videoCheckbox, v);
            updateCheckbox(allCheckbox, v);
            
            OnFilterViewListener listener = filterViewListener;
            if (listener != null)
            {
                listener.onCheckboxStateChange();
            }
        }
    };
    
    /**
     * Shows free space (size minus used) divided by 1024 until it is at most 1024, e.g. 65536 MB
     * total with 1024 used leaves 64512, divided once to 63.0 and printed as "63.00 GB" plus the
     * ME004004 string; exactly 1024 stays "1024.00 MB" because the loop test is strict.
     */
    public void updateSizeInfo(int sizeInMBytes, int usedSizeInMBytes)
    {
        
        // transform from MB to GB, TB, ...
        int multiplyFactor = 0;
        double convertedLeftValue = sizeInMBytes - usedSizeInMBytes;
        
        while (convertedLeftValue > 1024)
        {
            convertedLeftValue /= 1024;
            multiplyFactor++;
        }
        
        final String[] tokens = { "MB", "GB", "TB" };
        
        if (freeSpaceProgressBar != null)
        {
            String sizeText = String.format(Locale.getDefault(), "%4.2f %s %s", convertedLeftValue, tokens[multiplyFactor], getContext().getString(R.string.ME004004));
            // The bar is scaled in MB, with the total as maximum and the used part as progress.
            freeSpaceProgressBar.setMax(sizeInMBytes);
            freeSpaceProgressBar.setProgress(usedSizeInMBytes);
            freeSpaceTextView.setText(sizeText);
        }
    }
    
    /**
     * Returns the total size in MB last passed to updateSizeInfo, or the bar's layout maximum
     * before any call.
     */
    public int getFreeSpaceMaxSize()
    {
        return freeSpaceProgressBar.getMax();
    }
    
    public int getUsedSpaceSize()
    {
        return freeSpaceProgressBar.getProgress();
    }
    
}
