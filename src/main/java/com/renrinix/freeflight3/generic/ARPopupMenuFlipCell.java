/*
 * Popup menu cell that inflates its own layout, which contains an icon image view, into itself and
 * lets callers set or read that icon. A theme change stores the theme and redraws the cell.
 */
package com.renrinix.freeflight3.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuCell;
import com.renrinix.freeflight3.utils.FontUtils;

public class ARPopupMenuFlipCell extends ARPopupMenuCell
{
    private ARImageView iconImageView;
    
    public ARPopupMenuFlipCell(Context context)
    {
        super(context);
    }
    
    public ARPopupMenuFlipCell(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle );
    }
    
    public ARPopupMenuFlipCell(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void initCell(Context context, AttributeSet attrs)
    {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated children become part of this cell and the
        // returned view is the cell itself.
        View view = mInflater.inflate(R.layout.arpopupmenu_flipcell, this, true);
        // The icon view stays null until initCell runs, and setIconImage and getIconImage depend
        // on it.
        this.iconImageView = (ARImageView) view.findViewById(R.id.arpmfc_iconimageview);
        FontUtils.applyFont(context, view);
        super.initCell(context, attrs);
    }

    public void setIconImage(int res)
    {
        this.iconImageView.setImageResource(res);
    }

    public ARImageView getIconImage()
    {
        return this.iconImageView;
    }

    @Override
    public void setARTheme(ARTheme theme)
    {
        // Writes the inherited theme field directly and redraws through refreshCell instead of
        // calling the superclass method.
        this.theme = theme;
        this.refreshCell();
    }
}
