/*
 * Lists every media available on the device and then loads their thumbnails through the downloader
 * MediaTask supplies. execute first asks for the media count, then builds one ARMediaObject per
 * index and publishes each with its fraction of the list. It then walks the list backwards,
 * fetching thumbnails and publishing each object again. On the UI thread postUpdate forwards every
 * published object to a weakly held listener and signals that all names are loaded once the
 * fraction reaches 1. Cancellation is checked before each media in both passes.
 */
package com.renrinix.freeflight3.task.delegate;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMedia;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight3.task.MediaTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GetAllMediaTaskDelegate implements MediaTaskDelegate {
    private static final String TAG = "GetAllMediaTaskAction";

    private final WeakReference<Listener> listenerRef;
    private final Context context;

    public GetAllMediaTaskDelegate(Context context, Listener listener) {
        this.context = context;
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public ARDATATRANSFER_ERROR_ENUM execute(MediaTask.MediaTaskActionListener task, ARDataTransferMediasDownloader downloader) {
        ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;

        // A null downloader or a failed query gives a count of -1, so the listing below is skipped
        // and the query error is returned.
        Pair<Integer, ARDATATRANSFER_ERROR_ENUM> availableMedias = getAvailableMedias(downloader);
        result = availableMedias.second;
        int mediasCount = availableMedias.first;

        // A count of 0 also skips both passes and returns the query status.
        if (mediasCount > 0) {
            List<ARMediaObject> mediaList = new ArrayList<>();
            ARDataTransferMedia currentMedia;
            for (int i = 0; i < mediasCount; i++) {
                if (task.isCancelled())
                    break;

                try {
                    currentMedia = downloader.getAvailableMediaAtIndex(i);

                    ARMediaObject mediaObject = new ARMediaObject();
                    mediaList.add(mediaObject);
                    mediaObject.updateDataTransferMedia(context.getResources(), currentMedia);
                    // Progress is the fraction of media listed so far: with 4 media it goes 0.25,
                    // 0.5, 0.75, 1.0. The last value is exactly 1 because both operands are the
                    // same float.
                    MediaTask.ProgressResult progressResult = new MediaTask.ProgressResult(mediaObject, (float) (i + 1) / (float) mediasCount);
                    progressResult.setState(MediaTask.ProgressResult.State.FINISHED);
                    task.publishProgress(progressResult);
                } catch (ARDataTransferException e) {
                    e.printStackTrace();
                    // An error on one index stops the listing, and the media listed so far still
                    // go through the thumbnail pass.
                    result = e.getError();

                    break;
                }
            }

            // The thumbnail pass runs only if the task was not cancelled during listing, and its
            // status becomes the returned result.
            if (!task.isCancelled()) {
                result = retrieveMediaThumbnails(downloader, mediaList, task);
            }
        }
        return result;
    }

    @Override
    public void postUpdate(MediaTask.ProgressResult... values) {
        Listener listener = this.listenerRef.get();
        if (listener != null) {
            if (values != null && values.length == 1) {
                MediaTask.ProgressResult progressResult = values[0];
                listener.onMediaObjectUpdated(progressResult.getMediaObject());
                // Only the listing pass publishes 1.0, because the thumbnail pass publishes 0. So
                // onMediaNamesLoaded fires at most once, after the last name.
                if (progressResult.getProgress() >= 1.0f) {
                    listener.onMediaNamesLoaded();
                }
            }
        }
    }

    @Override
    public void postResult(ARDATATRANSFER_ERROR_ENUM result, boolean cancelled) {
        Listener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onRequestCompleted(result, cancelled);
        }
    }

    //region Protected methods
    ARDATATRANSFER_ERROR_ENUM retrieveMediaThumbnails(@NonNull ARDataTransferMediasDownloader downloader,
                                                      @NonNull List<ARMediaObject> mediaList,
                                                      @NonNull MediaTask.MediaTaskActionListener task) {
        ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;

        byte[] thumbnail;
        int foundMedias = 0;
        // Walks the list from its last entry to its first and publishes each object again with
        // progress 0, whether or not a thumbnail came back.
        for (int i = mediaList.size() - 1; i >= 0; i--) {
            if (task.isCancelled()) {
                break;
            }

            ARMediaObject currentMediaObject = mediaList.get(i);
            thumbnail = downloader.getMediaThumbnail(currentMediaObject.media);
            if (thumbnail != null) {
                foundMedias++;
                currentMediaObject.updateThumbnailWithDataTransferMedia(context.getResources(), currentMediaObject.media);
            }
            MediaTask.ProgressResult progressResult = new MediaTask.ProgressResult(currentMediaObject, 0f);
            progressResult.setState(MediaTask.ProgressResult.State.FINISHED);
            task.publishProgress(progressResult);
        }

        // A count mismatch is only logged, and only when the pass ran to the end; the returned
        // result stays ARDATATRANSFER_OK in every case.
        if (foundMedias != mediaList.size() && !task.isCancelled()) {
            Log.e(TAG, "Should not happen: foundMedias=" + foundMedias + ", medias.size=" + mediaList.size());
        }
        return result;
    }

    /**
     * Returns the media count paired with a status. The count stays -1 when the downloader is null
     * or the query throws.
     */
    Pair<Integer, ARDATATRANSFER_ERROR_ENUM> getAvailableMedias(@Nullable ARDataTransferMediasDownloader downloader) {
        int dataCount = -1;
        ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
        if (downloader != null) {
            try {
                dataCount = downloader.getAvailableMediasSync(false);
            } catch (ARDataTransferException e) {
                Log.e(TAG, "failed to get available media");
                e.printStackTrace();
                result = e.getError();
            }
        } else {
            result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_NOT_INITIALIZED;
        }
        return new Pair<>(dataCount, result);
    }
    //endregion

    //region Inner classes
    public interface Listener {
        void onMediaNamesLoaded();
        void onMediaObjectUpdated(ARMediaObject mediaObject);
        void onRequestCompleted(ARDATATRANSFER_ERROR_ENUM result, boolean cancelled);
    }
    //endregion
}
