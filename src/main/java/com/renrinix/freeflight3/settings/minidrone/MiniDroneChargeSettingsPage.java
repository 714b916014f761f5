/*
 * Shows a minidrone charge settings page on top of the generic charge page. onCreateView inflates
 * the layout, passes it to the superclass init and applies the theme. initUI finds the battery
 * label and layout, gives the layout a themed charging-icon background and wraps it in a
 * MinidroneChargeBattery. changeBattery maps the value it receives to a charge phase, then either
 * hides the battery views or shows them and forwards the same value to that battery widget.
 */
package com.renrinix.freeflight3.settings.minidrone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_CHARGERSTATE_CHARGINGINFO_PHASE_ENUM;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.generic.GenericChargeSettingsPage;

public class MiniDroneChargeSettingsPage extends GenericChargeSettingsPage
{
	private ARLabel batteryLabel;
	private LinearLayout batteryLayout;
	/**
	 * Created in initUI and used by changeBattery, so initUI must have run before changeBattery
	 * shows the battery.
	 */
	private MinidroneChargeBattery chargeBattery;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.minidronechargesettingspage, container, false);
		// Clears the inflated layout's own background so anything behind the page shows through.
		rootView.setBackgroundColor(Color.TRANSPARENT);

		super.init(rootView);

		applyTheme(rootView);
		
		return rootView;
	}

	@Override
	public void initUI(View view)
	{
		super.initUI(view);

		batteryLabel = (ARLabel)view.findViewById(R.id.mdcs_batterylabel);
		batteryLayout = (LinearLayout)view.findViewById(R.id.mdcs_batterylayout);

		Bitmap batteryBackground = BitmapFactory.decodeResource(getResources(),R.drawable.common_icn_charging);
		BitmapDrawable batteryDrawable = new ARTheme().getNormalDrawable(batteryBackground,false);

		// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back to
		// the deprecated setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			batteryLayout.setBackgroundDrawable(batteryDrawable);
		}
		else
		{
			batteryLayout.setBackground(batteryDrawable);
		}

		chargeBattery = new MinidroneChargeBattery(batteryLayout);
	}

	@Override
	protected void changeBattery(int chargePercent)
	{
		// The int is read as a charging-phase value through getFromValue; the same int is later
		// passed unchanged to setChargeLevel.
		ARCOMMANDS_COMMON_CHARGERSTATE_CHARGINGINFO_PHASE_ENUM chargingState = ARCOMMANDS_COMMON_CHARGERSTATE_CHARGINGINFO_PHASE_ENUM.getFromValue(chargePercent);
		// The discharging, unknown and max phases all take this branch, which hides both battery
		// views and shows the first rate text.
		if (chargingState.equals(ARCOMMANDS_COMMON_CHARGERSTATE_CHARGINGINFO_PHASE_ENUM.ARCOMMANDS_COMMON_CHARGERSTATE_CHARGINGINFO_PHASE_DISCHARGING) ||
				chargingState.equals(ARCOMMANDS_COMMON_CHARGERSTATE_CHARGINGINFO_PHASE_ENUM.ARCOMMANDS_COMMON_CHARGERSTATE_CHARGINGINFO_PHASE_UNKNOWN) ||
				chargingState.equals(ARCOMMANDS_COMMON_CHARGERSTATE_CHARGINGINFO_PHASE_ENUM.ARCOMMANDS_COMMON_CHARGERSTATE_CHARGINGINFO_PHASE_MAX))
		{
			chargeRateLabel.setText(getString(R.string.PI190000));
			batteryLabel.setVisibility(View.GONE);
			batteryLayout.setVisibility(View.GONE);
		}
		else
		{
			// Every other phase shows the second rate text, makes the battery views visible and
			// hands the value to the battery widget.
			chargeRateLabel.setText(getString(R.string.PI190007));
			batteryLabel.setVisibility(View.VISIBLE);
			batteryLayout.setVisibility(View.VISIBLE);
			chargeBattery.setChargeLevel(chargePercent);
		}
	}
}
