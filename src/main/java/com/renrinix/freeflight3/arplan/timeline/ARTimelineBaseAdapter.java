/*
 * Adapts a list of timeline actions for an adapter view and acts as the touch and drag listener
 * for its cells. Each event is forwarded to an optional callback together with the cell's
 * position. Subclasses build the cell views. Parcelling writes the list size and then each action,
 * which the Parcel constructor reads back in the same order.
 */
package com.renrinix.freeflight3.arplan.timeline;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrinix.arsdk.arplan.ARTimelineCell;

import java.util.ArrayList;

public abstract class ARTimelineBaseAdapter extends BaseAdapter implements View.OnTouchListener, View.OnDragListener, Parcelable
{
	protected static final String TAG = ARTimelineBaseAdapter.class.getSimpleName();
	
	private ArrayList<ARTimelineAction> actionList;
	
	private OnTimelineDragListener onItemDragListener;
	private OnTimelineCellTouchListener onItemTouchListener;	
	
	/**
	 * Interface definition for a callback to be invoked when a drag event is fired.
	 */
	public interface OnTimelineDragListener
	{
	    boolean onDrag(View v, DragEvent event, int position);
	}
	
	public interface OnTimelineCellTouchListener
	{
	    boolean onTouch(View v, MotionEvent event, int position);
	}
	
	public ARTimelineBaseAdapter() { }
	
	public ARTimelineBaseAdapter(Parcel source)
	{
		// A null source leaves actionList null until setActionList is called.
		if (source != null)
		{
			int listSize = source.readInt();
	    
			actionList = new ArrayList<ARTimelineAction>();
			for(int i = 0; i < listSize; ++i)
			{
				actionList.add(i, (ARTimelineAction)source.readParcelable(ARTimelineAction.class.getClassLoader()));
			}
		}
	}
	
	/**
	 * Needs actionList to be set, through the Parcel constructor or setActionList, before the
	 * adapter is used.
	 */
	@Override
	public int getCount()
	{
		return actionList.size();
	}

	@Override
	public ARTimelineAction getItem(int position)
	{
		return actionList.get(position);
	}

	/**
	 * The id is just the position, so ids change when actions are reordered.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	public abstract View getView(int position, View convertView, ViewGroup parent);

	public void setActionList(ArrayList<ARTimelineAction> actionList)
	{
		this.actionList = actionList;
	}
	
	public ArrayList<ARTimelineAction> getActionList()
	{
		return actionList;
	}

	public void setOnItemDragListener(OnTimelineDragListener onItemDragListener)
	{
		this.onItemDragListener = onItemDragListener;
	}
	
	public OnTimelineDragListener getOnItemDragListener()
	{
		return onItemDragListener;
	}
	
	public OnTimelineCellTouchListener getOnItemTouchListener()
	{
		return this.onItemTouchListener;
	}
	
	public void setOnItemTouchListener(OnTimelineCellTouchListener onItemTouchListener)
	{
		this.onItemTouchListener = onItemTouchListener; 
	}
	
	/**
	 * Only valid when registered on ARTimelineCell views, because v is cast to read its position.
	 * Without a callback it returns false, so the event is not consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean retVal = false;
		if (getOnItemTouchListener() != null) {
			retVal = getOnItemTouchListener().onTouch(v, event, ((ARTimelineCell)v).getPosition());
		}
		return retVal;
	}
	

	/**
	 * Same forwarding as onTouch; returning false without a callback means the cell declines the
	 * drag.
	 */
	@Override
	public boolean onDrag(View v, DragEvent event)
	{
		boolean retVal = false;
		if (getOnItemDragListener() != null) {
			retVal = getOnItemDragListener().onDrag(v, event, ((ARTimelineCell)v).getPosition());
		}
		return retVal;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The count comes first so the reader knows how many actions follow.
		dest.writeInt(actionList.size());
		
		for(ARTimelineAction action : actionList)
		{
			dest.writeParcelable(action, flags);
		}
	}
	
}
