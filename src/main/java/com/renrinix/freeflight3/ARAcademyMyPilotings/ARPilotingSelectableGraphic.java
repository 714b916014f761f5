/*
 * A compound layout that inflates a list of curve-type buttons beside a graphic view. Each button
 * is an ARImageView whose normal background color comes from its Curve_Renderer_Type_Enum
 * constant. setRunDetailsData passes run data on to the embedded graphic view.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.academy.R;

public class ARPilotingSelectableGraphic extends LinearLayout{
	
	private static final String TAG = ARPilotingSelectableGraphic.class.getSimpleName();

	
	/**
	 * Each color is resolved from the application's resources when the enum class is first loaded,
	 * so the app context must exist by then; JumpBarRenderer instead uses a fixed red.
	 */
	public enum Curve_Renderer_Type_Enum {
		AltitudeRenderer(ARApplication.getAppContext().getResources().getColor(R.color.academy_piloting_graphic_altitude_color)), 
		SpeedRenderer(ARApplication.getAppContext().getResources().getColor(R.color.academy_piloting_graphic_speed_color)),
		BatteryLevelRenderer(ARApplication.getAppContext().getResources().getColor(android.R.color.holo_purple)),
		JumpBarRenderer(Color.RED);
		
		public int color;
		private Curve_Renderer_Type_Enum(int color) {
			this.color = color;
		}
	}
	
	private class RenderListViewAdapter extends ArrayAdapter<RendererBtnItem>{

		public RenderListViewAdapter(Context context) {
			// No layout resource, since getView builds its own ARImageView.
			super(context, -1);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ARImageView btnView;
			
			// The cast holds because this adapter only ever returns ARImageView instances.
			if (convertView == null) {
				btnView = new ARImageView(getContext());
			} else {
				btnView = (ARImageView)convertView;
			}
			
			RendererBtnItem item = getItem(position);
			
			btnView.setImageResource(item.iconResId);
			
			ARTheme theme = btnView.getARTheme();
			// The item's color goes into the theme's normal color set before the view is
			// refreshed.
			theme.getColorSetNormal().setBackgroundColor(item.rendererType.color);
			
			btnView.refreshImageView();
			
			btnView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			
			// Every item is enabled, since isEnable starts true and nothing here changes it.
			btnView.setEnabled(item.isEnable);
			
			return btnView;
		}
	}
	
	
	private class RendererBtnItem {
		
		private int iconResId;
		private boolean isEnable = true;
		private Curve_Renderer_Type_Enum rendererType;
		
		private RendererBtnItem (Curve_Renderer_Type_Enum rendererType,  int iconResId) {
			this.rendererType = rendererType;
			this.iconResId = iconResId;
		}
	}
	
	public ARPilotingSelectableGraphic(Context context) {
		this(context, null);
	}

	public ARPilotingSelectableGraphic(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
    	
    /**
     * Both shorter constructors chain here, so initView runs once per instance.
     */
    public ARPilotingSelectableGraphic(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
    
    private ARPilotingGraphicView graphicView;
    private RenderListViewAdapter adapter;
    
	private void initView(Context context) {
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.selectable_graphic_layout, this, true);
		
		ListView renderList = (ListView) findViewById(R.id.btn_list);
		renderList.setDivider(null);
		renderList.setDividerHeight(0);
		
		adapter = new RenderListViewAdapter(context);
		// The order of adds fixes the list order: altitude, speed, battery, then jump bar. All
		// four use the same icon.
		adapter.add(new RendererBtnItem(Curve_Renderer_Type_Enum.AltitudeRenderer, R.drawable.common_icn_play));
		adapter.add(new RendererBtnItem(Curve_Renderer_Type_Enum.SpeedRenderer, R.drawable.common_icn_play));
		adapter.add(new RendererBtnItem(Curve_Renderer_Type_Enum.BatteryLevelRenderer, R.drawable.common_icn_play));
		adapter.add(new RendererBtnItem(Curve_Renderer_Type_Enum.JumpBarRenderer, R.drawable.common_icn_play));
		renderList.setAdapter(adapter);
		
		// Found after inflation; setRunDetailsData needs this view to exist in the inflated
		// layout.
		graphicView = (ARPilotingGraphicView) findViewById(R.id.graphic_view);
	}
	
	
	public void setRunDetailsData(ARAcademyRunDetails runDetails) {
		graphicView.setRunDetailsData(runDetails);
	}

	
}
