/*
 * Holds one timeline action as an abstract, parcelable model: a name, display themes and image
 * resource ids, a style and flags, and a list of typed values that pair index by index with
 * editable parameter objects. getParameterList first pushes each current value into its parameter,
 * and saveParametersInAction later pulls the edited values back and then calls the onValueSaved
 * hook. Subclasses supply cloning and default saving. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package com.renrinix.freeflight3.arplan.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionParameter;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;

import java.util.ArrayList;

public abstract class ARTimelineAction implements Parcelable
{
	public enum ARTIMELINEACTION_STYLE
	{
		ONE_IMAGE_ONE_LABEL,
		TWO_IMAGES
	}
	
	/**
	 * Name of the private SharedPreferences file that getPreferences opens.
	 */
	private static final String keySharedPreferences = "com.renrinix.freeflight3.ARRoadPlan.graphics.ARTimelineAction";
	@SuppressWarnings("unused")
	private static final String TAG = ARTimelineAction.class.getSimpleName();
	
	private String name;
	/**
	 * Entry i pairs with parameterList entry i; the pairing is by position only.
	 */
	private ArrayList<TimelineActionValue<?>> values;
	private ARTheme theme;
	private ARTheme iconTheme;
	private ARTheme buttonTheme;
	private int iconImage;
	private int buttonImage;
	private ARTIMELINEACTION_STYLE style;
	private int icon2Image;
	
	private boolean inverted = false;
	private boolean highlighted = false;
	
	private ARTheme icon2Theme;
	
	protected ArrayList<ARTimelineActionParameter> parameterList;
	
	public ARTimelineAction()
	{
		init();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	public ARTimelineAction(Parcel source)
	{
		this.name = source.readString();
		this.values = source.readArrayList(TimelineActionValue.class.getClassLoader());
		this.theme = source.readParcelable(ARTheme.class.getClassLoader());
		this.iconTheme = source.readParcelable(ARTheme.class.getClassLoader());
		this.buttonTheme = source.readParcelable(ARTheme.class.getClassLoader());
		this.iconImage = source.readInt();
		this.buttonImage = source.readInt();
		this.parameterList = source.readArrayList(ARTimelineActionParameter.class.getClassLoader());
	}
	
	/**
	 * Copies name, themes and images only, so the copy starts with the empty values, empty
	 * parameter list and default style that init() sets.
	 */
	public ARTimelineAction(ARTimelineAction action)
	{
		init();
		this.name = action.getName();
		this.theme = action.getARTheme();
		this.iconTheme = action.getIconTheme();
		this.buttonTheme = action.getButtonTheme();
		this.iconImage = action.getIconImage();
		this.buttonImage = action.getButtonImage();
	}
	
	/**
	 * Protected so subclasses can extend setup, but an override must still create both lists,
	 * since other methods iterate them without null checks.
	 */
	protected void init()
	{
		this.values = new ArrayList<TimelineActionValue<?>>();
		this.parameterList = new ArrayList<ARTimelineActionParameter>();
		this.style = ARTIMELINEACTION_STYLE.ONE_IMAGE_ONE_LABEL;
	}
	
	public abstract ARTimelineAction getClone();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ARTheme getARTheme()
	{
		return theme;
	}

	public void setARTheme(ARTheme theme)
	{
		this.theme = theme;
	}
	
	public ARTheme getIconTheme()
	{
		return iconTheme;
	}

	public void setIconTheme(ARTheme iconTheme)
	{
		this.iconTheme = iconTheme;
	}
	
	public ARTheme getButtonTheme()
	{
		return buttonTheme;
	}

	public void setButtonTheme(ARTheme buttonTheme)
	{
		this.buttonTheme = buttonTheme;
	}

	public int getIconImage()
	{
		return iconImage;
	}

	public void setIconImage(int iconImage)
	{
		this.iconImage = iconImage;
	}

	public int getButtonImage()
	{
		return buttonImage;
	}

	public void setButtonImage(int buttonImage)
	{
		this.buttonImage = buttonImage;
	}

	/**
	 * Refreshes every non-null parameter from its value before returning, so callers see current
	 * values; the same list instance is returned, not a copy.
	 */
	public ArrayList<ARTimelineActionParameter> getParameterList()
	{
		preloadParameters();
		return parameterList;
	}

	public void setParameterList(ArrayList<ARTimelineActionParameter> parameterList)
	{
		this.parameterList = parameterList;
	}
	
	public ArrayList<TimelineActionValue<?>> getValues() {
		return values;
	}

	public void setValues(ArrayList<TimelineActionValue<?>> values) {
		this.values = values;
	}

	public abstract void saveParametersInActionAsDefault();
	
	/**
	 * Joins each value's toString with single spaces, and trim drops the trailing one: values "5"
	 * and "m" give "5 m", and an empty list gives "".
	 */
	public String getValuesString()
	{
		String res = "";
		for(TimelineActionValue<?> value : getValues())
		{
			res += value.toString() + " ";
		}
		return res.trim();
	}
	
	/**
	 * Requires values to hold at least as many entries as parameterList, because index i is read
	 * from both lists.
	 */
	private void preloadParameters()
	{
		for (int i = 0; i < parameterList.size(); i++)
		{
			if (parameterList.get(i) != null) {
				parameterList.get(i).setActionValue(values.get(i));
			}
		}
	}
	
	/**
	 * Replaces value i with parameter i's current value while keeping the old unit and prefix;
	 * null parameter slots keep their old value. For example, values [a, b] with parameters [p0,
	 * null] become [p0's value with a's unit and prefix, b].
	 */
	public void saveParametersInAction()
	{
		for (int i = 0; i < parameterList.size(); i++)
		{
			if (parameterList.get(i) != null)
			{
				TimelineActionValue<?> savedActionValue = values.get(i);
				// Removing and then re-inserting at the same index keeps every other entry in
				// place.
				values.remove(i);
				TimelineActionValue<?> newActionValue = parameterList.get(i).getActionValue();
				newActionValue.setUnit(savedActionValue.getUnit());
				newActionValue.setPrefix(savedActionValue.getPrefix());
				values.add(i, newActionValue);
			}
		}
		// Called once, after all replacements are done, so subclasses see the complete updated
		// list.
		onValueSaved();	
	}
	
	/**
	 * Uses the application context, so any action shares the same preferences file regardless of
	 * which screen created it.
	 */
	protected SharedPreferences getPreferences()
	{
		return ARApplication.getAppContext().getSharedPreferences(keySharedPreferences, Context.MODE_PRIVATE);
	}
	
	/**
	 * Empty by default; subclasses override it to react after saveParametersInAction.
	 */
	protected void onValueSaved() { }
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Write order: name, values, three themes, two image ids, parameter list.
		dest.writeString(name);
		dest.writeList(values);
		dest.writeParcelable(theme, flags);
		dest.writeParcelable(iconTheme, flags);
		dest.writeParcelable(buttonTheme, flags);
		dest.writeInt(iconImage);
		dest.writeInt(buttonImage);
		dest.writeList(parameterList);
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	public ARTIMELINEACTION_STYLE getStyle()
	{
		return style;
	}

	public void setStyle(ARTIMELINEACTION_STYLE style)
	{
		this.style = style;
	}

	public int getIcon2Image()
	{
		return icon2Image;
	}

	public void setIcon2Image(int icon2Image)
	{
		this.icon2Image = icon2Image;
	}
	
	public ARTheme getIcon2Theme() {
		return icon2Theme;
	}
	
	public void setIcon2Theme(ARTheme icon2Theme) {
		this.icon2Theme = icon2Theme;
	}
}
