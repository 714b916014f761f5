/*
 * Array adapter for the saved-plan grid: it keeps the list sorted newest date first, both at
 * construction and after each add, and draws each cell with screenshot, title, date and product
 * name, highlighting the selected position. Screenshots are decoded from files and kept in an LRU
 * cache keyed by plan uuid and sized by bitmap byte counts; forceUpdateBitmap empties it so
 * changed screenshots reload. The selection is stored as a position index, -1 for none, not as an
 * item.
 */
package com.renrinix.freeflight3.ARFlightPlan.mavlink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARSquareImageView;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanGeneralInfo;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanParser;
import com.renrinix.freeflight3.flightplan.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ARMavlinkListAdapter extends ArrayAdapter<SavedPlanGeneralInfo> {
    private static final String TAG = ARMavlinkListAdapter.class.getSimpleName();
    /**
     * Compared with each drawn position in getView to choose the highlight; -1 matches no cell.
     */
    private int selectedPosition = -1;

    /**
     * Budget in bytes, since sizeOf returns byte counts: 4096 * 1024 = 4,194,304, so about 13
     * bitmaps of 400 x 200 ARGB_8888 (320,000 bytes each) fit before the least recently used is
     * evicted.
     */
    int cacheSize = 4096 * 1024;

    LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private int selectedColor;

    /**
     * Negating the date comparison puts later dates first.
     */
    private Comparator<SavedPlanGeneralInfo> savedPlanItemComparator = new Comparator<SavedPlanGeneralInfo>() {
        @Override
        public int compare(SavedPlanGeneralInfo lhs, SavedPlanGeneralInfo rhs) {
            return -lhs.getDate().compareTo(rhs.getDate());
        }
    };

    public ARMavlinkListAdapter(Context context, int resource, @NonNull List<SavedPlanGeneralInfo> objects) {
        super(context, resource, objects);

        // Sorts the caller's list in place before any cell is drawn.
        Collections.sort(objects, savedPlanItemComparator);

        selectedColor = context.getResources().getColor(R.color.ar_blue);
    }

    @Override
    public void add(SavedPlanGeneralInfo object) {
        // Each add re-sorts, so a new item lands by its date and callers must look it up by uuid.
        super.add(object);
        sort(savedPlanItemComparator);
    }

    public void forceUpdateBitmap() {
        bitmapCache.evictAll();
        notifyDataSetChanged();
    }

    /**
     * Notifies the grid so the highlight is redrawn at the new position.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        public ARSquareImageView mapImg;
        public TextView titlelabel, dateLabel, productTextView;

        public ViewHolder(ARSquareImageView mapImg, TextView titlelabel, TextView datelabel, TextView productTextView) {
            this.mapImg = mapImg;
            this.titlelabel = titlelabel;
            this.dateLabel = datelabel;
            this.productTextView = productTextView;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ARSquareImageView mapImg;
        TextView titlelabel, dateLabel, productTextView;

        // A new cell looks up its views once and stores them in a ViewHolder tag; a recycled cell
        // reads them back from that tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(ARApplication.getAppContext());
            convertView = inflater.inflate(R.layout.mavlinkitemcell, parent, false);

            titlelabel = (TextView) convertView.findViewById(R.id.title);
            dateLabel = (TextView) convertView.findViewById(R.id.date);
            productTextView = (TextView) convertView.findViewById(R.id.product);
            mapImg = (ARSquareImageView) convertView.findViewById(R.id.mapview);

            mapImg.setHeightWidthratio(ARMavlinkFileListFragment.SCREENSHOT_SCALE_FACTOR);

            convertView.setTag(new ViewHolder(mapImg, titlelabel, dateLabel, productTextView));
        } else {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            mapImg = viewHolder.mapImg;
            titlelabel = viewHolder.titlelabel;
            dateLabel = viewHolder.dateLabel;
            productTextView = viewHolder.productTextView;
        }

        SavedPlanGeneralInfo planInfo = getItem(position);

        // A null uuid skips the cache entirely, so its screenshot is decoded on every draw and
        // never stored.
        Bitmap bitmap = null;
        String uuid = planInfo.getUuid();
        if (uuid != null) {
            bitmap = bitmapCache.get(uuid);
        }
        if (bitmap == null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inPurgeable = true;
            opt.inInputShareable = true;

            // decodeFile returns null for a missing or unreadable file; the null then clears the
            // image view and is not cached, so the next draw tries again.
            bitmap = BitmapFactory.decodeFile(SavedPlanParser.getSavedPlanScreenshotFilePath(uuid), opt);

            if (uuid != null && bitmap != null) {
                bitmapCache.put(uuid, bitmap);
            }
        }

        mapImg.setImageBitmap(bitmap);
        mapImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        titlelabel.setText(planInfo.getTitle());
        dateLabel.setText(planInfo.getDateFormatted());

        productTextView.setText(ARDiscoveryService.getProductName(planInfo.getProduct()));

        // Recycled cells keep their old background, so the transparent branch is needed to clear a
        // highlight left from another position.
        if (position == selectedPosition) {
            convertView.setBackgroundColor(selectedColor);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
