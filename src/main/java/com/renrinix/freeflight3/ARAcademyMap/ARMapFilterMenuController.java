/*
 * Builds and toggles a popup menu with two single-choice lists and reports each pick to a listener
 * as an enum value. One list sets which pilots' points the map shows and the other sets the media
 * type. The first call to openOrCloseFilterMenu creates the popup and seeds each list's
 * highlighted row from the fragment's current point and marker types. Later calls reuse the same
 * popup, so a reopened menu keeps the last choice. Each list's row order must match its enum's
 * constant order, because a clicked row position is used directly as an index into values().
 */
package com.renrinix.freeflight3.ARAcademyMap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.academy.R;

import java.util.ArrayList;
import java.util.List;

public class ARMapFilterMenuController {

    private static final String TAG = ARMapFilterMenuController.class.getSimpleName();

    /**
     * Used to reach the activity and the current filter values when the menu is first built;
     * dispose clears it.
     */
    private ARAcademyMapsFragment mapsFragment;
    private PopupWindow filterMenu;
    private MapFilterMenuItemSelectedListener listener;

    /**
     * Negative placeholders instead of drawable IDs. Android resource IDs are positive, so getView
     * can tell these apart and draws a generated round colored icon for them.
     */
    private static final int Icn_Flights_ResID = -1;
    private static final int Icn_MyFlights_ResID = -2;

    public ARMapFilterMenuController(ARAcademyMapsFragment mapsFragment) {
        this.mapsFragment = mapsFragment;
    }

    /**
     * Both indexes are enum positions of the current selection, for example 1 for
     * ARACADEMY_MY_POINTS, and become the highlighted row of each adapter.
     */
    private PopupWindow createFilterMenu(int mapPointTypeSelecteIndex, int mapMediaTypeSelecteIndex) {
        LayoutInflater layoutInflater = (LayoutInflater) mapsFragment.getActivity().getSystemService(
                mapsFragment.getActivity().LAYOUT_INFLATER_SERVICE);

        View layout = layoutInflater.inflate(R.layout.map_filter_menu, null);
        Resources res = ARApplication.getAppContext().getResources();
        ARLabel pointTypeTitle = (ARLabel) layout.findViewById(R.id.type_point_title);


        pointTypeTitle.setText(res.getString(R.string.AC004011).toUpperCase());
        pointTypeTitle.setBackgroundColor(res.getColor(R.color.academy_map_menu_section_header_color));

        ListView pointTypeListView = (ListView) layout.findViewById(R.id.type_point_listview);
        FilterMenuAdapter pointTypeAdapter = new FilterMenuAdapter(ARApplication.getAppContext(), 0,  mapPointTypeSelecteIndex);

        // These two rows must stay in MapPointType order: the click handler maps position 0 to
        // ARACADEMY_ALLUSERS_POINTS and 1 to ARACADEMY_MY_POINTS.
        pointTypeAdapter.addItem(new FilterMenuItem(Icn_Flights_ResID, res.getString(R.string.AC004001), false));
        pointTypeAdapter.addItem(new FilterMenuItem(Icn_MyFlights_ResID,  res.getString(R.string.AC004002), false));

        pointTypeListView.setAdapter(pointTypeAdapter);
        pointTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Restores every visible row to the even or odd color that getView stored in its
                // tag, clearing the old highlight, before the clicked row is marked.
                for (int j = 0; j < parent.getChildCount(); j++) {
                    View childView = parent.getChildAt(j);
                    childView.setBackgroundColor(((Integer)childView.getTag()).intValue());
                }
                view.setBackgroundColor(ARApplication.getAppContext().getResources().getColor(R.color.academy_map_menu_selected_color));
                // Stored so that rows rebuilt later by getView, including on the next open, keep
                // showing this choice.
                pointTypeAdapter.preselecIndex = position;
                if (listener != null) {
                    listener.onMapPointTypeSelected(MapPointType.values()[position]);
                }
            }
        });

        ARLabel mediaTitle = (ARLabel) layout.findViewById(R.id.media_title);
        mediaTitle.setText(res.getString(R.string.AC004012).toUpperCase());
        mediaTitle.setBackgroundColor(res.getColor(R.color.academy_map_menu_section_header_color));

        ListView mediaTypeListView = (ListView) layout.findViewById(R.id.media_listview);
        FilterMenuAdapter mediaTypeAdapter = new FilterMenuAdapter(ARApplication.getAppContext(), 0, mapMediaTypeSelecteIndex);
        // Same ordering rule as the point list: these four rows map by position to ARACADEMY_ALL,
        // ARACADEMY_PHOTO, ARACADEMY_VIDEO and ARACADEMY_GPS.
        mediaTypeAdapter.addItem(new FilterMenuItem(R.drawable.academy_icn_sprite, res.getString(R.string.AC004003), false));
        mediaTypeAdapter.addItem(new FilterMenuItem(R.drawable.common_icn_photo, res.getString(R.string.AC004004), true));
        mediaTypeAdapter.addItem(new FilterMenuItem(R.drawable.common_icn_video, res.getString(R.string.AC004005), true));
        mediaTypeAdapter.addItem(new FilterMenuItem(R.drawable.academy_icn_location, res.getString(R.string.AC004006), true));

        mediaTypeListView.setAdapter(mediaTypeAdapter);
        mediaTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int j = 0; j < parent.getChildCount(); j++) {
                    View childView = parent.getChildAt(j);
                    childView.setBackgroundColor(((Integer)childView.getTag()).intValue());
                }
                view.setBackgroundColor(ARApplication.getAppContext().getResources().getColor(R.color.academy_map_menu_selected_color));
                mediaTypeAdapter.preselecIndex = position;
                if (listener != null) {
                    listener.onMapMediaTypeSelected(MapMediaType.values()[position]);
                }
            }
        });

        // Focusable popup; setting a background drawable together with outside touch lets a tap
        // outside the menu dismiss it.
        PopupWindow filterMenu = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        filterMenu.setWidth(res.getDimensionPixelSize(R.dimen.academy_map_filter_menu_width));
        filterMenu.setBackgroundDrawable(new BitmapDrawable());
        filterMenu.setOutsideTouchable(true);

        return filterMenu;
    }

    /**
     * There are three cases. The first call builds the menu and shows it, a showing menu is
     * dismissed, and a built but hidden menu is shown again below anchor with no offset.
     */
    public void openOrCloseFilterMenu(View anchor) {

        if (filterMenu == null) {
            filterMenu = createFilterMenu(mapsFragment.getMapPointType().getValue(), mapsFragment.getMapMarkerType().getValue());
            filterMenu.showAsDropDown(anchor, 0, 0);
        } else if(filterMenu.isShowing()) {
            filterMenu.dismiss();
        } else {
            filterMenu.showAsDropDown(anchor, 0, 0);
        }

    }

    public void closeFilterMenu() {
        if (filterMenu != null && filterMenu.isShowing()) {
            filterMenu.dismiss();
        }
    }

    /**
     * Returns false before the menu has ever been built.
     */
    public boolean isMenuShowing() {
        boolean isMenuShowing = false;
        if (filterMenu != null) {
            isMenuShowing = filterMenu.isShowing();
        }

        return isMenuShowing;
    }

    private class FilterMenuItem {
        private int iconRes;
        private String text;
        private boolean applyTheme;

        public FilterMenuItem(int iconRes, String text, boolean applyTheme) {
            this.iconRes = iconRes;
            this.text = text;
            this.applyTheme = applyTheme;
        }
    }

    public enum MapPointType {
        ARACADEMY_ALLUSERS_POINTS,
        ARACADEMY_MY_POINTS;

        /**
         * Returns the constant's index in values(), which equals its ordinal. The -1 start is
         * never returned, because this is always one of the values.
         */
        public int getValue() {
            int retVal = -1;
            for(int i =0; i< values().length; i++) {
                if (this == values()[i]) {
                    retVal = i;
                }
            }
            return retVal;
        }
    }

    /**
     * Constant positions are the row positions of the media list: four constants for four rows.
     */
    public enum MapMediaType {
        ARACADEMY_ALL,
        ARACADEMY_PHOTO,
        ARACADEMY_VIDEO,
        ARACADEMY_GPS;

        public int getValue() {
            int retVal = -1;
            for(int i =0; i< values().length; i++) {
                if (this == values()[i]) {
                    retVal = i;
                }
            }
            return retVal;
        }
    }

    /**
     * Keeps items in its own list rather than in ArrayAdapter's storage, so getCount and getItem
     * are overridden to read from it.
     */
    private class FilterMenuAdapter extends ArrayAdapter<FilterMenuItem> {

        private List<FilterMenuItem> menuItems = new ArrayList<>();
        /**
         * Index of the row drawn with the selected color; the click handlers update it.
         */
        private int preselecIndex;

        public FilterMenuAdapter(final Context Context, int textViewResourceId, int preselecIndex) {
            super(Context, textViewResourceId);
            this.preselecIndex = preselecIndex;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout rootView = (LinearLayout)convertView;
            // A recycled convertView may have shown another position, so the row content is
            // set on every call, not only when a new view is inflated.
            if (rootView == null) {
                rootView = (LinearLayout) LayoutInflater.from(ARApplication.getAppContext()).inflate(R.layout.map_filter_item, parent, false);
            }
            FilterMenuItem menuItem = getItem(position);
            ARImageView icon = (ARImageView) rootView.findViewById(R.id.item_icon);
            icon.setApplyTheme(menuItem.applyTheme);
            Resources res = ARApplication.getAppContext().getResources();
            // The Icn_Flights_ResID row gets a green circle and the Icn_MyFlights_ResID row an
            // orange one, both at the menu icon size. Any other value is treated as a drawable ID.
            if (menuItem.iconRes == Icn_Flights_ResID) {
                icon.setImageBitmap(ARImageUtils.createRoundIconBitmap(res.getDimensionPixelSize(R.dimen.academy_map_filter_menu_icon_size), res.getColor(R.color.CLUSTER_GREEN_COLOR)));
            } else if (menuItem.iconRes == Icn_MyFlights_ResID) {
                icon.setImageBitmap(ARImageUtils.createRoundIconBitmap(res.getDimensionPixelSize(R.dimen.academy_map_filter_menu_icon_size), res.getColor(R.color.CLUSTER_ORANGE_COLOR)));
            } else {
                icon.setImageResource(menuItem.iconRes);
            }

            ARLabel text = (ARLabel) rootView.findViewById(R.id.item_text);
            text.setSingleLine(true);
            text.setText(menuItem.text);

            int normalColor;
            // Rows alternate colors: position 0 uses the even color, 1 the odd color, 2 the even
            // color again.
            if(position%2 == 0) {
                normalColor = res.getColor(R.color.academy_map_menu_even_mormal_color);
            } else {
                normalColor = res.getColor(R.color.academy_map_menu_odd_mormal_color);
            }

            if (position == preselecIndex) {
                rootView.setBackgroundColor(res.getColor(R.color.academy_map_menu_selected_color));
            } else {
                rootView.setBackgroundColor(normalColor);
            }

            // The striped color is tagged even on the highlighted row, so a later click can
            // restore it. The click handlers cast this tag to Integer.
            rootView.setTag(normalColor);

            return rootView;
        }

        public FilterMenuItem getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        public void addItem(FilterMenuItem item) {
            menuItems.add(item);
        }
    }

    public void setListener(MapFilterMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the popup if it is showing and drops the fragment and listener references, so item
     * clicks no longer reach a listener.
     */
    public void dispose() {
        closeFilterMenu();
        mapsFragment = null;
        listener = null;
        Log.d(TAG, "dispose - release the resources");
    }

    /**
     * Receives the enum value for the row the user taps in each list.
     */
    public interface MapFilterMenuItemSelectedListener {
        void onMapPointTypeSelected(MapPointType mapPointType);
        void onMapMediaTypeSelected(MapMediaType mapMediaType);
    }
}
