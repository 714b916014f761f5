/*
 * Feeds a list view with one row per product update entry, each showing a text line and an icon
 * used as a checkbox. Rows are inflated once and then recycled through a holder kept in the view's
 * tag. Tapping the icon flips the item's isChecked flag in the list and swaps the icon, so the
 * list's owner reads the selections straight from its own items.
 */
package com.renrinix.freeflight3.ARUpdater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.updater.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;

public class ARProductAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied, so isChecked writes from icon taps land in the caller's own
     * ProductItem objects.
     */
    private ArrayList<ProductItem> list;
    private ARTheme theme;

    public ARProductAdapter(Context context, ArrayList<ProductItem> list, ARTheme theme) {
        this.context = context;
        this.list = list;
        this.theme = theme;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ARLabel tv;
        ARImageView cb;

        // A null convertView means there is no recycled row, so one is inflated and its two child
        // views are cached in a ViewHolder tag to skip later lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.product_layout, parent, false);

            tv = (ARLabel) convertView.findViewById(R.id.product_name);
            cb = (ARImageView) convertView.findViewById(R.id.product_checkbox);

            convertView.setTag(new ViewHolder(tv, cb));
        } else {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            tv = viewHolder.tv;
            cb = viewHolder.cb;
        }

        final ProductItem item = list.get(position);
        tv.setTextSize(15);
        // Builds the product name, a colon, a label and the server version, then one string when
        // readyToUpdate is true, otherwise another label followed by lastUserVersion.
        tv.setTextAndRefresh(ARDiscoveryService.getProductName(item.product) +
                " : " + context.getResources().getString(R.string.UP001022) + " " + item.serverVersion + " " +
                ((item.readyToUpdate) ?
                    context.getResources().getString(R.string.UP001024) :
                    context.getResources().getString(R.string.UP001023) + " " + item.lastUserVersion)
                );
        tv.setARTheme(theme);

        ARTheme updaterCellTheme = ApplicationTheme.sidebarCellTheme();
        updaterCellTheme.getColorSetNormal().setBackgroundColor(context.getResources().getColor(R.color.white));
        cb.setARTheme(updaterCellTheme);
        // The icon is set from isChecked on every bind, because a recycled row may still show the
        // icon of the item it held before.
        cb.setImageResource((item.isChecked) ?
                R.drawable.arupdater_icn_done :
                R.drawable.arupdater_icn_idle);

        final ARImageView view = cb;

        // A new listener replaces the row's old one on each bind and captures this position, so a
        // tap always toggles the item the row currently shows.
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ProductItem) getItem(position)).isChecked) {
                    view.setImageResource(R.drawable.arupdater_icn_idle);
                    ((ProductItem) getItem(position)).isChecked = false;
                } else {
                    view.setImageResource(R.drawable.arupdater_icn_done);
                    ((ProductItem) getItem(position)).isChecked = true;
                }
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        public final ARLabel tv;
        private ARImageView cb;

        public ViewHolder(ARLabel tv, ARImageView cb) {
            super();
            this.tv = tv;
            this.cb = cb;
        }
    }
}
