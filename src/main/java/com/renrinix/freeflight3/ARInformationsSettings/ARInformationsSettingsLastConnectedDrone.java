/*
 * Lists the stored details of the last connected sky controller and drone as rows in a ListView.
 * Each section is built only when its stored serial is non-empty, and the sky controller section
 * comes before the drone section. A section opens with a title row, followed by key and value rows
 * whose labels come from string resources, and the ItemsAdapter then renders these rows. Pressing
 * back removes this fragment from the center MultiFragmentController by its TAG.
 */
package com.renrinix.freeflight3.ARInformationsSettings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.informations.LastConnectedDrone;
import com.renrinix.freeflight3.informations.R;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ARInformationsSettingsLastConnectedDrone extends ARFragment
{
    public static final String TAG = ARInformationsSettingsLastConnectedDrone.class.getSimpleName();

    private ListView mListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootLayout = inflater.inflate(R.layout.arinformations_settings_last_connected_drone, container, false);

        ArrayList<Item> arrayOfItems = new ArrayList<Item>();
        // The call order sets the row order, so sky controller rows come before drone rows.
        initSkyView(arrayOfItems);
        initDroneView(arrayOfItems);

        ItemsAdapter adapter = new ItemsAdapter(getActivity(), arrayOfItems);
        mListView = (ListView) rootLayout.findViewById(R.id.listView);
        mListView.setAdapter(adapter);

        return rootLayout;
    }

    // Create a data model for the items we want to display
    private class Item
    {
        /**
         * In a title row this holds the heading text and value is empty.
         */
        public final String key;
        public final String value;
        public final boolean isTitle;

        /**
         * Rows built with this constructor are never titles.
         */
        public Item(@NonNull String key, @NonNull String value)
        {
            this.key = key;
            this.value = value;
            this.isTitle = false;
        }

        public Item(@NonNull String key, @NonNull String value, boolean isTitle)
        {
            this.key = key;
            this.value = value;
            this.isTitle = isTitle;
        }
    }

    /**
     * The label is looked up from a string resource id.
     */
    void addItem(ArrayList<Item> arrayOfItems, int keyRid, @NonNull String value)
    {
        String key = getResources().getString(keyRid);
        Item item = new Item(key, value);
        arrayOfItems.add(item);
    }

    /**
     * Takes a label already built at runtime, as the motor row needs.
     */
    void addItem(ArrayList<Item> arrayOfItems, String key, String value)
    {
        Item item = new Item(key, value);
        arrayOfItems.add(item);
    }

    void addTitleItem(ArrayList<Item> arrayOfItems, String value)
    {
        // The product name goes in the key slot so the adapter shows it upper-cased and bold.
        Item item = new Item(value, "", true);
        arrayOfItems.add(item);
    }

    /**
     * Returns null when there is no activity or when the center fragment is not an
     * ARInformationsSettings, and it logs the center fragment's class name either way.
     */
    public ARInformationsSettings getMFC() {
        ARInformationsSettings mfci = null;
        if (getARActivity() != null) {
            ARFragment f = getARActivity().getCenterFragment();

            Log.d(TAG, "getMFC " + (f == null ? "null" : f.getClass().getCanonicalName()));

            if (f instanceof ARInformationsSettings)
                mfci = (ARInformationsSettings) f;
        }
        return mfci;
    }

    private void initDroneView(ArrayList<Item> arrayOfItems)
    {
        String serial = LastConnectedDrone.getStringValue("LastDroneDataSerialKey");
        if (!serial.isEmpty()) {
            String product = LastConnectedDrone.getStringValue("LastDroneDataProductKey");
            addTitleItem(arrayOfItems, product);

            addItem(arrayOfItems, R.string.IN008000, serial);
            String software = LastConnectedDrone.getStringValue("LastDroneDataSoftwareVersionKey");
            addItem(arrayOfItems, R.string.IN008002, software);
            String hardware = LastConnectedDrone.getStringValue("LastDroneDataHardwareVersionKey");
            addItem(arrayOfItems, R.string.IN008003, hardware);
            int band = LastConnectedDrone.getIntValue("LastDroneDataWifiBandKey");
            String bandStr;
            // A stored band of 0 selects IN008013, and any other value selects IN008014.
            if (band == 0)
                bandStr = getResources().getString(R.string.IN008013);
            else
                bandStr = getResources().getString(R.string.IN008014);
            addItem(arrayOfItems, R.string.IN008004, bandStr);
            int channel = LastConnectedDrone.getIntValue("LastDroneDataWifiChannelKey");
            addItem(arrayOfItems, R.string.IN008005, "" + channel);
            String motorSoftware = LastConnectedDrone.getStringValue("LastDroneDataMotorSoftwareVersionKey");
            addItem(arrayOfItems, R.string.IN008006, motorSoftware);
            int numberOfFlights = LastConnectedDrone.getIntValue("LastDroneDataLastNumberOfFlightsKey");
            addItem(arrayOfItems, R.string.IN008007, "" + numberOfFlights);
            int seconds;
            int hours;
            int minutes;
            // The "00" pattern pads each part to two digits, but hours above 99 print in full, so
            // 100 hours gives "100".
            DecimalFormat formater = new DecimalFormat("00");
            seconds = LastConnectedDrone.getIntValue("LastDroneDataLastFlightTimesKey");
            // Splits a count of seconds into h:m:s. For example, 3725 seconds gives 1 hour with
            // 125 seconds left, then 2 minutes and 5 seconds, which prints as "01:02:05".
            hours = seconds / (60 * 60);
            seconds -= hours * 60 * 60;
            minutes = seconds / 60;
            seconds -= minutes * 60;
            addItem(arrayOfItems, R.string.IN008008, formater.format(hours) + ":" + formater.format(minutes) + ":" + formater.format(seconds));
            // The same breakdown is applied to the stored total flight time.
            seconds = LastConnectedDrone.getIntValue("LastDroneDataLastTotalFlightsTimeKey");
            hours = seconds / (60 * 60);
            seconds -= hours * 60 * 60;
            minutes = seconds / 60;
            seconds -= minutes * 60;
            addItem(arrayOfItems, R.string.IN008009, formater.format(hours) + ":" + formater.format(minutes) + ":" + formater.format(seconds));
            String motorsConcerned = "";
            int enginesConcernedNumber = 0;
            int ids = LastConnectedDrone.getIntValue("LastDroneDataLastIdsMotorKey");
            // Only the low four bits of the motor id mask are read, and each set bit adds its
            // index. For example, a mask of 5 (binary 0101) gives " 0 2" and a count of 2.
            for (int i = 0; i < 4; i++)
            {
                int motorConcerned = (ids >> i) & 1;
                if (motorConcerned == 1) {
                    enginesConcernedNumber++;
                    motorsConcerned += " " + i;
                }
            }
            // The motor row appears only when at least one of the four bits is set.
            if (enginesConcernedNumber != 0)
            {
                // IN008012 is used for a single motor and IN008017 for more than one, and the
                // motor indexes are appended to whichever label is chosen.
                String motorsTitle = (enginesConcernedNumber == 1) ? getResources().getString(R.string.IN008012) : getResources().getString(R.string.IN008017);
                motorsTitle += motorsConcerned;
                // The stored motor error is shown as its raw integer.
                String motorsError = "" + LastConnectedDrone.getIntValue("LastDroneDataLastErrorMotorKey");
                addItem(arrayOfItems, motorsTitle, motorsError);
            }
            String gpsFirmware = LastConnectedDrone.getStringValue("LastDroneDataGPSFirmewareVersionKey");
            addItem(arrayOfItems, R.string.IN008010, gpsFirmware);

            // DEFAULT_GPS_VALUE is passed as the fallback so that a missing position can be
            // detected in getLatLngStr.
            float latitude = LastConnectedDrone.getFloatValue("LastDroneDataLastLatitudeKey", LastConnectedDrone.DEFAULT_GPS_VALUE);
            float longitude = LastConnectedDrone.getFloatValue("LastDroneDataLastLongitudeKey", LastConnectedDrone.DEFAULT_GPS_VALUE);
            String lat_lng_str = getLatLngStr(latitude, longitude);
            addItem(arrayOfItems, R.string.IN008011, lat_lng_str);
        }
    }

    private void initSkyView(ArrayList<Item> arrayOfItems)
    {
        String serial = LastConnectedDrone.getStringValue("LastSkyDataSerialKey");
        if (!serial.isEmpty()) {
            String product = LastConnectedDrone.getStringValue("LastSkyDataProductKey");
            addTitleItem(arrayOfItems, product);

            addItem(arrayOfItems, R.string.IN008000, serial);
            String software = LastConnectedDrone.getStringValue("LastSkyDataSoftwareKey");
            addItem(arrayOfItems, R.string.IN008002, software);
            int band = LastConnectedDrone.getIntValue("LastSkyDataWifiBandKey");
            String bandStr = band == 0 ? getResources().getString(R.string.IN008013) : getResources().getString(R.string.IN008014);
            addItem(arrayOfItems, R.string.IN008004, bandStr);
            int channel = LastConnectedDrone.getIntValue("LastSkyDataWifiChannelKey");
            addItem(arrayOfItems, R.string.IN008005, "" + channel);

            float latitude = LastConnectedDrone.getFloatValue("LastSkyDataLastLatitudeKey", LastConnectedDrone.DEFAULT_GPS_VALUE);
            float longitude = LastConnectedDrone.getFloatValue("LastSkyDataLastLongitudeKey", LastConnectedDrone.DEFAULT_GPS_VALUE);
            String lat_lng_str = getLatLngStr(latitude, longitude);
            addItem(arrayOfItems, R.string.IN008011, lat_lng_str);
        }
    }

    private String getLatLngStr(float latitude, float longitude) {
        String lat_lng_str;
        // Coordinates are printed only when both differ from DEFAULT_GPS_VALUE; if either equals
        // it, the IN008019 string is shown.
        if (latitude != LastConnectedDrone.DEFAULT_GPS_VALUE && longitude != LastConnectedDrone.DEFAULT_GPS_VALUE) {
            lat_lng_str = latitude + ", " + longitude;
        } else {
            lat_lng_str = getResources().getString(R.string.IN008019);
        }
        return lat_lng_str;
    }

    @Override
    public boolean onBackPressed()
    {
        // The center fragment is assumed to be a MultiFragmentController; with no activity nothing
        // is removed.
        if(getARActivity() != null) {
            MultiFragmentController mfc = (MultiFragmentController) getARActivity().getCenterFragment();
            mfc.removeFragmentWithTag(TAG);
        }

        // The back press is always reported as handled, even when nothing was removed.
        return true;
    }

    private class ItemsAdapter extends ArrayAdapter<Item>
    {
        /**
         * These typefaces are derived once from the key TextView of the first row rendered and
         * then reused for every row.
         */
        private Typeface mTypefaceBold = null;
        private Typeface mTypefaceNormal = null;

        public ItemsAdapter(Context context, ArrayList<Item> users)
        {
            // A resource id of 0 is passed because getView inflates its own row layout instead of
            // relying on the adapter default.
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get the data item for this position
            Item item = getItem(position);

            // Recycled row views are reused, so each field below is set again for every position.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.arinformations_settings_list_item, parent, false);

            // Lookup view for data population
            TextView key = (TextView) convertView.findViewById(R.id.key);
            TextView value = (TextView) convertView.findViewById(R.id.value);

            if (mTypefaceBold == null)
                mTypefaceBold = Typeface.create(key.getTypeface(), Typeface.BOLD);
            if (mTypefaceNormal == null)
                mTypefaceNormal = Typeface.create(key.getTypeface(), Typeface.NORMAL);

            // Populate the data into the template view using the data object
            key.setText(item.isTitle ? item.key.toUpperCase() : item.key);
            key.setTypeface(item.isTitle ? mTypefaceBold : mTypefaceNormal);
            value.setText(item.value);

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
