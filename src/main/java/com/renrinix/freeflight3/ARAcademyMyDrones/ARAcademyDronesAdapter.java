/*
 * Binds a list of ARAcademyDrone records to themed rows, one per drone, each with a product icon,
 * a name, the total piloting time, a run count and register, rename or delete buttons. The
 * constructor prepares what all rows share once: the duration formats, a product-to-icon map and
 * two alternating row backgrounds. getView inflates and themes a row only when it is given no
 * recycled view, caches the row's child views in a ViewHolder stored as its tag, and then fills
 * the row for the drone at that position on every call. Button taps are passed on by position to
 * the listener set through setARAcademyDronesAdapterClickListener; rows bound while no listener is
 * set get no click handlers until they are bound again.
 */
package com.renrinix.freeflight3.ARAcademyMyDrones;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renrinix.arsdk.aracademy.ARAcademyDrone;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.ARThemeToAndroidUtils;
import com.renrinix.freeflight3.ARAcademy.ARAcademyTheme;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.HashMap;
import java.util.List;

public class ARAcademyDronesAdapter extends ArrayAdapter<ARAcademyDrone> {

	private static final String TAG = ARAcademyDronesAdapter.class.getSimpleName();
	
	private static final int LAYOUT = R.layout.drones_list_item;
	
	/**
	 * Duration formats are built in the constructor from localized resources, from the longest
	 * unit down. getView picks the first format whose leading unit is non-zero and passes the
	 * values in that order.
	 */
	private String dayHourMinuteFormat;
	private String hourMinuteSecondFormat;
	private String minuteSecondFormat;
	private String secondFormat;

	/**
	 * Icons already themed for the list screen, keyed by product. getView sets no icon for a
	 * product missing from this map.
	 */
	private HashMap<ARDISCOVERY_PRODUCT_ENUM, Drawable> themedDrawables;

	/**
	 * Index 0 is built from the odd-row theme and index 1 from the even-row theme. getView picks
	 * one by position % 2, so positions 0, 2 and 4 use the first.
	 */
	private Drawable[] rowBackgrounds;

	public ARAcademyDronesAdapter(Context context, List<ARAcademyDrone> objects) {
		super(context, LAYOUT, objects);
		
		String dayStr = context.getString(R.string.UT009003);
		String hourStr = context.getString(R.string.UT009000);
		String minStr = context.getString(R.string.UT009001);
		String secStr = context.getString(R.string.UT009002);
		
		// Each longer format is the next shorter one with one more leading unit, joined by spaces.
		// The argument lists in getView must therefore follow the order days, hours, minutes,
		// seconds.
		dayHourMinuteFormat = dayStr+" "+hourStr+" "+minStr+" "+secStr;
		hourMinuteSecondFormat = hourStr+" "+minStr+" "+secStr;
		minuteSecondFormat = minStr+" "+secStr;
		secondFormat = secStr;
		
		// pre load themes
		themedDrawables = new HashMap<>();
		// Every entry makes the same theming call on a different product drawable, so this work is
		// done once per adapter rather than once per row.
		themedDrawables.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, 
				ARThemeToAndroidUtils.getThemedDrawable(
							ApplicationTheme.getListScreenColoredOverlayIconTheme(), 
							getContext().getResources().getDrawable(R.drawable.sidebar_icn_product_0901), 
							false, 0));
		themedDrawables.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, 
				ARThemeToAndroidUtils.getThemedDrawable(
							ApplicationTheme.getListScreenColoredOverlayIconTheme(), 
							getContext().getResources().getDrawable(R.drawable.sidebar_icn_product_090c), 
							false, 0));
		themedDrawables.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE, 
				ARThemeToAndroidUtils.getThemedDrawable(
							ApplicationTheme.getListScreenColoredOverlayIconTheme(), 
							getContext().getResources().getDrawable(R.drawable.sidebar_icn_product_090e), 
							false, 0));
		themedDrawables.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, 
				ARThemeToAndroidUtils.getThemedDrawable(
							ApplicationTheme.getListScreenColoredOverlayIconTheme(), 
							getContext().getResources().getDrawable(R.drawable.sidebar_icn_product_0902), 
							false, 0));
		themedDrawables.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, 
				ARThemeToAndroidUtils.getThemedDrawable(
							ApplicationTheme.getListScreenColoredOverlayIconTheme(), 
							getContext().getResources().getDrawable(R.drawable.sidebar_icn_product_0900), 
							false, 0));
		
		// alternate row theme
		rowBackgrounds = new Drawable[2];
        
		ARTheme theme = ApplicationTheme.getListScreenOddItemRowTheme();
		// Copying the normal color set into the highlighted one makes the highlighted state draw
		// the same colors as the normal state. The same step is used for both row themes and for
		// both text themes in getView.
		theme.setColorSetHighlighted(theme.getColorSetNormal());
		rowBackgrounds[0] = ARThemeToAndroidUtils.arThemeToStateListColorDrawable(theme, 0, ARThemeToAndroidUtils.STATES_DEFAULT);
		
		theme = ApplicationTheme.getListScreenEvenItemRowTheme();
		theme.setColorSetHighlighted(theme.getColorSetNormal());
		rowBackgrounds[1] = ARThemeToAndroidUtils.arThemeToStateListColorDrawable(theme, 0, ARThemeToAndroidUtils.STATES_DEFAULT);

	}
	
	@SuppressLint("NewApi")
    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Only a freshly inflated row is themed and given its font. A recycled view already
		// carries that setup and its ViewHolder from an earlier call.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(LAYOUT, parent, false);
			
			ViewHolder holder = new ViewHolder();
			holder.productIcon = (ARImageView) convertView.findViewById(R.id.iconProduct);
			holder.droneNameLabel = (ARLabel) convertView.findViewById(R.id.droneNameLabel);
			holder.durationLabel = (ARLabel) convertView.findViewById(R.id.pilotingDurationLabel);
			holder.countLabel = (ARLabel) convertView.findViewById(R.id.pilotingCountLabel);
			holder.runTypeIconBg = convertView.findViewById(R.id.iconPilotingTypeBg);
			holder.registerButton = (ARButton) convertView.findViewById(R.id.registerButton);
			holder.renameButton = (ARButton) convertView.findViewById(R.id.renameButton);
			holder.deleteButton = (ARButton) convertView.findViewById(R.id.deleteButton);
			
			holder.droneNameLabel.setAndroidBehaviorEnabled(true);
			holder.durationLabel.setAndroidBehaviorEnabled(true);
			holder.countLabel.setAndroidBehaviorEnabled(true);
			
			ARTheme secondaryTextTheme = ApplicationTheme.getListScreenSecondaryTextTheme();
			secondaryTextTheme.setColorSetHighlighted(secondaryTextTheme.getColorSetNormal());
			ARTheme primaryTextTheme = ApplicationTheme.getListScreenPrimaryTextTheme();
			primaryTextTheme.setColorSetHighlighted(primaryTextTheme.getColorSetNormal());
			
			// The secondary theme goes on the whole row first, and then the name label is
			// overridden with the primary theme. In the reverse order the name would end up in the
			// secondary style.
			ARTheme.recursivelyApplyARTheme(convertView, secondaryTextTheme);
			holder.droneNameLabel.setARTheme(primaryTextTheme);
			
			holder.registerButton.setARTheme(ARAcademyTheme.getDronesRegisterButtonTheme());
			holder.renameButton.setARTheme(ARAcademyTheme.getDronesRenameButtonTheme());
			holder.deleteButton.setARTheme(ARAcademyTheme.getDronesDeleteButtonTheme());
			
			// apply font
			ARFontUtils.applyFont(getContext(), holder.droneNameLabel);
			
			convertView.setTag(holder);
		}
		
		// datas
		ARAcademyDrone drone = getItem(position);
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// An empty nickname marks a drone as unsaved. Such a row shows the product name, "/"
		// placeholders and the register button instead of the rename button.
		boolean saved = !drone.getNickname().isEmpty();

		// total piloting duration
		double timeTotal = drone.getTotalRunsTime();
		// Total time is in milliseconds and is split into units that wrap. For example, 3,725,000
		// ms gives days 0, hours 1, minute 2 and second 5, so the hour-minute-second format is
		// used with 1, 2, 5.
		int days = (int) (timeTotal / (1000 * 60 * 60 * 24));
		int hours = (int) (timeTotal / (1000 * 60 * 60)) % 24;
	    int minute = (int) (timeTotal / (1000 * 60)) % 60;
	    int second = (int) (timeTotal / 1000) % 60;
	    
	    String s;
		if (days > 0)
			s = String.format(dayHourMinuteFormat, days, hours, minute, second);
		else if (hours > 0)
			s = String.format(hourMinuteSecondFormat, hours, minute, second);
		else if (minute > 0)
			s = String.format(minuteSecondFormat, minute, second);
		else
			s = String.format(secondFormat, second);

        holder.droneNameLabel.setText(
        		saved ? drone.getNickname() 
        			  : ARProductUtils.getProductNameWithStyle(drone.getProductId(),
                                                               drone.getProductStyle()));
		// The run count uses one string resource when the total is 0 or 1 and another when it is
		// higher, lowercased after the number. Unsaved drones show "/".
		holder.countLabel.setText(saved ? drone.getTotalRuns() + " "
						+ getContext().getResources().getString(drone.getTotalRuns() <= 1
						? R.string.AC002016 : R.string.AC002015).toLowerCase()
                        : "/");
		holder.durationLabel.setText(!saved ? "/" : s);
		
		// set product logo
		ARDISCOVERY_PRODUCT_ENUM productType = ARDiscoveryService.getProductFromProductID(drone.getProductId());
		// The product found from the id is passed through getDefaultProduct before the color and
		// icon are chosen, so both follow the mapped product rather than the raw lookup.
		productType = ARProductUtils.getDefaultProduct(productType, true);
		
		// set background color
		int iconBgColorResource;
		switch (productType) {
			case ARDISCOVERY_PRODUCT_MINIDRONE:
				iconBgColorResource = R.color.ar_blue;
				break;
			case ARDISCOVERY_PRODUCT_JS:
				iconBgColorResource = R.color.ar_yellow;
				break;
			case ARDISCOVERY_PRODUCT_EVINRUDE:
				iconBgColorResource = R.color.ar_green;
				break;	
			// The default label shares the red case, so any product not listed above still gets a
			// background color.
			default:
			case ARDISCOVERY_PRODUCT_BEBOP_2:
                case ARDISCOVERY_PRODUCT_ARDRONE:
				iconBgColorResource = R.color.ar_red;
				break;	
		}
		
		// A product with no preloaded drawable leaves the icon view untouched.
		if (themedDrawables.containsKey(productType))
			holder.productIcon.setThemedDrawable(themedDrawables.get(productType));
		holder.runTypeIconBg.setBackgroundColor(getContext().getResources().getColor(iconBgColorResource));
		
		holder.renameButton.setVisibility(saved ? View.VISIBLE : View.GONE);
		holder.registerButton.setVisibility(saved ? View.GONE : View.VISIBLE);
		// Only the button that is visible, register or rename, is resized, and only after its
		// visibility has been set.
		if (saved)
			holder.renameButton.resizeView();
		else
			holder.registerButton.resizeView();
		holder.deleteButton.resizeView();
		
		// Listeners are reattached on every bind so that a recycled row reports its current
		// position, not the one it was first created for. The inner null checks cover a listener
		// that is cleared after binding.
		if (arAcademyDronesAdapterClickListener != null ) {
			holder.registerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (arAcademyDronesAdapterClickListener != null) {
						arAcademyDronesAdapterClickListener.onRegisterButtonClick(position);
					}
				}
			});
			
			holder.renameButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (arAcademyDronesAdapterClickListener != null) {
						arAcademyDronesAdapterClickListener.onRenameButtonClick(position);
					}
				}
			});
			
			holder.deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (arAcademyDronesAdapterClickListener != null) {
						arAcademyDronesAdapterClickListener.onDeleteButtonClick(position);
					}
				}
			});
		}
		
		// row background
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    	convertView.setBackgroundDrawable(rowBackgrounds[position % 2]);
	    else
	    	convertView.setBackground(rowBackgrounds[position % 2]);
		
		return convertView;
	}
	
	// view holder pattern
	private static class ViewHolder {
		ARImageView productIcon;
		ARLabel droneNameLabel;
		ARLabel durationLabel;
		ARLabel countLabel;
		View runTypeIconBg;
		ARButton registerButton;
		ARButton renameButton;
		ARButton deleteButton;
	}
	
	private ARAcademyDronesAdapterClickListener arAcademyDronesAdapterClickListener;
	
	public void setARAcademyDronesAdapterClickListener(ARAcademyDronesAdapterClickListener arAcademyDronesAdapterClickListener) {
		this.arAcademyDronesAdapterClickListener = arAcademyDronesAdapterClickListener;
	}
	
	/**
	 * Callbacks receive the adapter position of the tapped row. The implementer resolves that
	 * position against the same list the adapter displays.
	 */
	public interface ARAcademyDronesAdapterClickListener {
		public void onRegisterButtonClick(int position);
		public void onRenameButtonClick(int position);
		public void onDeleteButtonClick(int position);
	}
}
