/*
 * Builds timeline command cells, each showing one action's button image and theme. Items, the item
 * touch listener and parcel handling come from the timeline base type, since this class calls them
 * without defining them. getView inflates a new cell or reuses a recycled one and restores its
 * button image view from a view holder. It then binds the position, image and theme from the
 * action at that index.
 */
package com.renrinix.freeflight3.ARRoadPlan.adapters;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.arplan.ARTimelineCell;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineBaseAdapter;

public class ARTimelineCommandAdapter extends ARTimelineBaseAdapter
{
    private static final String TAG = ARTimelineCommandAdapter.class.getSimpleName();
    
    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, which hands
     * the parcel to the base constructor.
     */
    public static final Parcelable.Creator<ARTimelineCommandAdapter>CREATOR = new Parcelable.Creator<ARTimelineCommandAdapter>() {
        public ARTimelineCommandAdapter createFromParcel(Parcel in) {
            return new ARTimelineCommandAdapter(in);
        }

        public ARTimelineCommandAdapter[] newArray(int size) {
            return new ARTimelineCommandAdapter[size];
        }
    };
    
    //-----------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------
    
    public ARTimelineCommandAdapter()
    {
        super();
    }
    
    public ARTimelineCommandAdapter(Parcel in)
    {
        super(in);
    }

    //-----------------------------------------------------------------------------------------
    // Implementation
    //-----------------------------------------------------------------------------------------

    public ARTimelineCell getView(int i, View view, ViewGroup viewGroup)
    {
        // default view to command cell
        int layoutId = R.layout.arcommandcell;
        
        // inflate view
        ARTimelineCell cell = (ARTimelineCell)view;        
        // A null view means there is nothing to recycle, so the cell is inflated from the
        // application context. Its button image view is found once and kept in a holder in the
        // tag.
        if(cell == null)
        {
            // create layout
            cell = (ARTimelineCell) LayoutInflater.from(ARApplication.getAppContext()).inflate(layoutId, viewGroup, false);
            
            // create view holder
            cell.setButtonImageView((ARImageView) cell.findViewById(R.id.image));
            ViewHolder viewHolder = new ViewHolder(cell.getButtonImageView());
            cell.setTag(viewHolder);
        }
        else
        {
            // load view holder
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            // A recycled cell gets its button image view back from the holder, so the calls below
            // act on the cached view without another lookup.
            cell.setButtonImageView(viewHolder.image);            
        }

        // load action
        ARTimelineAction action = this.getItem(i);
        
        // set buttonImage of the cell
        cell.setPosition(i);
        cell.getButtonImageView().setImageResource(action.getButtonImage());
        cell.setButtonImageTheme(action.getARTheme());

        // add cell touch listener
        if(this.getOnItemTouchListener() != null)
        {
            cell.setOnTouchListener(this);
        }
        
        // return view
        return cell;
    }
    
    //-----------------------------------------------------------------------------------------
    // Utils
    //-----------------------------------------------------------------------------------------

    private static class ViewHolder
    {
        /**
         * Image view found at inflation, which recycled cells reuse instead of calling
         * findViewById again.
         */
        public final ARImageView image;

        public ViewHolder(ARImageView image)
        {
            this.image = image;

        }
    }
}
