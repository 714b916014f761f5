/*
 * Static factories that build the ARTheme for each plan-editing control and timeline button, plus
 * the typeface those screens use. Each method creates a new ARTheme, fills its normal color set
 * and, for most controls, its highlighted color set, then returns it. Methods that use app color
 * resources read them through ARApplication's application context, so that context must be set up
 * before they are called.
 */
package com.renrinix.freeflight3.arplan;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arutils.R;

/**
 * Holds no state, and each factory call returns its own ARTheme, so a caller can change the theme
 * it gets back without changing the theme of another control.
 */
public class ARPlanTheme {
	
	/**
	 * The highlighted state keeps the light gray background and black text of the normal state and
	 * only turns the foreground to the positive action green, so the switch's accent color is what
	 * marks it as on.
	 */
	public static ARTheme actionSwitchTheme() {
		Resources resources = ARApplication.getAppContext().getResources();
		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setBackgroundColor(Color.LTGRAY);
		aTheme.getColorSetNormal().setForegroundColor(Color.DKGRAY);
		aTheme.getColorSetNormal().setTextColor(Color.BLACK);
		aTheme.getColorSetHighlighted().setBackgroundColor(Color.LTGRAY);
		aTheme.getColorSetHighlighted().setForegroundColor(resources.getColor(R.color.positive_action_green));
		aTheme.getColorSetHighlighted().setTextColor(Color.BLACK);
		
		return aTheme;
	}
	
	/**
	 * Only the normal background and text colors are set; the foreground and the whole highlighted
	 * set keep whatever a new ARTheme holds by default.
	 */
	public static ARTheme actionEditTextTheme() {		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setBackgroundColor(Color.LTGRAY);
		aTheme.getColorSetNormal().setTextColor(Color.BLACK);
		
		return aTheme;
	}
	
	/**
	 * When highlighted, the background and foreground both become ar_blue and the text turns
	 * white, so a checked element shows as a filled blue block with light text.
	 */
	public static ARTheme actionMultiChoiceTheme() {
		Resources resources = ARApplication.getAppContext().getResources();
		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setBackgroundColor(Color.LTGRAY);
		aTheme.getColorSetNormal().setForegroundColor(Color.DKGRAY);
		aTheme.getColorSetNormal().setTextColor(Color.DKGRAY);
		aTheme.getColorSetHighlighted().setBackgroundColor(resources.getColor(R.color.ar_blue));
		aTheme.getColorSetHighlighted().setForegroundColor(resources.getColor(R.color.ar_blue));
		aTheme.getColorSetHighlighted().setTextColor(Color.WHITE);
		
		return aTheme;
	}
	
	/**
	 * The normal background is transparent, so unselected segments show only gray text and lines
	 * over the parent, while the selected one is filled with ar_blue.
	 */
	public static ARTheme actionSegmentedBarTheme() {
		Resources resources = ARApplication.getAppContext().getResources();
		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
		aTheme.getColorSetNormal().setForegroundColor(Color.GRAY);
		aTheme.getColorSetNormal().setTextColor(Color.GRAY);
		aTheme.getColorSetHighlighted().setBackgroundColor(resources.getColor(R.color.ar_blue));
		aTheme.getColorSetHighlighted().setForegroundColor(resources.getColor(R.color.ar_blue));
		aTheme.getColorSetHighlighted().setTextColor(Color.WHITE);
		
		return aTheme;
	}
	
	/**
	 * Dark scheme: white text on dark gray normally, and an ar_blue background with the same white
	 * text when highlighted.
	 */
	public static ARTheme actionDropDownListTheme() {
		Resources resources = ARApplication.getAppContext().getResources();
		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setBackgroundColor(Color.DKGRAY);
		aTheme.getColorSetNormal().setForegroundColor(Color.WHITE);
		aTheme.getColorSetNormal().setTextColor(Color.WHITE);
		aTheme.getColorSetHighlighted().setBackgroundColor(resources.getColor(R.color.ar_blue));
		aTheme.getColorSetHighlighted().setForegroundColor(Color.WHITE);
		aTheme.getColorSetHighlighted().setTextColor(Color.WHITE);
		
		return aTheme;
	}
	
	/**
	 * The highlighted background stays light gray while the foreground turns ar_blue, so the
	 * background looks the same in both states.
	 */
	public static ARTheme actionSliderTheme() {
		Resources resources = ARApplication.getAppContext().getResources();
		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setBackgroundColor(Color.LTGRAY);
		aTheme.getColorSetNormal().setForegroundColor(Color.DKGRAY);
		aTheme.getColorSetNormal().setTextColor(Color.DKGRAY);
		aTheme.getColorSetHighlighted().setBackgroundColor(Color.LTGRAY);
		aTheme.getColorSetHighlighted().setForegroundColor(resources.getColor(R.color.ar_blue));
		aTheme.getColorSetHighlighted().setTextColor(Color.WHITE);
				
		return aTheme;
	}
	
	/**
	 * Each call builds a new Typeface from the font file in the app assets rather than reusing an
	 * earlier one.
	 */
	public static Typeface getTypeFace() {
		return Typeface.createFromAsset(ARApplication.getAppContext().getAssets(),  "fonts/helveticaneue-condensedbold.otf");
	}
	
	/**
	 * Only the normal set is filled in: white foreground on a black background.
	 */
	public static ARTheme timelineButtonsTheme() {
		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setForegroundColor(Color.WHITE);
		aTheme.getColorSetNormal().setBackgroundColor(Color.BLACK);
		
		return aTheme;
	}
	
	public static ARTheme timelineTransparentButtonsTheme() {
		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setForegroundColor(Color.WHITE);
		aTheme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
		
		return aTheme;
	}
	
	/**
	 * The highlighted set swaps the normal colors: the secondary list color moves from foreground
	 * to background and the foreground becomes transparent.
	 */
	public static ARTheme timelineButtonsInvertedTheme() {
		Resources resources = ARApplication.getAppContext().getResources();
		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setForegroundColor(resources.getColor(R.color.list_screen_item_secondary_fg));
		aTheme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
		aTheme.getColorSetHighlighted().setForegroundColor(Color.TRANSPARENT);
		aTheme.getColorSetHighlighted().setBackgroundColor(resources.getColor(R.color.list_screen_item_secondary_fg));
		
		return aTheme;
	}
	
	/**
	 * Same swap pattern as the inverted theme, using red: red on transparent normally, and a red
	 * fill when highlighted.
	 */
	public static ARTheme timelineButtonsDeleteTheme() {
		
		ARTheme aTheme = new ARTheme();
		aTheme.getColorSetNormal().setForegroundColor(Color.RED);
		aTheme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
		aTheme.getColorSetHighlighted().setForegroundColor(Color.TRANSPARENT);
		aTheme.getColorSetHighlighted().setBackgroundColor(Color.RED);
		
		return aTheme;
	}

}
