/*
 * Adapter for timeline command cells: getView inflates or recycles an ARTimelineCell, binds the
 * button image and theme of the action at the given position, and registers the adapter itself as
 * touch listener when an item touch listener is set. It can be rebuilt from a Parcel through
 * CREATOR and the Parcel constructor.
 */
package com.renrinix.freeflight3.ARFlightPlan.timeline;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.arplan.ARTimelineCell;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineBaseAdapter;
import com.renrinix.freeflight3.flightplan.R;

public class ARTimelineCommandAdapter extends ARTimelineBaseAdapter
{
    private static final String TAG = ARTimelineCommandAdapter.class.getSimpleName();

    /**
     * Null constructor
     */
    public ARTimelineCommandAdapter()
    {

    }
    
    /**
     * Constructor used by Parcel interface
     *
     * @param in    parcel to construct from
     */
    public ARTimelineCommandAdapter( Parcel in )
    {
        // All parcelled state is restored by the base class constructor.
        super( in );
    }

    @Override
    public ARTimelineCell getView(final int position, final View convertView, final ViewGroup container)
    {
        ARTimelineCell cellView = (ARTimelineCell) convertView;

        // No recycled view: inflate the command cell layout unattached, and keep its image view in
        // a ViewHolder tag.
        if( convertView == null )
        {
            LayoutInflater inflater = LayoutInflater.from( ARApplication.getAppContext() );

            cellView = (ARTimelineCell) inflater.inflate( R.layout.commandcell, container, false );

            cellView.setButtonImageView( (ARImageView) cellView.findViewById( R.id.image ) );

            cellView.setTag( new ViewHolder( cellView.getButtonImageView() ) );
        }
        else
        {
            /* recycled view */
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // A recycled cell gets its image view back from the tag instead of another lookup.
            cellView.setButtonImageView( holder.image );
        }

        // Per-position data is bound every time, because a recycled cell still shows the previous
        // action.
        ARTimelineAction action = this.getItem( position );
        cellView.setPosition( position );
        cellView.getButtonImageView().setImageResource( action.getButtonImage() );
        cellView.setButtonImageTheme( action.getARTheme() );
        
        // The adapter itself receives the cell's touches only when an item touch listener is
        // registered.
        if( this.getOnItemTouchListener() != null )
        {
            cellView.setOnTouchListener(this);
        }

        return cellView;
    }

    /* ViewHolder class used as Tag for cells' views */
    private static class ViewHolder
    {
        public final ARImageView image;
        
        public ViewHolder( ARImageView image)
        {
            this.image= image;
        }
    }

    /*
     * Parcelable Implementation
     */

    public static final Parcelable.Creator<ARTimelineCommandAdapter> CREATOR = new Parcelable.Creator<ARTimelineCommandAdapter>()
    {
        @Override
        public ARTimelineCommandAdapter createFromParcel(Parcel in)
        {
            // Rebuilds the adapter through the Parcel constructor.
            return (new ARTimelineCommandAdapter(in));
        }

        @Override
        public ARTimelineCommandAdapter[] newArray(int size)
        {
            return (new ARTimelineCommandAdapter[size]);
        }
    };

}
