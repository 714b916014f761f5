/*
 * Defines a road-plan timeline action whose one setting is a posture chosen from three localized
 * names. Construction loads the saved posture name, or the localized jumper label if none is
 * stored, into value slot 0 and then adds a choice parameter with the three options.
 * saveParametersInActionAsDefault writes the chosen string back under the class name for the next
 * instance to start from.
 */
package com.renrinix.freeflight3.ARRoadPlan.action;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arroadplan.ARROADPLAN_PostureArg_ENUM;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionChoiceParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueString;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;

public class TimelineActionRPPosture extends TimelineActionRoadPlan {

	/**
	 * Static, so every instance shares it, and each constructor call overwrites it with the loaded
	 * default.
	 */
	private static String DEFAULT_VALUE;
	

	public TimelineActionRPPosture() {
		
		super.init();
		this.setName(ARApplication.getAppContext().getString(R.string.RO001005));

		setDefaultValues();
		setParameters();
	}
	
	
	private void setParameters() {

		// The single parameter sits at index 0, the index saveParametersInActionAsDefault reads.
		ARTimelineActionChoiceParameter postureParam = new ARTimelineActionChoiceParameter();
		postureParam.setName(ARApplication.getAppContext().getString(R.string.RO009000));
		ArrayList<String> _choiceList = new ArrayList<String>();
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_JUMPER));
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_KICKER));
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_STANDING));
		postureParam.setChoiceList(_choiceList);
		this.getParameterList().add(postureParam);
	}

	/**
	 * Resolves a posture constant to its localized label; any constant without a case returns the
	 * empty string.
	 */
	private String getParamNameWithIndex(ARROADPLAN_PostureArg_ENUM index) {
		String name="";
		Resources res = ARApplication.getAppContext().getResources();
		switch (index) {
		
		case ARROADPLAN_PostureArg_JUMPER:
			name = res.getString(R.string.RO009001);
			break;
		case ARROADPLAN_PostureArg_KICKER:
			name = res.getString(R.string.RO009002);
			break;
		case ARROADPLAN_PostureArg_STANDING:
			name = res.getString(R.string.RO009003);
			break;
		default:
			break;
		}
		return name;
	}
	
	
	private void setDefaultValues() {
		
		// The key is the fully qualified class name; the jumper label is used only when no value
		// is stored yet.
		DEFAULT_VALUE = getPreferences().getString(getClass().getName(), getParamNameWithIndex(ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_JUMPER));

		TimelineActionValueString _actionValue1 = new TimelineActionValueString();
		_actionValue1.setValue(DEFAULT_VALUE);
		_actionValue1.setUnit("");
		this.getValues().add(_actionValue1);
	}
	
	
	@Override
	public void saveParametersInActionAsDefault() {
		
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		// Assumes the parameter value is a String, so another type throws ClassCastException;
		// commit writes synchronously.
		TimelineActionValue<?> posture = this.parameterList.get(0).getActionValue();
		editor.putString(getClass().getName(), (String) posture.getValue());
		editor.commit();
		
	}

	@Override
	public int getMainColor() { return Color.rgb(123, 85, 152); }

	/**
	 * Lightens the same purple as getMainColor, so the two RGB values must stay identical.
	 */
	@Override
	public int getMainColorHighlighted() { return ApplicationTheme.getLighterColor( Color.rgb(123, 85, 152)); }

	@Override
	public int getDefaultIconImage() { return R.drawable.icon_posture; }

	@Override
	public int getDefaultButtonImage() {  return R.drawable.btn_posture; }

	@Override
	public ARTheme getDefaultButtonTheme() { return getDefaultTheme(); }

	/**
	 * A clone is a new instance built from saved preferences, not a copy of this action's current
	 * posture.
	 */
	@Override
	public ARTimelineAction getClone() { return new TimelineActionRPPosture(); }

}
