/*
 * Defines a road-plan timeline action whose one setting is an animation chosen from a localized
 * list of ten names. The constructor runs the base init, sets the display name, loads the
 * remembered choice from preferences into the value list, then builds the matching list parameter.
 * saveParametersInActionAsDefault writes the parameter's current string back under the class-name
 * key, so every later instance, including those made by getClone, starts from that choice. Colors
 * and images are fixed per-class constants.
 */
package com.renrinix.freeflight3.ARRoadPlan.action;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arroadplan.ARROADPLAN_AnimArg_ENUM;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionListParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueString;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;

public class TimelineActionRPAnimation extends TimelineActionRoadPlan {
	
	/**
	 * Static, so it is shared by every instance and overwritten by each constructor call; it holds
	 * the localized display name of the default animation, not an enum value.
	 */
	private static String DEFAULT_VALUE;

	public TimelineActionRPAnimation() {
		
		// Base initialisation runs before anything is added to the value and parameter lists.
		super.init();
		this.setName(ARApplication.getAppContext().getString(R.string.RO001011));
		
		// Value slot 0 and parameter slot 0 both describe the animation;
		// saveParametersInActionAsDefault reads parameter 0, so adding more entries ahead of these
		// would shift what gets saved.
		setDefaultValues();
		setParameters();
	}
	
	
	private void setParameters() {

		ARTimelineActionListParameter animationParam = new ARTimelineActionListParameter();
		animationParam.setName(ARApplication.getAppContext().getString(R.string.RO013000));
		// The order of adds is the order the choices are listed; entries are localized strings, so
		// the saved choice is a display name rather than an enum position.
		ArrayList<String> _choiceList = new ArrayList<String>();
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_METRONOME));
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_ONDULATION));
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SLALOM));
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SLOWSHAKE));
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPIN));
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPINJUMP));
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPINPOSTURE));
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPIRAL));
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_STOP));
		_choiceList.add(getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_TAP));
		animationParam.setChoiceList(_choiceList);
		this.getParameterList().add(animationParam);

	}

	/**
	 * Maps each animation constant to its localized label through the application resources; a
	 * constant not handled below falls to the default branch and yields the empty string.
	 */
	private String getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM index) {
		String name = "";
		Resources res = ARApplication.getAppContext().getResources();
		switch (index) {
		case ARROADPLAN_AnimArg_METRONOME:
			name = res.getString(R.string.RO013001);
			break;
		case ARROADPLAN_AnimArg_ONDULATION:
			name = res.getString(R.string.RO013002);
			break;
		case ARROADPLAN_AnimArg_SLALOM:
			name = res.getString(R.string.RO013003);
			break;
		case ARROADPLAN_AnimArg_SLOWSHAKE:
			name = res.getString(R.string.RO013004);
			break;
		case ARROADPLAN_AnimArg_SPIN:
			name = res.getString(R.string.RO013005);
			break;
		case ARROADPLAN_AnimArg_SPINJUMP:
			name = res.getString(R.string.RO013006);
			break;
		case ARROADPLAN_AnimArg_SPINPOSTURE:
			name = res.getString(R.string.RO013007);
			break;
		case ARROADPLAN_AnimArg_SPIRAL:
			name = res.getString(R.string.RO013008);
			break;
		case ARROADPLAN_AnimArg_STOP:
			name = res.getString(R.string.RO013009);
			break;
		case ARROADPLAN_AnimArg_TAP:
			name = res.getString(R.string.RO013010);
			break;
		default:
			break;
		}
		return name;
	}
	
	private void setDefaultValues() {
		
		// The preference key is the fully qualified class name; when nothing has been saved under
		// it yet, the localized metronome label becomes the default.
		DEFAULT_VALUE = getPreferences().getString(getClass().getName(), getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_METRONOME));

		TimelineActionValueString _actionValue1 = new TimelineActionValueString();
		_actionValue1.setValue(DEFAULT_VALUE);
		_actionValue1.setUnit("");
		this.getValues().add(_actionValue1);
	}
	
	@Override
	public void saveParametersInActionAsDefault() {
		
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		// The cast assumes the first parameter holds a String value and throws ClassCastException
		// otherwise; commit writes the preferences synchronously on the calling thread.
		TimelineActionValue<?> actionValue1 = this.parameterList.get(0).getActionValue();
		editor.putString(getClass().getName(), (String) actionValue1.getValue());
		editor.commit();
	}


	@Override
	public int getMainColor() { return Color.rgb(129, 78, 41); }

	/**
	 * Lightens the same brown that getMainColor returns, so the two values must be changed
	 * together.
	 */
	@Override
	public int getMainColorHighlighted() { return ApplicationTheme.getLighterColor( Color.rgb(129, 78, 41)); }

	@Override
	public int getDefaultIconImage() { return R.drawable.roadplan_icon_animation; }

	@Override
	public int getDefaultButtonImage() { return R.drawable.btn_animation; }

	@Override
	public ARTheme getDefaultButtonTheme() { return getDefaultTheme(); }

	/**
	 * Builds a fresh action from the saved preferences instead of copying this instance's current
	 * values.
	 */
	@Override
	public ARTimelineAction getClone() { return new TimelineActionRPAnimation(); }

}
