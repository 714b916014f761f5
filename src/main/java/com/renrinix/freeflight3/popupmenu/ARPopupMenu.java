/*
 * Shows a vertical list of ARPopupMenuItem entries inside an inflated layout and reports clicks on
 * enabled entries to one listener. Items live in dataList, and every add, insert, remove or clear
 * rebuilds an ARTableViewDataSource adapter over a single hidden section that holds that list,
 * carrying over the previously selected item. The menu is also the adapter's decorator and click
 * listener, so decorateTableViewCell styles each row according to the cell layout named by the
 * cellResourceFile XML attribute: flip cells, or animation cells with alternating odd and even
 * themes.
 */
package com.renrinix.freeflight3.popupmenu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARTableViewClickListener;
import com.renrinix.arsdk.argraphics.ARTableViewData;
import com.renrinix.arsdk.argraphics.ARTableViewDataSource;
import com.renrinix.arsdk.argraphics.ARTableViewDecorator;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.device.jumpingsumo.ARPopupMenuAnimationCell;
import com.renrinix.freeflight3.generic.ARPopupMenuFlipCell;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.FontUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ARPopupMenu extends FrameLayout implements ARTableViewDecorator, ARTableViewClickListener {

    private final static String TAG = ARPopupMenu.class.getSimpleName();

    /**
     * Null until setARPopupMenuListener is called, and clicks are then ignored.
     */
    private ARPopupMenuListener listener;
    private ListView listView;
    /**
     * Only ARPopupMenuItem objects are added, which keeps the casts in the getters and in
     * decorateTableViewCell valid.
     */
    private List<ARTableViewData> dataList;
    private ARTableViewDataSource dataSource;
    private Context context;
    private Typeface typeface;
    /**
     * Stays 0 unless the cellResourceFile XML attribute is given, and a 0 matches neither known
     * cell layout in decorateTableViewCell.
     */
    private int cellResourceFile;


    /**
     * Built anew on each call from the application context's resources. It has a clear background,
     * white content when normal and grey content when disabled.
     */
    private static ARTheme ARPopupMenuCellOddTheme() {
        ARTheme theme = new ARTheme();
        Resources res = ARApplication.getAppContext().getResources();
        ARColorSet oddColorSet = new ARColorSet(
                res.getColor(R.color.clear), //bgColor
                res.getColor(R.color.popupMenu_oddCell),  //borderColor
                res.getColor(R.color.white)); //contentColor
        theme.setColorSetNormal(oddColorSet);
        ARColorSet disabledColorSet = new ARColorSet(
                res.getColor(R.color.clear), //bgColor
                res.getColor(R.color.popupMenu_oddCell),  //borderColor
                res.getColor(R.color.ar_grey)); //contentColor
        theme.setColorSetDisabled(disabledColorSet);
        return theme;
    }

    private static ARTheme ARPopupMenuCellEvenTheme() {
        ARTheme theme = new ARTheme();
        Resources res = ARApplication.getAppContext().getResources();
        ARColorSet evenColorSet = new ARColorSet(
                res.getColor(R.color.clear), //bgColor
                res.getColor(R.color.popupMenu_evenCell),  //borderColor
                res.getColor(R.color.white)); //contentColor
        theme.setColorSetNormal(evenColorSet);
        ARColorSet disabledColorSet = new ARColorSet(
                res.getColor(R.color.clear), //bgColor
                res.getColor(R.color.popupMenu_oddCell),  //borderColor
                res.getColor(R.color.ar_grey)); //contentColor
        theme.setColorSetDisabled(disabledColorSet);
        return theme;
    }

    public ARPopupMenu(Context context) {
        super(context);
        customInit(context, null);
    }

    public ARPopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        customInit(context, attrs);
    }

    public ARPopupMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        customInit(context, attrs);
    }

    /**
     * Inflates the menu layout attached to this view and reads only the cellResourceFile
     * attribute. It then attaches an empty adapter, so the list has one before any item is added.
     */
    private void customInit(Context context, AttributeSet attrs) {

        LayoutInflater mInflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.arpopupmenu, this, true);
        listView = (ListView) view.findViewById(R.id.arpm_listview);
        dataList = new ArrayList<>();
        this.context = context;

        if (attrs != null) {
            TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.ARPopupMenu);
            int nbAttributes = customAttributes.getIndexCount();
            for (int i = 0; i < nbAttributes; i++) {
                int attr = customAttributes.getIndex(i);
                if (attr == R.styleable.ARPopupMenu_cellResourceFile) {
                    this.cellResourceFile = customAttributes.getResourceId(attr, R.layout.arpopupmenu_flipcell_element);
                }
            }
            // The TypedArray must be recycled after use, and no attribute can be read from it
            // afterwards.
            customAttributes.recycle();
        }

        refreshDataSource();
    }


    /**
     * Rebuilds the adapter from scratch. The selection is read from the old adapter first, because
     * that adapter is replaced; on the first call from customInit there is no adapter, so the
     * selection is null.
     */
    public void refreshDataSource() {
        ARPopupMenuItem selectedItem = null;
        if (dataSource != null) {
            selectedItem = (ARPopupMenuItem) dataSource.getCurrentSelectedItem();
        }
        ARTableViewData voidSection;

        // A placeholder section whose shouldBeDisplayed is false, so only the items themselves are
        // shown as rows.
        voidSection = new ARTableViewData() {
            @Override
            public boolean isDevice() {
                return false;
            }

            @Override
            public boolean shouldBeDisplayed() {
                return false;
            }

            @Override
            public String getName() {
                return null;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public boolean isSelected() {
                return false;
            }
        };

        List<ARTableViewData> sectionList;
        Map<ARTableViewData, List<ARTableViewData>> dataMap;
        sectionList = new ArrayList<>();
        sectionList.add(voidSection);
        dataMap = new HashMap<>();
        dataMap.put(voidSection, dataList);

        dataSource = ARTableViewDataSource.newInstance(context, 0, cellResourceFile, sectionList, dataMap, this, this, listView);
        listView.setAdapter(dataSource);
        dataSource.notifyDataSetChanged();
        dataSource.selectElement(selectedItem);
    }

    /**
     * Returns the position of the appended item. For example, with 3 items already present it
     * returns 3.
     */
    public int addItem(ARPopupMenuItem popupMenuItem) {
        dataList.add(popupMenuItem);
        refreshDataSource();
        return dataList.size() - 1;
    }


    public void insertItemAtIndex(ARPopupMenuItem popupMenuItem, int index) {
        // Out-of-range indexes are clamped instead of rejected. With 3 items, an index of 7
        // becomes 3 and appends, while -2 becomes 0 and prepends.
        if (index > dataList.size()) {

            index = dataList.size();
        } else if (index < 0) {
            index = 0;
        }
        dataList.add(index, popupMenuItem);
        refreshDataSource();
    }

    /**
     * The index must lie in 0..size-1. Otherwise ArrayList.remove throws IndexOutOfBoundsException
     * before the refresh runs.
     */
    public void removeItemAtIndex(int index) {

        dataList.remove(index);
        refreshDataSource();
    }

    public void removeAllItems() {
        dataList.clear();
        refreshDataSource();
    }

    public ARPopupMenuItem getItemAtIndex(int index) {
        return (ARPopupMenuItem) dataList.get(index);
    }

    public int numberOfItems() {
        return dataList.size();
    }

    /**
     * Returns the first item whose custom object equals the argument, or null if none does. Items
     * with a null custom object never match, so passing null always yields null.
     */
    public ARPopupMenuItem getItemWithCustom(Object custom) {
        ARPopupMenuItem ret = null;

        for (int i = 0; i < dataList.size(); i++) {
            Object itemCustom = ((ARPopupMenuItem) dataList.get(i)).getCustom();
            if (itemCustom != null && itemCustom.equals(custom)) {
                ret = (ARPopupMenuItem) dataList.get(i);
                break;
            }
        }
        return ret;
    }

    /**
     * Same result as numberOfItems.
     */
    public int size() {
        return dataList.size();
    }


    public void setARPopupMenuListener(ARPopupMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(View v, ARTableViewData data, int position) {
        // Disabled items are silently ignored, and so is every click while no listener is set.
        if (listener != null && data.isEnabled()) {
            listener.arPopupMenuDidSelectItemAtIndex(this, (ARPopupMenuItem) data, position);
        }
    }

    /**
     * Only checked for null. A non-null typeface makes decorateTableViewCell run
     * FontUtils.applyFont on every cell view.
     */
    public void setTypeface(Typeface tf) {
        typeface = tf;
    }

    @Override
    public void decorateTableViewCell(View v, int layoutId, boolean isSection, boolean isFirst, boolean isLast,
                                      boolean isSelected, ARTableViewData data) {
        if (typeface != null) {
            FontUtils.applyFont(getContext(), v);
        }

        // Section rows get only the font step; the hidden section has no item to draw.
        if (!isSection) {

            ARPopupMenuItem item = (ARPopupMenuItem) data;
            // ARPopupMenuItem does not override equals, so indexOf finds the same object and
            // returns -1 for data that is not in this menu.
            int index = dataList.indexOf(data);
            if (index != -1) {

                ARTheme iconTheme;
                // Get theme
                if (cellResourceFile == R.layout.arpopupmenu_flipcell_element) {
                    ARPopupMenuFlipCell flipCell = ((ARPopupMenuFlipCell) v);
                    flipCell.setIconImage(item.getResourceID());
                    if (item.getTheme() != null) {
                        iconTheme = item.getTheme();
                    } else {
                        iconTheme = new ARTheme();
                    }
                    // Items without a theme get a fresh default ARTheme instead of keeping a theme
                    // left by an earlier use of the cell.
                    flipCell.getIconImage().setARTheme(iconTheme);
                } else if (cellResourceFile == R.layout.arpopupmenu_animationcell_element) {
                    ARPopupMenuAnimationCell animCell = ((ARPopupMenuAnimationCell) v);
                        animCell.setEnabled(data.isEnabled());
                        // Rows alternate by list position: positions 0 and 2 get the even theme,
                        // and positions 1 and 3 get the odd theme.
                        if (index % 2 == 1) {
                            animCell.setARTheme(ARPopupMenuCellOddTheme());
                        } else {
                            animCell.setARTheme(ARPopupMenuCellEvenTheme());
                        }
                        animCell.setFirstElement(isFirst);
                        animCell.setLastElement(isLast);
                        // An icon is set only for a resource id above 0. A label is set only for
                        // non-null text, so an item can show an icon, text, both or neither.
                        if (item.getResourceID() > 0) {
                            animCell.setIconImage(item.getResourceID());
                            animCell.getIconImage().setSelected(data.isSelected());
                            ARTheme theme;
                            if (item.getTheme() != null) {
                                theme = item.getTheme();
                            } else {
                                theme = new ARTheme();
                            }
                            animCell.getIconImage().setARTheme(theme);
                        }
                        if (item.getText() != null) {
                            animCell.setLabelText(item.getText());
                            ARTheme theme;
                            if (item.getTheme() != null) {
                                theme = item.getTheme();
                            } else {
                                theme = new ARTheme();
                            }
                            animCell.getTextLabel().setARTheme(theme);
                            // The label's selected state follows the item's own isSelected flag.
                            animCell.getTextLabel().setSelected(data.isSelected());
                        }
                } else {
                    Log.e(TAG, "Unrecognized ARPopupMenuCell !");
                }
            } else {
                Log.e(TAG, "Unrecognized ARTableViewData !");
            }
        }
    }
}
