/*
 * Binds flight-plan timeline actions into action block cells. getView inflates or recycles a cell,
 * keeping its icon, value label and background layout in a ViewHolder tag, then applies the
 * action's theme, highlight, icon and value text. Tilt actions get a bitmap from
 * getTiltIconDrawable in place of the icon resource, and record or picture actions get a
 * translucent background. refreshActionView later updates only the text and tilt icon of a cell
 * already bound.
 */
package com.renrinix.freeflight3.ARFlightPlan.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.arplan.ARTimelineCell;
import com.renrinix.freeflight3.ARFlightPlan.action.FlightPlanTimelineAction;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPRecord;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTakePicture;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTilt;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionType;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.flightplan.ARFlightPlanUtils;
import com.renrinix.freeflight3.flightplan.R;

public class ARTimelineGroupAdapter
{
    /**
     * convertView, when given, must be a cell built here, since its tag is read back as a
     * ViewHolder; otherwise the action block layout is inflated unattached to the container.
     */
    public View getView( FlightPlanTimelineAction timelineAction, final View convertView, final ViewGroup container )
    {
        ARTimelineCell cellView = (ARTimelineCell) convertView;

        if( convertView == null )
        {
            LayoutInflater inflater = LayoutInflater.from( ARApplication.getAppContext() );
            
            cellView = (ARTimelineCell) inflater.inflate( R.layout.actionblockcell, container, false );
            
            cellView.setIconImageView( (ARImageView) cellView.findViewById( R.id.icon ) );
        
            cellView.setValueLabel( (ARLabel) cellView.findViewById( R.id.values ) );

            cellView.setBackgroundLayout( (ViewGroup) cellView.findViewById( R.id.blockcell ) );
            
            // The holder keeps the looked-up views so a recycled cell is rewired without repeating
            // findViewById.
            cellView.setTag( new ViewHolder( cellView.getIconImageView(), cellView.getValueLabel(), cellView.getBackgroundLayout() ) );
        }
        else
        {
            /* recycled view */
            ViewHolder holder = (ViewHolder) cellView.getTag();

            cellView.setIconImageView( holder.iconView );
            cellView.setValueLabel( holder.valueLabel );
            cellView.setBackgroundLayout( holder.bgLayout );
        }

        cellView.setARTheme( timelineAction.getARTheme() );
        cellView.setHighlighted( timelineAction.isHighlighted() );
        cellView.setIconImageTheme( timelineAction.getIconTheme() );
        cellView.setButtonImageTheme( timelineAction.getARTheme() );
        cellView.setIconImageResource(timelineAction.getIconImage());
        
        if ( timelineAction instanceof TimelineActionFPTilt ) 
        {
            TimelineActionFPTilt tiltAction = ((TimelineActionFPTilt) timelineAction);
            // Assumes the first value of a tilt action is a TimelineActionValueFloat holding the
            // angle; getTiltIconDrawable throws IllegalArgumentException if it lies outside the
            // action's min and max angle.
            TimelineActionValueFloat actionValue = (TimelineActionValueFloat) tiltAction.getValues().get( 0 );
            ARImageView iconImage = cellView.getIconImageView();
            iconImage.setImageDrawable( getTiltIconDrawable( actionValue.getValue(), tiltAction.getMinAngle(), tiltAction.getMaxAngle() ) );
            cellView.setIconImageView( iconImage );
        }

        cellView.getValueLabel().setTextAndRefresh( timelineAction.getValuesString() );
        
        if ( timelineAction instanceof TimelineActionFPRecord ||
                timelineAction instanceof TimelineActionFPTakePicture )
        {
            // get the main background color of the timeline action
            int actionMainBackgroundColor = timelineAction.getARTheme().getColorSetNormal().getBackgroundColor();
            // set a less opaque version of the main background color to show through the blockcell's background
            cellView.getBackgroundLayout().setBackgroundColor( ARFlightPlanUtils.setColorAlpha( actionMainBackgroundColor, 200 ) );            
        }

        return cellView;
    }
    
    /**
     * Draws a 58 by 58 px icon: a grey 60-degree wedge and a short black stick along the tilt,
     * over a black right half-circle. Canvas angles run clockwise and y grows downward, so a
     * positive tilt points below horizontal. Example, tilt 0: the wedge spans -30 to 30 degrees
     * and the stick runs from x 48.23 to 54.23 at y 29; with tilt 90 both point straight down.
     */
    private Drawable getTiltIconDrawable( float current, float min, float max )
    {
        if ( ( current > max ) || ( current < min ) )
        {
            throw new IllegalArgumentException( " - BAD ANGLE FOR CAMERA : " + current );
        }
        
        // With the sign flipped, -(current + 30) becomes the original angle minus 30 and the minus
        // before sin restores downward y, so wedge and stick share the original angle.
        current *= -1.f;

        float iconSize = 58.f;
        Bitmap bitmap = Bitmap.createBitmap( (int) iconSize, (int) iconSize, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        Paint paint = new Paint();
        // backThick is 3.5 percent of the size (2.03 px) and arcPadding 6 percent (3.48 px), so
        // the arc bounds span 3.48 to 54.52 on both axes.
        float backThick = iconSize / 100.f * 3.5f;
        paint.setFlags( Paint.ANTI_ALIAS_FLAG );
        paint.setColor( Color.GRAY );
        paint.setStyle( Paint.Style.FILL );
        float arcPadding = ( iconSize / 100.f * 6.f );
        RectF arcBounds = new RectF( arcPadding, arcPadding, iconSize - arcPadding, iconSize - arcPadding );
        canvas.drawArc( arcBounds, -( current + 30 ), 60.f, true, paint );
        paint.setColor( Color.BLACK );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( backThick );
        canvas.drawArc( arcBounds, -90.f, 180.f, false, paint );
        // stickEnd = (58 - 3.48) / 2 - 2.03 = 25.23 and stickStart is 6, so the stick spans radii
        // 19.23 to 25.23 from the centre (29, 29).
        float stickEnd = (iconSize - arcPadding) / 2.f - backThick;
        float stickStart = 6.f;
        float startX =  (float) ( iconSize / 2.f + Math.cos( current / 180.f * Math.PI ) * ( stickEnd - stickStart ) ); 
        float startY =  (float) ( iconSize / 2.f - Math.sin( current / 180.f * Math.PI ) * ( stickEnd - stickStart ) );
        float stopX =  (float) ( iconSize / 2.f + Math.cos( current / 180.f * Math.PI ) * ( stickEnd ) ); 
        float stopY =  (float) ( iconSize / 2.f - Math.sin( current / 180.f * Math.PI ) * ( stickEnd ) );
        canvas.drawLine( startX, startY, stopX, stopY, paint );

        return new BitmapDrawable( ARApplication.getAppContext().getResources(), bitmap );
    }

    /**
     * Refreshes only the value text and, for tilt, the icon of a cell already bound by getView;
     * theme, highlight and background are left as they are. A null cell or action returns without
     * change.
     */
    public void refreshActionView( ARTimelineCell cellView, FlightPlanTimelineAction action )
    {
        if( cellView == null || action == null )
        {
            return;
        }
        
        TimelineActionType actionType = TimelineActionType.getActionType( action );
        
        switch( actionType )
        {
            // These types show their values only as text, so updating the label is enough.
            case ACTION_ROTATE:
            case ACTION_WAIT:
            case ACTION_PHOTO:
                cellView.getValueLabel().setTextAndRefresh( action.getValuesString() );
                break;

            case ACTION_TILT:
                cellView.getValueLabel().setTextAndRefresh( action.getValuesString() );
                // An ACTION_TILT action is cast to TimelineActionFPTilt, and its icon is redrawn
                // as in getView, with the same range check.
                TimelineActionFPTilt tiltAction = (TimelineActionFPTilt) action;
                TimelineActionValueFloat actionValue = (TimelineActionValueFloat) tiltAction.getValues().get( 0 );
                ARImageView iconImage = cellView.getIconImageView();
                iconImage.setImageDrawable( getTiltIconDrawable( actionValue.getValue(), tiltAction.getMinAngle(), tiltAction.getMaxAngle() ) );
                cellView.setIconImageView( iconImage );
                break;

            default:
                //nothing to be refreshed
                break;
        }
    }

    /* ViewHolder class used as Tag for cells' views */
    private static class ViewHolder
    {
        public final ARImageView iconView;
        public final ARLabel valueLabel;
        public final ViewGroup bgLayout;

        public ViewHolder( ARImageView icon, ARLabel label, ViewGroup bgLayout )
        {
            this.iconView = icon;
            this.valueLabel = label;
            this.bgLayout = bgLayout;
        }
    }
}
