/*
 * A non-focusable section header for the sidebar list, holding only a title label inflated from
 * its own layout. Every constructor calls the overridden initCell, which inflates the layout,
 * looks up the label, sets its disabled-state text colour to white, then applies the application
 * theme and refreshes the cell. The font, text and height setters act afterwards on that label or
 * on this view.
 */
package com.renrinix.freeflight3.menusmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;

import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTableViewCell;
import com.renrinix.freeflight3.arutils.R;

@SuppressLint("NewApi")
public class ARMainNavigationSection extends ARTableViewCell {
    
    private ARLabel titleLabel;
    
    public ARMainNavigationSection(Context context) {
        super(context);
        initCell(context, null);
    }
    
    public ARMainNavigationSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCell(context, attrs);
    }
    
    public ARMainNavigationSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCell(context, attrs);
    }
    
    
    
    /**
     * The label is looked up here because setFont and setText use it without a null check.
     */
    @Override
    protected void initCell (Context context, AttributeSet attrs)
    {
        LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE );
        mInflater.inflate(R.layout.armainnavigationsection_layout, this, true);
        
        
        titleLabel = (ARLabel) findViewById(R.id.armns_title_label);
        // Writes into the label's own theme object, so the header text stays white when the label
        // is drawn disabled.
        titleLabel.getARTheme().getColorSetDisabled().setTextColor(Color.WHITE);
        
        // Not focusable, so focus moves past headers to the selectable cells.
        setFocusable (false);
        
        setApplicationARTheme ();
        
        refreshCell();
    }
    
    public void setFont(Typeface font) {
        titleLabel.setTypeface(font);
    }
    
    /**
     * Replaces the layout params with AbsListView ones, so the header is meant to sit in a list:
     * full parent width and the given height in pixels, e.g. setHeight(40) gives a 40-pixel row.
     */
    public void setHeight(int height) {
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
    }
    
    public void setText(int resId) {
        titleLabel.setTextAndRefresh(resId);
    }
    
    public void setText(String text) {
        titleLabel.setTextAndRefresh(text);
    }
    
}
