/*
 * Fills a list with one themed row per Wi-Fi network, showing the SSID, a blue-tinted signal icon
 * and an optional status line. The constructor tints the three signal icons once and caches them.
 * getView then inflates or recycles a row, reaching its child views through a ViewHolder kept in
 * the row's tag, sets an alternating background and copies the cached icon that matches the item's
 * RSSI. The SSID stored through setConnectedWifiSSID is compared with each item to pick the
 * highlighted style, and otherwise the item's connecting, saved and secured flags choose the
 * status text.
 */
package com.renrinix.freeflight3.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.ARThemeToAndroidUtils;
import com.renrinix.arsdk.arrouter.ARWifiHelper;
import com.renrinix.freeflight3.skycontroller.R;
import com.renrinix.freeflight3.utils.ARWifiInfo;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;

public class WifiManagerAdapter extends ArrayAdapter<ARWifiInfo> {

    private static final String TAG = WifiManagerAdapter.class.getSimpleName();

    /**
     * Holds the row's child views, found once when the row is inflated and stored as the row's tag
     * so recycled rows skip the lookups.
     */
    private static class ViewHolder {
        public ARLabel label;

        public ARLabel sublabel;

        public ARImageView image;
    }

    /**
     * Compared with equals against each item's SSID; while it is null, no row takes the connected
     * style.
     */
    private String connectedWifiSSID;

    /**
     * Three tinted icons for low, medium and high signal, in that order, indexed by the level
     * computed in getView.
     */
    private Drawable[] drawableCache;

    // wifiImageTheme is needed to apply theme to images loaded from resources
    private ARTheme wifiImageTheme;

    public WifiManagerAdapter(Context context, ArrayList<ARWifiInfo> datas) {
        // Resource id 0 is passed because getView inflates its own layout and never falls back to
        // the superclass row.
        super(context, 0, datas);

        Resources resources = ARApplication.getAppContext().getResources();

        // blue color to tint wifi image
        wifiImageTheme = new ARTheme();
        wifiImageTheme.getColorSetNormal().setForegroundColor(resources.getColor(R.color.ar_blue));

        // drawable used for displaying wifi levels
        Drawable drawableWifiLow = resources.getDrawable(R.drawable.common_icn_signal_low);
        Drawable drawableWifiMedium = resources.getDrawable(R.drawable.common_icn_signal_medium);
        Drawable drawableWifiHigh = resources.getDrawable(R.drawable.common_icn_signal_high);

        // cache of tinted drawables, indexed by signal level
        drawableCache = new Drawable[3];
        // Tinting happens once here, so each getView call only copies a ready drawable.
        drawableCache[0] = ARThemeToAndroidUtils.getThemedDrawable(wifiImageTheme, drawableWifiLow, false);
        drawableCache[1] = ARThemeToAndroidUtils.getThemedDrawable(wifiImageTheme, drawableWifiMedium, false);
        drawableCache[2] = ARThemeToAndroidUtils.getThemedDrawable(wifiImageTheme, drawableWifiHigh, false);
    }

    public String getConnectedWifiSSID() {
        return connectedWifiSSID;
    }

    /**
     * Only stores the value; rows already on screen keep their old style until the list redraws
     * them.
     */
    public void setConnectedWifiSSID(String connectedWifiSSID) {
        this.connectedWifiSSID = connectedWifiSSID;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ARApplication
                    .getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.wifimanager_cell, parent, false);

            holder = new ViewHolder();
            holder.label = (ARLabel) convertView.findViewById(R.id.wifi_label);
            holder.label.setAndroidBehaviorEnabled(true);
            holder.label.setARTheme(ApplicationTheme.getListScreenPrimaryTextTheme());

            ARFontUtils.applyFont(ARApplication.getAppContext(), holder.label);

            holder.sublabel = (ARLabel) convertView.findViewById(R.id.wifi_sublabel);
            holder.sublabel.setAndroidBehaviorEnabled(true);
            holder.sublabel.setARTheme(ApplicationTheme.getListScreenSecondaryTextTheme());

            holder.image = (ARImageView) convertView.findViewById(R.id.wifi_image);
            // Theming is turned off for the image because the cached drawables already carry the
            // blue tint.
            holder.image.setApplyTheme(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // alternate row backgrounds for odd and even rows
        ARTheme themeRow;
        // Position 0 takes the even theme, 1 the odd one, and 2 the even one again.
        if (position % 2 == 1) {
            themeRow = ApplicationTheme.getListScreenOddItemRowTheme();
        } else {
            themeRow = ApplicationTheme.getListScreenEvenItemRowTheme();
        }
        Drawable backgroundDrawable = ARThemeToAndroidUtils.arThemeToStateListColorDrawable(themeRow, 0);
        // setBackground exists only from API 16, so older systems use setBackgroundDrawable; the
        // NewApi suppression covers this call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            convertView.setBackgroundDrawable(backgroundDrawable);
        } else {
            convertView.setBackground(backgroundDrawable);
        }

        ARWifiInfo info = getItem(position);

        holder.label.setText(getItem(position).getSsid());
        // Three levels are requested to match the three cached icons, and the result indexes
        // drawableCache directly.
        int wifiLevel = ARWifiHelper.calculateSignalLevel(info.getRssi(), 3);
        // A new drawable from the constant state gives each row its own instance instead of
        // sharing the cached one.
        holder.image.setImageDrawable(drawableCache[wifiLevel].getConstantState().newDrawable());

        // if we set non-app theme to the label before, we reset it to app theme
        holder.label.setARTheme(ApplicationTheme.getListScreenPrimaryTextTheme());

        // The first matching case wins: a connected network shows only the connected string even
        // if it is also saved or secured, and a row that matches none hides the sublabel.
        if (info.getSsid().equals(connectedWifiSSID)) {
            holder.label.setARTheme(ApplicationTheme.getListScreenColoredTextTheme());
            holder.sublabel.setVisibility(View.VISIBLE);
            holder.sublabel.setTextAndRefresh(ARApplication.getAppContext().getResources().getString(R.string.SC001005));

        } else if (info.isConnecting()) {
            holder.sublabel.setTextAndRefresh(ARApplication.getAppContext().getResources().getString(R.string.SC001001));
            holder.sublabel.setVisibility(View.VISIBLE);
        } else if (info.isSaved()) {
            holder.sublabel.setTextAndRefresh(ARApplication.getAppContext().getResources().getString(R.string.SC001006));
            holder.sublabel.setVisibility(View.VISIBLE);
        } else if (info.isSecured()) {
            holder.sublabel.setTextAndRefresh(ARApplication.getAppContext().getResources().getString(R.string.SC001007));
            holder.sublabel.setVisibility(View.VISIBLE);
        } else {
            holder.sublabel.setVisibility(View.GONE);
        }

        return convertView;
    }
}
