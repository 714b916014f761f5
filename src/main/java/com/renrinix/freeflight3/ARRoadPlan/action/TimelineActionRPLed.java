/*
 * Defines a road-plan action that switches the left and right LEDs in red and green at a chosen
 * intensity, previewed by two icons tinted with the resulting colors. Three values sit in fixed
 * slots (red sides, green sides, intensity), each loaded from preferences under the class name
 * plus its slot index and each mirrored by a parameter at the same index. onValueSaved turns those
 * values into one preview color per side; it overrides a base hook and also runs at the end of
 * setDefaultValues. saveParametersInActionAsDefault writes the three parameter values back under
 * the same keys.
 */
package com.renrinix.freeflight3.ARRoadPlan.action;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arroadplan.ARROADPLAN_SideArg_ENUM;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionMultipleChoiceParameter;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionRangedNumberParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueStringArray;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;

public class TimelineActionRPLed extends TimelineActionRoadPlan {
	
	/**
	 * Upper bound for the intensity parameter and its starting default; onValueSaved and
	 * getGreenLedValue treat intensity as a percentage by dividing by 100.
	 */
	private static final float ACTION_INTENSITY_MAX = 100;
	/**
	 * Slot indices shared by the value list, the parameter list and the preference key suffix, so
	 * the adds in setParameters and setDefaultValues must keep this order.
	 */
	private static final int RED_LED_INDEX = 0;
	private static final int GREEN_LED_INDEX = 1;
	private static final int INTENSITY_INDEX = 2;

	/**
	 * Positions in the two-element arrays returned by determineLedStatus.
	 */
	private static final int LEFT_INDEX = 0;
	private static final int RIGHT_INDEX = 1;
	/**
	 * Static fields shared by all instances; each construction replaces them with the saved
	 * preferences, falling back to whatever they already hold, which starts as empty strings and
	 * full intensity.
	 */
	private static String DEFAULT_VALUE_GREEN = "";
	private static String DEFAULT_VALUE_RED = "";
	private static float DEFAULT_VALUE_INTENSITY = ACTION_INTENSITY_MAX;
	/**
	 * RGB components each color adds to a lit side, scaled by intensity and summed in
	 * onValueSaved.
	 */
	private static final int[] LED_GREEN_COLOR = {51, 188, 60};
	private static final int[] LED_RED_COLOR = {234, 10, 15};

	public TimelineActionRPLed() {
		
		super.init();
		this.setName(ARApplication.getAppContext().getString(R.string.RO001012));
		// The two-image style gives each side its own icon; onValueSaved tints the first icon for
		// the left LED and the second for the right.
		this.setStyle(ARTIMELINEACTION_STYLE.TWO_IMAGES);
		
		setDefaultValues();
		setParameters();
		
	}
	
	
	private void setParameters() {

		// One list is shared by both multiple-choice parameters and holds the localized left and
		// right labels; determineLedStatus matches stored values against these same labels.
		ArrayList<String> _choiceList = new ArrayList<String>();
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT));
		_choiceList.add(getParamNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT));

		ARTimelineActionMultipleChoiceParameter ledParamRed = new ARTimelineActionMultipleChoiceParameter();
		ledParamRed.setName(ARApplication.getAppContext().getString(R.string.RO001006));
		ledParamRed.setChoiceList(_choiceList);
		

		ARTimelineActionMultipleChoiceParameter ledParamGreen = new ARTimelineActionMultipleChoiceParameter();
		ledParamGreen.setName(ARApplication.getAppContext().getString(R.string.RO001007));
		ledParamGreen.setChoiceList(_choiceList);

		
		ARTimelineActionRangedNumberParameter intenseParam = new ARTimelineActionRangedNumberParameter();
		intenseParam.setName(ARApplication.getAppContext().getString(R.string.RO012004));
		intenseParam.setMaxValue(ACTION_INTENSITY_MAX);

		this.getParameterList().add(ledParamRed);
		this.getParameterList().add(ledParamGreen);
		this.getParameterList().add(intenseParam);

	}

	/**
	 * Returns the localized side label; BOTH has a label here but is not offered as a choice, and
	 * unhandled constants give the empty string.
	 */
	private String getParamNameWithIndex(ARROADPLAN_SideArg_ENUM index) {
		String name = "";
		Resources res = ARApplication.getAppContext().getResources();
		switch (index) {
		case ARROADPLAN_SideArg_BOTH:
			name = res.getString(R.string.RO012003);
			break;
		case ARROADPLAN_SideArg_LEFT:
			name = res.getString(R.string.RO012001);
			break;
		case ARROADPLAN_SideArg_RIGHT:
			name = res.getString(R.string.RO012002);
			break;
		default:
			break;
		}
		return name;
	}
	
	private void setDefaultValues() {
		// Each key appends the slot index to the class name, so the red key ends in 0, green in 1
		// and intensity in 2.
		DEFAULT_VALUE_RED = getPreferences().getString(getClass().getName() + RED_LED_INDEX, DEFAULT_VALUE_RED);
		DEFAULT_VALUE_GREEN = getPreferences().getString(getClass().getName() + GREEN_LED_INDEX, DEFAULT_VALUE_GREEN);
		DEFAULT_VALUE_INTENSITY = getPreferences().getFloat(getClass().getName() + INTENSITY_INDEX, DEFAULT_VALUE_INTENSITY);
		
		TimelineActionValueStringArray _actionValue1 = new TimelineActionValueStringArray();
		_actionValue1.setValue(DEFAULT_VALUE_RED);
		_actionValue1.setUnit("");

		TimelineActionValueStringArray _actionValue2 = new TimelineActionValueStringArray();
		_actionValue2.setValue(DEFAULT_VALUE_GREEN);
		_actionValue2.setUnit("");

		TimelineActionValueFloat _actionValue3 = new TimelineActionValueFloat();
		_actionValue3.setValue(DEFAULT_VALUE_INTENSITY);
		_actionValue3.setUnit("%");

		// The three values are added in slot order before onValueSaved runs, because it reads them
		// back by index.
		this.getValues().add(_actionValue1);
		this.getValues().add(_actionValue2);
		this.getValues().add(_actionValue3);

		// Update the icons' colors
		onValueSaved();
	}
	
	@Override
	public void saveParametersInActionAsDefault() {
		
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		// The casts assume parameters 0 and 1 return String values and parameter 2 a Float; any
		// other type throws ClassCastException.
		TimelineActionValue<?> actionValue1 = this.parameterList.get(RED_LED_INDEX).getActionValue();
		TimelineActionValue<?> actionValue2 = this.parameterList.get(GREEN_LED_INDEX).getActionValue();
		TimelineActionValue<?> actionValue3 = this.parameterList.get(INTENSITY_INDEX).getActionValue();
		
		editor.putString(getClass().getName() + RED_LED_INDEX, (String) actionValue1.getValue());
		editor.putString(getClass().getName() + GREEN_LED_INDEX, (String) actionValue2.getValue());
		editor.putFloat(getClass().getName() + INTENSITY_INDEX, (Float) actionValue3.getValue());
		editor.commit();
		
	}


	@Override
	public int getMainColor( ) { return Color.rgb(1, 88, 161); }

	@Override
	public int getMainColorHighlighted( ) { return ApplicationTheme.getLighterColor(Color.rgb(1, 88, 161));	}

	@Override
	public int getDefaultIconImage( ) { return R.drawable.icon_led;	}

	@Override
	public int getDefaultButtonImage() { return R.drawable.btn_led;	}

	@Override
	public ARTheme getDefaultButtonTheme() { return getDefaultTheme();	}
	
	@Override
	protected void onValueSaved(){
		
		// Each status array holds 1 or 0 per side; a side's component is the sum of the lit colors
		// times intensity, capped at 255 and truncated by the int cast. At 100% with red and green
		// both on the left, red is 234 + 51 = 285, capped to 255, green 10 + 188 = 198 and blue 15
		// + 60 = 75.
		int[] LEDStatusRed = determineLedStatus(RED_LED_INDEX);
		int[] LEDStatusGreen = determineLedStatus(GREEN_LED_INDEX);
		// Intensity is stored as a percentage, so 50 becomes 0.5 here; with only green lit on the
		// right, that gives 25, 94 and 30.
		float intensity = ((TimelineActionValueFloat)getValues().get(INTENSITY_INDEX)).getValue() / 100;
		
		int redLeft = (int)Math.min(255, LEDStatusRed[LEFT_INDEX] * LED_RED_COLOR[0] * intensity + LEDStatusGreen[LEFT_INDEX] * LED_GREEN_COLOR[0] * intensity);
		int greenLeft = (int)Math.min(255, LEDStatusRed[LEFT_INDEX] * LED_RED_COLOR[1] * intensity + LEDStatusGreen[LEFT_INDEX] * LED_GREEN_COLOR[1] * intensity);
		int blueLeft = (int)Math.min(255, LEDStatusRed[LEFT_INDEX] * LED_RED_COLOR[2] * intensity + LEDStatusGreen[LEFT_INDEX] * LED_GREEN_COLOR[2] * intensity);

		int redRight = (int)Math.min(255, LEDStatusRed[RIGHT_INDEX] * LED_RED_COLOR[0] * intensity + LEDStatusGreen[RIGHT_INDEX] * LED_GREEN_COLOR[0] * intensity);
		int greenRight = (int)Math.min(255, LEDStatusRed[RIGHT_INDEX] * LED_RED_COLOR[1] * intensity + LEDStatusGreen[RIGHT_INDEX] * LED_GREEN_COLOR[1] * intensity);
		int blueRight = (int)Math.min(255, LEDStatusRed[RIGHT_INDEX] * LED_RED_COLOR[2] * intensity + LEDStatusGreen[RIGHT_INDEX] * LED_GREEN_COLOR[2] * intensity);
		
		// Only the foreground of each icon's normal color set changes.
		getIconTheme().getColorSetNormal().setForegroundColor(Color.rgb(redLeft, greenLeft, blueLeft));
		getIcon2Theme().getColorSetNormal().setForegroundColor(Color.rgb(redRight, greenRight, blueRight));
		
	}

	
	/**
	 * Reads the string array in the given value slot and returns {left, right} flags. Two entries
	 * light both sides without checking their text; one entry lights only the side whose localized
	 * label it equals; an empty or longer array, or an unmatched label, leaves both flags at 0.
	 */
	private int[] determineLedStatus(int namevalue) {
		
		String[] ledStatus = ((TimelineActionValueStringArray)getValues().get(namevalue)).getValues();
		int[] returnValues = new int[2];
		
		if( ledStatus.length == 2) {
			returnValues[LEFT_INDEX] = 1;
			returnValues[RIGHT_INDEX] = 1;
		} else if ( ledStatus.length == 1 ) {
			returnValues[LEFT_INDEX] = ledStatus[0].equals(getParamNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT)) ? 1 : 0;
			returnValues[RIGHT_INDEX] = ledStatus[0].equals(getParamNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT)) ? 1 : 0;
		}
		
		return returnValues;
	}

	

	@Override
	public ARTimelineAction getClone() {
		return new TimelineActionRPLed();
	}

	/**
	 * Converts the intensity percentage to the 0 to 255 range with round-half-even, so 100 gives
	 * 255 and 50 gives 127.5, rounded to 128; neither LED slot is consulted.
	 */
	public int getGreenLedValue() {
		return (int) Math.rint( (Float)this.getValues().get(INTENSITY_INDEX).getValue() / 100 * (255));
	}

}
