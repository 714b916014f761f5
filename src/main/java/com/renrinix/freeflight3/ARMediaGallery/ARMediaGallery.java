/*
 * A fragment that shows the media found by ARMediaManager as a grid, newest first. Each onResume
 * starts a LoadTask that rescans the library off the main thread, flattens the projects' media
 * into one list, sorts it and decodes a thumbnail for each video that lacks one. onPostExecute
 * replaces the medias list that GalleryAdapter reads, so the grid changes only on the main thread.
 * onPause cancels the task, so a late result never reaches detached views. A tap hands the player
 * the file paths of the whole list, plus the tapped index.
 */
package com.renrinix.freeflight3.ARMediaGallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight3.Media.ARMediaPlayerActivity;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * "My gallery" page: the photos and videos of the app's media folder (the projects of
 * ARMediaManager, where the storage page transfers a device's media), newest first. A tap opens
 * ARMediaPlayerActivity on that media, with the whole list to swipe through.
 */
public class ARMediaGallery extends ARFragment
{
    /**
     * Tag for the warnings logged when a video frame cannot be read.
     */
    private static final String TAG = ARMediaGallery.class.getSimpleName();
    /**
     * Smallest edge, in pixels, that a downsampled video frame keeps.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * Read by the adapter and by openPlayer; replaced only in onPostExecute, on the main thread.
     */
    private final List<ARMediaObject> medias = new ArrayList<>();
    private final GalleryAdapter adapter = new GalleryAdapter();
    private ARLabel emptyLabel;
    /**
     * The running load, or null once the fragment has paused.
     */
    private LoadTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.armediagallery, container, false);
        FontUtils.applyFont(getActivity(), view);

        emptyLabel = view.findViewById(R.id.empty);
        emptyLabel.setARTheme(ApplicationTheme.getListScreenBarItemTheme());

        GridView gridView = view.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                openPlayer(position);
            }
        });
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The folder is read again each time: media may have been transferred meanwhile.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    public void onPause()
    {
        if (loadTask != null)
        {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a stale
            // result is dropped; false lets a decode that is already running finish.
            loadTask.cancel(false);
            loadTask = null;
        }
        super.onPause();
    }

    private void openPlayer(int position)
    {
        // The paths follow the grid's order, so the tapped position indexes the same media in the
        // player.
        ArrayList<String> paths = new ArrayList<>();
        for (ARMediaObject media : medias)
        {
            paths.add(media.getFilePath());
        }
        Intent intent = new Intent(getActivity(), ARMediaPlayerActivity.class);
        intent.putExtra("EXTRA_MAIN_ACTIVITY_ORIENTATION", getActivity().getRequestedOrientation());
        intent.putStringArrayListExtra("EXTRA_LIST_OF_GALLERY_ELEMENTS", paths);
        intent.putExtra("EXTRA_INDEX_OF_MEDIA", position);
        startActivity(intent);
    }

    /** @return the media's date (written yyyy-MM-dd'T'HHmmss, with or without its zone) for display */
    private static String dateText(String date)
    {
        // The pattern with a zone is tried first; a date without one fails it and is parsed by the
        // second pattern.
        for (String format : new String[] {"yyyy-MM-dd'T'HHmmssZ", "yyyy-MM-dd'T'HHmmss"})
        {
            try
            {
                // The time is shown in the device's locale and zone, medium date and short time.
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new SimpleDateFormat(format, Locale.US).parse(date));
            }
            catch (ParseException | RuntimeException e)
            {
                // try the next form
            }
        }
        // If neither pattern matches, the raw text is shown; a null date shows as empty.
        return (date != null) ? date : "";
    }

    /** @return the first frame of an MJPEG video, null for other videos */
    private static Drawable firstFrame(String path)
    {
        try
        {
            byte[] frame = MJPEGFirstFrameExtractor.getFirstFrameOfVideo(path);
            if (frame != null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only reads the width and height, without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(frame, 0, frame.length, options);
                options.inSampleSize = 1;
                // Doubles the sample size while halving again still keeps both sides at least 256:
                // a 1280x720 frame stops at 2, which decodes to 640x360, since the next step would
                // give 180 rows.
                while (options.outWidth / (options.inSampleSize * 2) >= THUMBNAIL_SIZE && options.outHeight / (options.inSampleSize * 2) >= THUMBNAIL_SIZE)
                {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length, options);
                if (bitmap != null)
                {
                    return new BitmapDrawable(ARApplication.getAppContext().getResources(), bitmap);
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "no first frame for " + path + ": " + e);
        }
        // Null makes the cell show the generic play icon.
        return null;
    }

    /** Reads the media folder off the main thread, then shows what it holds. */
    private class LoadTask extends AsyncTask<Void, Void, List<ARMediaObject>>
    {
        @Override
        protected List<ARMediaObject> doInBackground(Void... params)
        {
            // update() rescans, so media added since the last load are found.
            ARMediaManager manager = ARMediaManager.getInstance(ARApplication.getAppContext());
            manager.update();
            List<ARMediaObject> found = new ArrayList<>();
            // Each value of the projects dictionary is itself a map of media, and all of them are
            // merged into one list.
            for (Object project : manager.retrieveProjectsDictionary(null).values())
            {
                found.addAll(((Map<String, ARMediaObject>) project).values());
            }
            // Media compare by date, older first.
            Collections.sort(found, Collections.<ARMediaObject>reverseOrder());
            for (ARMediaObject media : found)
            {
                // The library keeps the object while its file is unchanged, so a frame is read once.
                if (media.getMediaType() == MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO && media.thumbnail == null && !isCancelled())
                {
                    media.thumbnail = firstFrame(media.getFilePath());
                }
            }
            return found;
        }

        @Override
        protected void onPostExecute(List<ARMediaObject> found)
        {
            // Skips the update when the fragment is no longer attached.
            if (isAdded())
            {
                medias.clear();
                medias.addAll(found);
                adapter.notifyDataSetChanged();
                emptyLabel.setVisibility(medias.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private class GalleryAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return medias.size();
        }

        @Override
        public ARMediaObject getItem(int position)
        {
            return medias.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the id; ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled cell is reused, so every view in it is set below.
            View cell = (convertView != null) ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.armediagallery_cell, parent, false);
            ARMediaObject media = getItem(position);
            boolean video = media.getMediaType() == MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO;

            ImageView thumbnail = cell.findViewById(R.id.thumbnail);
            if (media.thumbnail != null)
            {
                thumbnail.setImageDrawable(media.thumbnail);
            }
            else
            {
                // With no thumbnail, a play or photo icon stands in.
                thumbnail.setImageResource(video ? R.drawable.common_icn_play : R.drawable.common_icn_photo);
            }
            // The video mark is shown only over a real frame, since the placeholder for a video is
            // already a play icon.
            cell.findViewById(R.id.video_indicator).setVisibility((video && media.thumbnail != null) ? View.VISIBLE : View.GONE);
            ((TextView) cell.findViewById(R.id.dateLabel)).setText(dateText(media.getDate()));
            return cell;
        }
    }
}
