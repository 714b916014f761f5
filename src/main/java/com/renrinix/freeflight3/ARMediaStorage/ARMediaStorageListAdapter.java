/*
 * Presents a list of media items as Android list cells: an inner Filter builds a photo-only,
 * video-only or unfiltered copy of the source list, sorted newest first, and the adapter serves
 * cells from that copy. A filter run is started by filterVideo, filterPhoto, resetFilter or
 * swapList. Its result is published to filteredList, and a completion listener then reports
 * readiness once and reports later filter completions separately. Cells whose item has no
 * thumbnail yet get an observer that refreshes the cell when the thumbnail arrives, and the
 * recycler listener detaches that observer when the cell is scrapped. Selection is kept as a set
 * of item paths shared with the caller, so it survives filtering and list swaps.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight3.Media.ARMediaTheme;
import com.renrinix.freeflight3.Media.R;
import com.renrinix.freeflight3.model.IObserver;
import com.renrinix.freeflight3.model.MediaItem;
import com.renrinix.freeflight3.model.MediaItemList;
import com.renrinix.freeflight3.utils.ARProductUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Adapter for listing media items
 *
 */
public class ARMediaStorageListAdapter extends BaseAdapter
{
    private static final String TAG = "StorageAdapter";

    /**
     * Callbacks delivered after filter runs: onReady after the first completed run,
     * onFilterComplete after every later one.
     */
    public interface AdapterListener
    {
        void onReady();

        void onFilterComplete();
    }

    public enum FilterType
    {
        PHOTO ("photo"),
        VIDEO ("video"),
        NONE ("none");

        final String value;

        FilterType(String val)
        {
            value = val;
        }

        /**
         * Matches by the lowercase string value, not the constant name; an unknown value returns
         * null.
         */
        static FilterType getFromValue(String value)
        {
            for (FilterType type : values())
            {
                if (type.value.equals(value))
                {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Orders items newest first by parsing each item's date string with the same pattern the
     * adapter uses for display.
     */
    private static class ReverseDataComparator implements Comparator<MediaItem>
    {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault());

        @Override
        public int compare(MediaItem lhs, MediaItem rhs)
        {
            int compareTo = 0;

            try
            {
                final Date lhsDate = dateFormat.parse(lhs.getDate());
                final Date rhsDate = dateFormat.parse(rhs.getDate());

                // Arguments are swapped relative to a normal ascending compare, so the later date
                // sorts first.
                compareTo = rhsDate.compareTo(lhsDate);
            }
            catch (ParseException e)
            {
                // If either date fails to parse, compareTo stays 0 and the pair is treated as
                // equal, leaving their relative order to the stable sort.
                e.printStackTrace();
            }

            return compareTo;
        }
    }

    /**
     * Holds the adapter weakly so a pending filter request does not keep the adapter alive; it
     * does nothing once the adapter is collected.
     */
    private static class FilterCompletionListener implements Filter.FilterListener
    {
        final WeakReference<ARMediaStorageListAdapter> adapterRef;

        FilterCompletionListener(@NonNull ARMediaStorageListAdapter adapter)
        {
            adapterRef = new WeakReference<ARMediaStorageListAdapter>(adapter);
        }

        @Override
        public void onFilterComplete(int count)
        {
            final ARMediaStorageListAdapter adapter = adapterRef.get();

            if (adapter != null)
            {
                final AdapterListener listener = adapter.adapterReadyListenerRef.get();

                // The ready flag makes the first completion report onReady and flip to true; every
                // later completion reports onFilterComplete instead.
                if (!adapter.ready)
                {
                    adapter.ready = true;

                    if (listener != null)
                    {
                        listener.onReady();
                    }
                }
                else if (listener != null)
                {
                    listener.onFilterComplete();
                }
            }
        }
    }

    /**
     * Holds the adapter weakly; performFiltering runs on the Filter's worker thread and
     * publishResults on the UI thread, so filteredList is replaced only on the UI thread.
     */
    private static class MediaFilter extends Filter
    {
        /**
         * Remembers the last requested type so swapList can rerun the same filter on a new list.
         */
        FilterType filterType = FilterType.NONE;

        final WeakReference<ARMediaStorageListAdapter> adapterRef;

        public MediaFilter(ARMediaStorageListAdapter adapter)
        {
            adapterRef = new WeakReference<ARMediaStorageListAdapter>(adapter);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            final ArrayList<MediaItem> filteredList = new ArrayList<MediaItem>();

            final Filter.FilterResults results = new Filter.FilterResults();

            final ARMediaStorageListAdapter adapter = adapterRef.get();

            if (adapter != null)
            {
                final MediaItemList originalList = adapter.mediaList;

                FilterType mediaTypeToFilter = FilterType.NONE;

                // Only the exact strings "video" and "photo" narrow the list; "none" or any other
                // constraint keeps every item.
                if (FilterType.VIDEO.value.equals(constraint.toString()))
                {
                    mediaTypeToFilter = FilterType.VIDEO;
                }
                else if (FilterType.PHOTO.value.equals(constraint.toString()))
                {
                    mediaTypeToFilter = FilterType.PHOTO;
                }

                for (int i = 0; i < originalList.size(); i++)
                {
                    MediaItem item = originalList.get(i);

                    if (mediaTypeToFilter == FilterType.NONE
                        || mediaTypeToFilter == FilterType.PHOTO && item.isPhoto()
                        || mediaTypeToFilter == FilterType.VIDEO && item.isVideo())
                    {
                        filteredList.add(item);
                    }
                }
            }

            // Sorting happens even when the adapter is gone, in which case an empty result is
            // published.
            Collections.sort(filteredList, new ReverseDataComparator());

            results.values = filteredList;
            results.count = filteredList.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            final ARMediaStorageListAdapter adapter = adapterRef.get();

            if (adapter != null)
            {
                // The whole list reference is replaced rather than mutated, so getCount and
                // getItem switch to the new contents together before the views are refreshed.
                adapter.filteredList = (ArrayList<MediaItem>) results.values;

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unregisters the thumbnail observer of a cell when it is recycled
     */
    private static class RecyclerListener implements android.widget.AbsListView.RecyclerListener
    {
        /**
         * The tag is a MediaItemObserver only when the cell was bound to an item still waiting for
         * its thumbnail; otherwise it is null and nothing happens.
         */
        @Override
        public void onMovedToScrapHeap(View view)
        {
            if (view instanceof ARMediaMenuCell)
            {
                ARMediaMenuCell cell = (ARMediaMenuCell)view;
                MediaItemObserver observer = (MediaItemObserver)cell.getTag();

                if (null != observer)
                {
                    Log.d(TAG, "recycling cell for item "+observer.mediaItem);
                    // we can unregister the observer
                    observer.mediaItem.unregisterObserver(observer);
                }
            }
        }
    }

    /**
     * Observer for MediaItem receiving a thumbnail
     */
    private static class MediaItemObserver implements IObserver<MediaItem>
    {
        /**
         * Links one cell to one item until the item reports a change; the adapter is held weakly.
         */
        final ARMediaMenuCell cell;
        final MediaItem mediaItem;
        final WeakReference<ARMediaStorageListAdapter> adapterRef;

        MediaItemObserver(ARMediaMenuCell mediaMenuCell, MediaItem item, ARMediaStorageListAdapter adapter)
        {
            cell = mediaMenuCell;
            mediaItem = item;
            adapterRef = new WeakReference<ARMediaStorageListAdapter>(adapter);

            // Registration happens in the constructor, so creating the observer is enough to start
            // listening; the recycler listener is what removes it.
            item.registerObserver(this);
        }

        @Override
        public void onChange(MediaItem object)
        {
            Log.d(TAG, "got thumbnail for "+object);
            final ARMediaStorageListAdapter adapter = adapterRef.get();

            // Only a notification for the exact item instance this observer was created for
            // updates the cell.
            if (adapter != null && cell != null && mediaItem == object)
            {
                adapter.updateThumbnail(mediaItem, cell);
            }
        }
    }

    private final Context context;

    private final int productImageId;

    /**
     * Parses item date strings such as "2015-03-07T142530"; durationFormat is then used both for
     * the time of day and for video run times.
     */
    private final SimpleDateFormat timeStringParserFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault());
    private final SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Keyed by the hashCode of each item's thumbnail drawable and storing the themed drawable
     * produced by the first cell that showed it.
     */
    private final SparseArray<Drawable> cellThumbnailImageCache;

    /**
     * Starts as an unsorted copy of the source list and is replaced by each published filter
     * result.
     */
    private ArrayList<MediaItem> filteredList = new ArrayList<MediaItem>();

    private final MediaFilter filter = new MediaFilter(this);
    private final RecyclerListener recyclerListener = new RecyclerListener();
    private final FilterCompletionListener filterCompletionListener = new FilterCompletionListener(this);

    /**
     * Held weakly, so the caller must keep its own reference to the listener for callbacks to
     * arrive.
     */
    private final WeakReference<AdapterListener> adapterReadyListenerRef;

    /**
     * The caller's set itself is stored, so selections made here are visible to the caller and
     * vice versa.
     */
    private final Set<String> selectedItemPaths;

    private MediaItemList mediaList;

    private Drawable productDrawable;

    /**
     * False until the first filter run completes; the constructor does not start one.
     */
    private boolean ready;

    public ARMediaStorageListAdapter(@NonNull Context ctx, int productId, @NonNull MediaItemList list, @NonNull AdapterListener listener, @NonNull Set<String> selectedPaths)
    {
        context = ctx;

        cellThumbnailImageCache = new SparseArray<Drawable>();

        // The product ID is zero-padded to four hex digits in the resource name, so ID 0x1a looks
        // up "sidebar_icn_product_001a"; getIdentifier returns 0 when no such drawable exists.
        ARDISCOVERY_PRODUCT_ENUM product = ARProductUtils.getDefaultProduct(ARDiscoveryService.getProductFromProductID(productId));

        String productImageName = String.format("sidebar_icn_product_%04x", ARDiscoveryService.getProductID(product));
        productImageId = context.getResources().getIdentifier(productImageName, "drawable", ctx.getPackageName());

        adapterReadyListenerRef = new WeakReference<AdapterListener>(listener);

        selectedItemPaths = selectedPaths;

        mediaList = list;

        // Items are copied in source order without sorting or filtering; newest-first order
        // appears only after a filter run.
        for (int i = 0; i < mediaList.size(); i ++)
        {
            filteredList.add(mediaList.get(i));
        }
    }

    @Override
    public int getCount()
    {
        return filteredList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as IDs, so an ID refers to a different item after each filter or swap.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ARMediaMenuCell cell;

        if (convertView == null)
        {
            cell = (ARMediaMenuCell) LayoutInflater.from(context).inflate(R.layout.armediastorage_mediacell_element, parent, false);
        }
        else
        {
            cell = (ARMediaMenuCell) convertView;
        }

        // Positions 0, 2, 4 and so on get the odd theme and the others the even theme, alternating
        // row colours.
        if (position % 2 == 0)
        {
            cell.setARTheme(ARMediaTheme.ARMediaMenuCellOddTheme());
        }
        else
        {
            cell.setARTheme(ARMediaTheme.ARMediaMenuCellEvenTheme());
        }

        updateCellText(position, cell);

        MediaItem item = filteredList.get(position);

        updateProductIcon(item, cell);

        updateThumbnail(item, cell);

        // The checkbox state always comes from the shared path set, so a recycled cell never
        // carries over another item's check mark.
        boolean selected = selectedItemPaths.contains(item.getPath());

        cell.getSelectionRow().setChecked(selected);

        return cell;
    }

    /**
     * Must be installed on the list view for thumbnail observers to be unregistered when cells are
     * recycled.
     */
    public AbsListView.RecyclerListener getRecyclerListener()
    {
        return recyclerListener;
    }

    private void updateCellText(int position, @NonNull ARMediaMenuCell cell)
    {
        Date date = null;
        String dateText = null;
        String timeText = null;
        String sizeText = null;
        String durationText = null;

        final MediaItem item = filteredList.get(position);

        if (item != null)
        {
            boolean isVideo = item.isVideo();

            try
            {
                date = timeStringParserFormat.parse(item.getDate());
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            if (date != null)
            {
                // The parsed timestamp is shown as a time of day, for example "14:25:30" for
                // "2015-03-07T142530".
                timeText = durationFormat.format(date.getTime());

                DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());

                dateText = df.format(date);
            }

            int multiplyFactor = 0;

            double convertedValue = item.getSize();

            String[] tokens = {"bytes", "KB", "MB", "GB", "TB"};

            // Divides by 1024 while the value exceeds 1024, so 1536000 bytes becomes 1500 then
            // about 1.46 and prints "1.46 MB"; exactly 1024 stays "1024.00 bytes".
            while (convertedValue > 1024)
            {
                convertedValue = convertedValue / 1024.0;
                multiplyFactor++;
            }

            sizeText = String.format(Locale.getDefault(), "%4.2f %s", convertedValue, tokens[multiplyFactor]);

            cell.setPlayIconVisible(isVideo);

            // video duration
            if (isVideo)
            {
                String runDate = item.getRunDate();

                // Reset so a missing or unparseable run date yields no duration instead of reusing
                // the creation date.
                date = null;

                if (runDate != null)
                {
                    try
                    {
                        date = timeStringParserFormat.parse(runDate);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    if (date != null)
                    {
                        // The run date string is parsed with the timestamp pattern and only its
                        // hour, minute and second fields are shown as the duration.
                        durationText = durationFormat.format(date);
                    }
                }
            }
        }

        // Any value left null because the item was null or its date failed to parse is passed to
        // the cell as null.
        cell.setDateText(dateText);
        cell.setTimeText(timeText);
        cell.setSizeText(sizeText);

        // handle duration
        if (durationText != null)
        {
            cell.setDurationVisible(true);
            cell.setDurationText(durationText);
        }
        else
        {
            cell.setDurationVisible(false);
        }
    }

    private void updateProductIcon(MediaItem media, ARMediaMenuCell cell)
    {
        if (media != null)
        {
            // The first cell with a valid resource ID loads the product image and keeps its themed
            // drawable; when no resource was found nothing is set.
            if (productDrawable == null)
            {
                if (productImageId != 0)
                {
                    // use sidebar cell image resource id for the product image.
                    cell.setProductImage(productImageId);
                    productDrawable = cell.getProductImage().getThemedDrawable();
                }
            }
            else
            {
                // Each later cell gets its own drawable built from the cached drawable's constant
                // state, so cells sharing one instance cannot disturb each other's bounds or
                // state.
                Drawable.ConstantState state = productDrawable.getConstantState();
                // each cell gets its own drawable instance
                cell.getProductImage().setThemedDrawable(state.newDrawable());
            }
        }
    }

    private void updateThumbnail(@NonNull MediaItem media, @NonNull ARMediaMenuCell mediaCell)
    {
        Drawable imageThumbnail = media.getThumbnail();

        if (imageThumbnail != null)
        {
            // Clearing the tag means the recycler listener will not try to unregister an observer
            // for this cell.
            mediaCell.setTag(null);

            // A thumbnail drawable already seen reuses the themed drawable stored for it instead
            // of theming it again.
            Drawable imageCache = cellThumbnailImageCache.get(imageThumbnail.hashCode(), null);

            if (imageCache == null)
            {
                mediaCell.setThumbnail(imageThumbnail);
                cellThumbnailImageCache.append(imageThumbnail.hashCode(), mediaCell.getThumbnail().getThemedDrawable());
            }
            else
            {
                mediaCell.getThumbnail().setThemedDrawable(imageCache);
            }
        }
        else
        {
            // With no thumbnail yet the cell is cleared and an observer is attached; when the
            // thumbnail arrives, onChange calls back into this method to fill the cell.
            mediaCell.setThumbnail(null);
            mediaCell.setTag(new MediaItemObserver(mediaCell, media, this));
        }
    }

    /**
     * Position refers to filteredList, so it must come from the currently displayed list.
     */
    public void checkBoxCheckStateChanged(boolean newState, int position)
    {
        final MediaItem item = filteredList.get(position);

        selectItem(item, newState);
    }

    /**
     * Null items and items without a path are ignored; because the paths are a set, selecting
     * twice or deselecting an unselected item has no further effect.
     */
    public void selectItem(MediaItem item, boolean newState)
    {
        if (item != null)
        {
            final String path = item.getPath();

            if (path != null)
            {
                if (newState)
                {
                    selectedItemPaths.add(path);
                }
                else
                {
                    selectedItemPaths.remove(path);
                }
            }
        }
    }

    public void filterVideo()
    {
        // The type is stored before filtering so a later swapList repeats this filter.
        filter.filterType = FilterType.VIDEO;
        filter.filter(FilterType.VIDEO.value, filterCompletionListener);
    }

    public void filterPhoto()
    {
        filter.filterType = FilterType.PHOTO;
        filter.filter(FilterType.PHOTO.value, filterCompletionListener);
    }

    public void resetFilter()
    {
        filter.filterType = FilterType.NONE;
        filter.filter(FilterType.NONE.value, filterCompletionListener);
    }

    /**
     * A null list is ignored; otherwise the new list is filtered with the last requested type and
     * replaces the displayed items when the run publishes.
     */
    public void swapList(MediaItemList newList)
    {
        if (newList != null)
        {
            mediaList = newList;

            filter.filter(filter.filterType.value, filterCompletionListener);
        }
    }

    /**
     * Scans the full source list, not the filtered one, so selected items hidden by the current
     * filter are included, in source order.
     */
    public MediaItem[] getSelectedMediaItem()
    {
        final ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();

        for (int i = 0; i < mediaList.size(); i++)
        {
            final MediaItem item = mediaList.get(i);
            if (selectedItemPaths.contains(item.getPath()))
            {
                mediaItems.add(item);
            }
        }

        final MediaItem[] items = mediaItems.toArray(new MediaItem[mediaItems.size()]);

        return items;
    }

    /**
     * Counts only items currently shown, so under the video filter this returns 0.
     */
    public int getPhotoCount()
    {
        int photoCount = 0;

        for (MediaItem item : filteredList)
        {
            if (item.isPhoto())
            {
                photoCount++;
            }
        }

        return photoCount;
    }

    /**
     * Counts only items in the currently displayed list, mirroring getPhotoCount.
     */
    public int getVideoCount()
    {
        int videoCount = 0;

        for (MediaItem item : filteredList)
        {
            if (item.isVideo())
            {
                videoCount++;
            }
        }

        return videoCount;
    }

    /**
     * Closes every item and then the list, drops the listener reference so later filter
     * completions reach no listener, and empties the thumbnail cache.
     */
    public void close()
    {
        for (int i = 0; i < mediaList.size(); i ++)
        {
            mediaList.get(i).close();
        }

        mediaList.close();

        adapterReadyListenerRef.clear();

        cellThumbnailImageCache.clear();
    }

    /**
     * Scans the unfiltered list and keeps the item whose media object compares greatest; on ties
     * the earlier item stays, and an empty list returns null.
     */
    public MediaItem getNewestItem()
    {
        final int nbMedia = mediaList.size();
        MediaItem newestItem = null;
        for (int it = 0; it < nbMedia; ++ it)
        {
            MediaItem currentItem = mediaList.get(it);
            if (newestItem == null || newestItem.getMediaObject().compareTo(currentItem.getMediaObject()) < 0)
            {
                newestItem = currentItem;
            }
        }
        return newestItem;
    }
}
