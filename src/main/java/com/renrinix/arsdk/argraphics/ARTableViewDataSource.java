/*
 * Flattens a list of sections and a map of their elements into rows for a ListView. It keeps two
 * parallel lists: rows holds the data, and rowFlags holds, at the same index, whether the row is a
 * header and whether it is first or last of its section. getView, isEnabled, getItemViewType and
 * onItemClick all read these flags, and buildRows must run again whenever the source collections
 * change, which notifyDataSetChanged does. Selection is not stored here; it lives in the
 * ListView's checked position, set by single-choice clicks or selectElement.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List adapter showing sections and their elements: for each section a header row (when the
 * section should be displayed) followed by one row per element. Rows are inflated from the section
 * and element layouts and filled by the decorator; clicks on element rows go to the click
 * listener. The selected row is the checked row of the list view (single choice).
 */
public class ARTableViewDataSource extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ELEMENT = 1;

    private final Context context;
    private final int sectionLayoutId;
    private final int elementLayoutId;
    /**
     * The constructor assigns the caller's collections directly, so a caller can edit them and
     * then call notifyDataSetChanged.
     */
    private final List<ARTableViewData> sections;
    private final Map<ARTableViewData, List<ARTableViewData>> elements;
    private final ARTableViewDecorator decorator;
    private final ARTableViewClickListener clickListener;
    private final ListView listView;

    /** Flattened rows, and for each row whether it is a section header, first or last element. */
    private final List<ARTableViewData> rows = new ArrayList<>();
    /**
     * Each entry is {isSection, isFirst, isLast}; header rows get true for all three.
     */
    private final List<boolean[]> rowFlags = new ArrayList<>();

    private ARTableViewDataSource(Context context, int sectionLayoutId, int elementLayoutId,
                                  List<ARTableViewData> sections, Map<ARTableViewData, List<ARTableViewData>> elements,
                                  ARTableViewDecorator decorator, ARTableViewClickListener clickListener,
                                  ListView listView) {
        this.context = context;
        this.sectionLayoutId = sectionLayoutId;
        this.elementLayoutId = elementLayoutId;
        this.sections = sections;
        this.elements = elements;
        this.decorator = decorator;
        this.clickListener = clickListener;
        this.listView = listView;
        // Rows are built at once so getCount is valid before any refresh.
        buildRows();
    }

    /**
     * Builds a data source and makes the list view a single choice list whose item clicks go to
     * the data source. The caller still sets the adapter on the list view.
     *
     * @param sectionLayoutId layout of the section rows (0 shows the section name in a plain text view)
     * @param elementLayoutId layout of the element rows
     * @param sections the sections, in order
     * @param elements the elements of each section
     */
    public static ARTableViewDataSource newInstance(Context context, int sectionLayoutId, int elementLayoutId,
                                                    List<ARTableViewData> sections,
                                                    Map<ARTableViewData, List<ARTableViewData>> elements,
                                                    ARTableViewDecorator decorator,
                                                    ARTableViewClickListener clickListener, ListView listView) {
        ARTableViewDataSource source = new ARTableViewDataSource(context, sectionLayoutId, elementLayoutId,
                sections, elements, decorator, clickListener, listView);
        if (listView != null) {
            // Single choice makes a click on an enabled row check it, which is how rows become
            // selected.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(source);
        }
        return source;
    }

    private void buildRows() {
        rows.clear();
        rowFlags.clear();
        if (sections == null) {
            return;
        }
        for (ARTableViewData section : sections) {
            // Example: S1 shown with elements a and b, and S2 hidden with element c, give rows S1,
            // a, b, c with flags S1 {T,T,T}, a {F,T,F}, b {F,F,T} and c {F,T,T}. A section with no
            // list in the map adds only its header.
            if (section.shouldBeDisplayed()) {
                rows.add(section);
                rowFlags.add(new boolean[]{true, true, true});
            }
            // The map is looked up by the section object, so the lookup depends on the section's
            // equals and hashCode.
            List<ARTableViewData> sectionElements = (elements != null) ? elements.get(section) : null;
            if (sectionElements != null) {
                int count = sectionElements.size();
                for (int i = 0; i < count; i++) {
                    rows.add(sectionElements.get(i));
                    rowFlags.add(new boolean[]{false, i == 0, i == count - 1});
                }
            }
        }
    }

    /**
     * Reads the sections and elements again before the list is refreshed.
     */
    @Override
    public void notifyDataSetChanged() {
        buildRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ARTableViewData getItem(int position) {
        return (position >= 0 && position < rows.size()) ? rows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the ListView from handing a header view to an element row, or the
        // reverse, as convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rowFlags.get(position)[0] ? TYPE_SECTION : TYPE_ELEMENT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled row by row; header rows answer false there.
        return false;
    }

    /**
     * Only element rows can be clicked and selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return !rowFlags.get(position)[0];
    }

    /**
     * @return the row position of the data, or -1 when it is not in the list
     */
    public int getPosition(ARTableViewData data) {
        // indexOf uses equals; when two rows hold equal data, the first position is returned.
        return rows.indexOf(data);
    }

    /**
     * @return the data of the selected row, or null when no row is selected
     */
    public ARTableViewData getCurrentSelectedItem() {
        // INVALID_POSITION falls outside the rows, so getItem returns null for it.
        int position = (listView != null) ? listView.getCheckedItemPosition() : AbsListView.INVALID_POSITION;
        return getItem(position);
    }

    /**
     * Selects the row of the data; a null or unknown data clears the selection.
     */
    public void selectElement(ARTableViewData data) {
        if (listView != null) {
            int position = (data != null) ? getPosition(data) : -1;
            if (position >= 0) {
                listView.setItemChecked(position, true);
            } else {
                listView.clearChoices();
            }
            // Rebuilds the rows and redraws, so the decorator sees the new selected flag.
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean[] flags = rowFlags.get(position);
        boolean isSection = flags[0];
        int layoutId = isSection ? sectionLayoutId : elementLayoutId;
        ARTableViewData data = rows.get(position);

        View view = convertView;
        if (view == null) {
            // A reused convertView is not inflated again, so the decorator must reset everything
            // it changes on a row.
            if (layoutId != 0) {
                view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            } else {
                view = new TextView(context);
            }
        }
        // With layout 0 the row is a bare TextView showing the name, for headers and elements
        // alike.
        if (layoutId == 0 && view instanceof TextView) {
            ((TextView) view).setText(data.getName());
        }
        boolean selected = listView != null && listView.isItemChecked(position);
        if (decorator != null) {
            decorator.decorateTableViewCell(view, layoutId, isSection, flags[1], flags[2], selected, data);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ARTableViewData data = getItem(position);
        // Header rows never reach the click listener, even if a click is delivered for one.
        if (data != null && !rowFlags.get(position)[0] && clickListener != null) {
            clickListener.onItemClick(view, data, position);
        }
    }
}
