/*
 * Builds ARTheme instances for the media screens, and each static method returns a new theme on
 * every call. Some start from a copy of the sidebar cell theme and change a few colors. The others
 * start empty and set normal and highlighted colors from fixed values or from app color resources
 * read through the application context.
 */
package com.renrinix.freeflight3.Media;

import android.content.res.Resources;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class ARMediaTheme
{
	public static ARTheme checkBoxRowTheme()
	{
		ARTheme theme = new ARTheme(ApplicationTheme.sidebarCellTheme());
		// The highlighted foreground copies the normal one, so pressing the row does not change
		// its foreground color.
		theme.getColorSetHighlighted().setForegroundColor(theme.getColorSetNormal().getForegroundColor());
		
		return theme;
	}
	
	public static ARTheme filterTheme()
	{
		ARTheme theme = new ARTheme();
		
		Resources res = ARApplication.getAppContext().getResources();
		
		// The background stays white in both states. Only the foreground and text switch, from
		// light gray to black.
		theme.getColorSetNormal().setBackgroundColor(Color.WHITE);
		theme.getColorSetNormal().setForegroundColor(res.getColor(R.color.armediastorage_light_gray_color));
		theme.getColorSetNormal().setTextColor(res.getColor(R.color.armediastorage_light_gray_color));
		
		theme.getColorSetHighlighted().setBackgroundColor(Color.WHITE);
		theme.getColorSetHighlighted().setForegroundColor(res.getColor(R.color.black));
		theme.getColorSetHighlighted().setTextColor(res.getColor(R.color.black));
		
		return theme;
	}
	
	public static ARTheme getLightBarTheme()
	{
		ARTheme theme = new ARTheme();
		
		Resources res = ARApplication.getAppContext().getResources();
		
		// The background is the same in both states. Highlighting turns the foreground and text
		// white.
		theme.getColorSetNormal().setBackgroundColor(res.getColor(R.color.gallery_bar_bg));
		theme.getColorSetNormal().setForegroundColor(res.getColor(R.color.gallery_bar_text));
		theme.getColorSetNormal().setTextColor(res.getColor(R.color.gallery_bar_text));
		
		theme.getColorSetHighlighted().setBackgroundColor(res.getColor(R.color.gallery_bar_bg));
		theme.getColorSetHighlighted().setForegroundColor(res.getColor(R.color.white));
		theme.getColorSetHighlighted().setTextColor(res.getColor(R.color.white));
		
		return theme;
	}
	
	public static ARTheme playIconTheme()
	{
		ARTheme theme = new ARTheme();
		
		// ARGB 0xa0ffffff is white at alpha 160 of 255, about 63% opaque. The highlighted
		// foreground is fully opaque white.
		theme.getColorSetNormal().setForegroundColor(0xa0ffffff);
		theme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
		
		theme.getColorSetHighlighted().setForegroundColor(Color.WHITE);
		theme.getColorSetHighlighted().setBackgroundColor(Color.TRANSPARENT);
		
		return theme;
	}

	public static ARTheme ARMediaMenuCellEvenTheme()
    {
		ARTheme theme = new ARTheme(ApplicationTheme.sidebarCellTheme());
		
		Resources res = ARApplication.getAppContext().getResources();
		// Only the normal color set is replaced. The highlighted set comes from the copied sidebar
		// theme.
		ARColorSet colorSet = new ARColorSet(res.getColor(R.color.gray),
                                             res.getColor(R.color.list_screen_even_row_bg), 
                                             res.getColor(R.color.black));
		theme.setColorSetNormal(colorSet);
		
		return theme;
	}
	
    public static ARTheme ARMediaMenuCellOddTheme()
    {
    	ARTheme theme = new ARTheme(ApplicationTheme.sidebarCellTheme());
        
        Resources res = ARApplication.getAppContext().getResources();
        // Differs from the even theme only in the second color passed to ARColorSet.
        ARColorSet colorSet = new ARColorSet(res.getColor(R.color.gray), 
                                             res.getColor(R.color.list_screen_odd_row_bg), 
        						             res.getColor(R.color.black));
        theme.setColorSetNormal(colorSet);
        
        return theme;
    }
}
