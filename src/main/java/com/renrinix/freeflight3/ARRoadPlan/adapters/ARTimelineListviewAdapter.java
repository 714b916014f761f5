/*
 * Builds the rows of a timeline list view, one per action. Each row has a one-based counter, an
 * upper-case name, an icon, and either a value text or a second icon depending on the action's
 * style. getView inflates or recycles a cell, reattaches its subviews from a view holder, then
 * rebinds the themes, texts, images and visibilities from the action at that position. Counter
 * backgrounds alternate by row parity. The coloured background is built from the action's theme
 * through whichever platform call the running API level supports. Parcel support comes from the
 * base type through the CREATOR.
 */
package com.renrinix.freeflight3.ARRoadPlan.adapters;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARThemeToAndroidUtils;
import com.renrinix.arsdk.arplan.ARTimelineCell;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineBaseAdapter;

public class ARTimelineListviewAdapter extends ARTimelineBaseAdapter
{
    public static final Parcelable.Creator<ARTimelineListviewAdapter> CREATOR = new Parcelable.Creator<ARTimelineListviewAdapter>() {
        public ARTimelineListviewAdapter createFromParcel(Parcel in) {
            return new ARTimelineListviewAdapter(in);
        }

        public ARTimelineListviewAdapter[] newArray(int size) {
            return new ARTimelineListviewAdapter[size];
        }
    };

    public ARTimelineListviewAdapter()
    {
        super();
    }
    
    public ARTimelineListviewAdapter(Parcel in)
    {
        super(in);
    }
    
    /**
     * NewApi is suppressed because setBackground, added in Jelly Bean, is called only behind a
     * runtime SDK check further down.
     */
    @SuppressLint("NewApi")
	@Override
    public ARTimelineCell getView(int i, View view, ViewGroup viewGroup)
    {
        int layoutId;
        // default view to listview cell
        layoutId = R.layout.arlistviewcell;

        ARTimelineCell cell = (ARTimelineCell)view;
        ARLabel counterLabel = null;
        ViewGroup counterLayout = null;

        // On a fresh cell each subview is looked up once and kept in a holder. The counter label
        // and counter layout are not handed to the cell, so they live only in the holder and in
        // these locals.
        if(cell == null)
        {
            // create layout
            cell = (ARTimelineCell) LayoutInflater.from(ARApplication.getAppContext()).inflate(layoutId, viewGroup, false);
            // create view holder
            cell.setIconImageView((ARImageView) cell.findViewById(R.id.image));
            cell.setIconImageView2((ARImageView) cell.findViewById(R.id.image2));
            counterLabel = (ARLabel)cell.findViewById(R.id.counter);
            cell.setNameLabel((ARLabel) cell.findViewById(R.id.name));
            cell.setValueLabel((ARLabel)cell.findViewById(R.id.value));
            counterLayout = (ViewGroup)cell.findViewById(R.id.counterLayout);
            cell.setBackgroundLayout((ViewGroup)cell.findViewById(R.id.coloredLayout));
            
            ViewHolder viewHolder = new ViewHolder(cell.getIconImageView(), cell.getIconImageView2(), counterLabel, cell.getNameLabel(), cell.getValueLabel(), counterLayout, cell.getBackgroundLayout());
            cell.setTag(viewHolder);
        }
        else
        {
            // load view holder
            ViewHolder viewHolder = (ViewHolder)cell.getTag();
            cell.setIconImageView(viewHolder.imageView);
            cell.setIconImageView2(viewHolder.imageView2);
            counterLabel = viewHolder.counterLabel;
            cell.setNameLabel(viewHolder.nameLabel);
            cell.setValueLabel(viewHolder.valueLabel);
            counterLayout = viewHolder.counterLayout;
            cell.setBackgroundLayout(viewHolder.coloredLayout);
        }

        cell.setValueLabel((ARLabel)cell.findViewById(R.id.value));

        cell.setPosition(i);

        cell.getValueLabel().setAndroidBehaviorEnabled(true);
        cell.getNameLabel().setAndroidBehaviorEnabled(true);
        
        // load action
        ARTimelineAction action = this.getItem(i);

        // set cell theme to nameText and valueText views
        cell.getNameLabel().setARTheme(action.getARTheme());
        cell.getValueLabel().setARTheme(action.getARTheme());
        
        // Each style sets the visibility of both views because a recycled cell may last have shown
        // the other style. ONE_IMAGE_ONE_LABEL shows the value text sized to fit and hides the
        // second icon, while TWO_IMAGES does the reverse and themes the second icon. Any other
        // style is only logged and leaves the visibilities as they were.
        switch(action.getStyle())
        {
            case ONE_IMAGE_ONE_LABEL:
                cell.getValueLabel().setVisibility(View.VISIBLE);
                cell.getIconImageView2().setVisibility(View.GONE);
                cell.getValueLabel().setTextAndRefresh(action.getValuesString());
                cell.getValueLabel().setSizeToFit();
                break;
            case TWO_IMAGES:
                cell.getIconImageView2().setVisibility(View.VISIBLE);
                cell.getValueLabel().setVisibility(View.GONE);
                cell.getIconImageView2().setARTheme(action.getIcon2Theme());
                cell.setIconImageResource2(action.getIconImage());
                break;
            default:
                Log.e(TAG, "Unknow timelineaction style");
                break;
        }

        // The main icon, the cell theme and the highlight state come from the action whatever the
        // style.
        cell.setIconImageResource(action.getIconImage());
        cell.setARTheme(action.getARTheme());
        cell.setHighlighted(action.isHighlighted());

        cell.setIconImageTheme(action.getIconTheme());
        cell.setButtonImageTheme(action.getARTheme());

        // toUpperCase with no argument uses the device's default locale.
        cell.getNameLabel().setTextAndRefresh(action.getName().toUpperCase());
        cell.getNameLabel().setTypeface(ARPlanTheme.getTypeFace());

        // The counter is one-based: row 0 shows "1" and row 4 shows "5".
        counterLabel.setTextAndRefresh(String.valueOf(i + 1));
        counterLabel.setARTheme(action.getARTheme());
        counterLabel.setTypeface(ARPlanTheme.getTypeFace());

        Resources res = ARApplication.getAppContext().getResources();

        // Alternates the counter backgrounds: row 0 is light, row 1 dark, row 2 light again.
        if(i % 2 == 0){
        	counterLayout.setBackgroundColor(res.getColor(R.color.counter_cell_light));
        }else {
        	counterLayout.setBackgroundColor(res.getColor(R.color.counter_cell_dark));
        }

        // setBackground exists only from Jelly Bean onward, so older devices get the same drawable
        // through setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
        	cell.getBackgroundLayout().setBackgroundDrawable(ARThemeToAndroidUtils.arThemeToStateListColorDrawable(action.getARTheme(), 0));
		}
        else
        {
        	cell.getBackgroundLayout().setBackground(ARThemeToAndroidUtils.arThemeToStateListColorDrawable(action.getARTheme(), 0));
        }

        return cell;
    }

    /**
     * Holds the views found at inflation so recycled rows skip findViewById. The constructor takes
     * the counter label third, before the name and value labels, which differs from the field
     * order.
     */
    private static class ViewHolder
    {
        public final ARImageView imageView;
        public final ARImageView imageView2;
        public final ARLabel nameLabel;
        public final ARLabel valueLabel;
        public final ARLabel counterLabel;
        public final ViewGroup counterLayout;
        public final ViewGroup coloredLayout;

        public ViewHolder(ARImageView imageView, ARImageView imageView2, ARLabel counterLabel, ARLabel nameLabel, ARLabel valueLabel, ViewGroup counterLayout, ViewGroup coloredLayout)
        {
            this.imageView = imageView;
            this.imageView2 = imageView2;
            this.counterLabel = counterLabel;
            this.nameLabel = nameLabel;
            this.valueLabel = valueLabel;
            this.counterLayout = counterLayout;
            this.coloredLayout = coloredLayout;
        }
    }

}
