/*
 * Defines a road-plan timeline action that picks one jump type from five localized names.
 * Construction loads the last saved jump name from preferences, with the localized high-jump label
 * as a fallback, into value slot 0, and then adds a single choice parameter listing the options.
 * saveParametersInActionAsDefault stores the parameter's string under the class name, and that
 * string becomes the starting value for the next instance.
 */
package com.renrinix.freeflight3.ARRoadPlan.action;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arroadplan.ARROADPLAN_JumpArg_ENUM;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionChoiceParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueString;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;

public class TimelineActionRPJump extends TimelineActionRoadPlan {
	
	/**
	 * Static and overwritten on each construction, so all instances share the most recently loaded
	 * default name.
	 */
	private static String DEFAULT_VALUE;

	public TimelineActionRPJump() {
		
		super.init();
		this.setName(ARApplication.getAppContext().getString(R.string.RO001004));
		
		setDefaultValues();
		setParameters();
	}
	
	
	private void setParameters() {
		// Uses a single-choice parameter type, unlike the list parameter used for animations; it
		// is the only parameter, which is why saving reads index 0.
		ARTimelineActionChoiceParameter jumpParam = new ARTimelineActionChoiceParameter();
		jumpParam.setName(ARApplication.getAppContext().getString(R.string.RO010000));
		// Entries are localized labels in HIGH, LONG, KICK, LOAD, STOP order, and that order is
		// how they are listed for selection.
		ArrayList<String> _choiceList = new ArrayList<String>();
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_HIGH));
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_LONG));
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_KICK));
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_LOAD));
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_STOP));
		jumpParam.setChoiceList(_choiceList);
		this.getParameterList().add(jumpParam);
	}

	/**
	 * Returns the localized label for a jump constant; constants with no case here produce an
	 * empty string.
	 */
	private String getParamNameWithIndex(ARROADPLAN_JumpArg_ENUM index) {
		String name="";
		Resources res = ARApplication.getAppContext().getResources();
		switch (index) {
			case ARROADPLAN_JumpArg_HIGH:
				name = res.getString(R.string.RO010001);
				break;
			case ARROADPLAN_JumpArg_LONG:
				name = res.getString(R.string.RO010002);
				break;
			case ARROADPLAN_JumpArg_KICK:
				name = res.getString(R.string.RO010003);
				break;
			case ARROADPLAN_JumpArg_LOAD:
				name = res.getString(R.string.RO010004);
				break;
			case ARROADPLAN_JumpArg_STOP:
				name = res.getString(R.string.RO010005);
				break;
			default:
				break;
			}
		return name;
	}
	
	
	private void setDefaultValues() {
		// Keyed by the fully qualified class name, which keeps this setting apart from the other
		// actions' keys.
		DEFAULT_VALUE = getPreferences().getString(getClass().getName(), getParamNameWithIndex(ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_HIGH));

		TimelineActionValueString _actionValue1 = new TimelineActionValueString();
		_actionValue1.setValue(DEFAULT_VALUE);
		_actionValue1.setUnit("");
		this.getValues().add(_actionValue1);
	}
	
	
	@Override
	public void saveParametersInActionAsDefault() {
		
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		// The value is cast to String, so a parameter holding another type throws
		// ClassCastException; commit blocks until the write finishes.
		TimelineActionValue<?> jump = this.parameterList.get(0).getActionValue();
		editor.putString(getClass().getName(), (String) jump.getValue());
		editor.commit();
	}

	@Override
	public int getMainColor() { return Color.rgb(255, 138, 33); }

	/**
	 * Derived from the same orange as getMainColor, so keep the two RGB values in step.
	 */
	@Override
	public int getMainColorHighlighted() { return ApplicationTheme.getLighterColor(Color.rgb(255, 138, 33)); }

	@Override
	public int getDefaultIconImage() { return R.drawable.icon_jump; }

	@Override
	public int getDefaultButtonImage() { return R.drawable.btn_jump; }

	@Override
	public ARTheme getDefaultButtonTheme() { return getDefaultTheme(); }

	/**
	 * The clone is rebuilt through the constructor and so reflects saved defaults, not this
	 * instance's current selection.
	 */
	@Override
	public ARTimelineAction getClone() { return new TimelineActionRPJump(); }

}
