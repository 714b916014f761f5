/*
 * Feeds a list view with saved road-plan scripts, one row per metadata entry, newest first. The
 * constructor copies the metadata map's values into a list and sorts that list once. getView then
 * fills each row's label, simulator preview and background from the list, and looks up the preview
 * actions in a second map keyed by the script's uuid. The selected row is tracked by its position
 * in the sorted list and is repainted through setSelectedItem. The adapter also acts as a touch
 * listener that highlights image views while they are pressed.
 */
package com.renrinix.freeflight3.ARRoadPlan.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.ARRoadPlan.network.RoadPlanScriptMetadata;
import com.renrinix.freeflight3.ARRoadPlan.views.ARSimulatorView;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class ARScriptListAdapter extends BaseAdapter implements OnTouchListener {

	private static final String TAG = ARScriptListAdapter.class.getSimpleName();
	
	/**
	 * Snapshot of the map's values taken at construction, so later changes to the map do not reach
	 * this list; getList hands out this same list rather than a copy.
	 */
	private final ArrayList<RoadPlanScriptMetadata> mList;
	private final Context mContext;
	/**
	 * Index into the sorted list, not into the map; getView compares it with each row's position
	 * to choose the background.
	 */
	private int mSelectedItem;
	private final int mSelectedColor;
	private final ConcurrentHashMap<String, ArrayList<ARTimelineAction>> mHash;
	
	
	private static class ViewHolder {
        public final ARLabel tv;
        public final ARSimulatorView simulator;
        public final ARImageView jsLogo;

        public ViewHolder(View view) {
            tv = (ARLabel) view.findViewById(R.id.nameOfScript);
            tv.setTypeface(ARPlanTheme.getTypeFace());
            simulator = (ARSimulatorView) view.findViewById(R.id.simulator);
            ARTheme t = ARPlanTheme.timelineButtonsInvertedTheme();
            jsLogo = (ARImageView) view.findViewById(R.id.jsLogo);
            jsLogo.setARTheme(t);
        }
    }
	
	
	public ARScriptListAdapter(Context context, ConcurrentHashMap<String, RoadPlanScriptMetadata> hash, ConcurrentHashMap<String, ArrayList<ARTimelineAction>> hashList, int selectedPosition) {
		mContext = context;
		mList = new ArrayList<RoadPlanScriptMetadata>(hash.values());
		// Orders by firstCreated, largest first: with values 100 and 200, compare returns 200 -
		// 100 = 100 > 0, so the entry created at 100 goes after the one at 200.
		Collections.sort(mList, new Comparator<RoadPlanScriptMetadata>() {

			@Override
			public int compare(RoadPlanScriptMetadata metadata1, RoadPlanScriptMetadata metadata2) {
				return (int)(metadata2.firstCreated - metadata1.firstCreated);
			}
		});
		mHash = hashList;
		mSelectedItem = selectedPosition;
		mSelectedColor = context.getResources().getColor(R.color.ar_blue);
	}
	
	/**
	 * notifyDataSetChanged makes the list redraw its rows, so the old selection loses its colour
	 * and the new one gains it.
	 */
	public void setSelectedItem(int position){
		mSelectedItem = position;
		notifyDataSetChanged();
	}
	
	public ArrayList<RoadPlanScriptMetadata> getList() {
	    return mList;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public RoadPlanScriptMetadata getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    ViewHolder holder; //Create holder to store object value and display it.
	    // Inflates and builds a holder only for a fresh row; a recycled row reuses the holder
	    // stored in its tag and skips the findViewById lookups.
	    if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.load_script_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RoadPlanScriptMetadata arMetadata = getItem(position);
        holder.tv.setText(arMetadata.name);
        holder.tv.setTextColor(Color.BLACK);
        
        holder.simulator.setZoom(arMetadata.zoom);
        // Preview actions are optional: only scripts with an entry under their uuid get an action
        // list, and those simulators are marked not movable.
        if(mHash.get(arMetadata.uuid) != null){
        	holder.simulator.setARActionList(mHash.get(arMetadata.uuid));
        	holder.simulator.setMovable(false);
        }
        
		// Both branches set a colour because a recycled row may still carry the colour of the row
		// it showed before.
		if(mSelectedItem == position) {
			convertView.setBackgroundColor(mSelectedColor);
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}
		
        return convertView;
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
	        ((ARImageView) v).setHighlighted(true);
			return true;
		case MotionEvent.ACTION_UP:
	        ((ARImageView) v).setHighlighted(false);
	        v.performClick();
			return true;
		case MotionEvent.ACTION_CANCEL:
	        ((ARImageView) v).setHighlighted(false);
			return true;
		}
		return false;
	}
}
