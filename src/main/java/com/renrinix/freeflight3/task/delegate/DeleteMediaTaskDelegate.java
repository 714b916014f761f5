/*
 * Deletes a fixed array of media from the device one at a time through the downloader MediaTask
 * supplies, publishing one finished ProgressResult per media. On the UI thread each published
 * result becomes an onMediaObjectDeleted call, and the final result becomes an onRequestCompleted
 * call. Both go to a weakly held listener, so nothing is delivered once that listener has been
 * collected.
 */
package com.renrinix.freeflight3.task.delegate;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight3.task.MediaTask;

import java.lang.ref.WeakReference;

public class DeleteMediaTaskDelegate implements MediaTaskDelegate {

    private final ARMediaObject[] mediaObjects;
    private final WeakReference<Listener> listenerRef;

    public DeleteMediaTaskDelegate(ARMediaObject[] mediaObjects, Listener listener) {
        this.mediaObjects = mediaObjects;
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public ARDATATRANSFER_ERROR_ENUM execute(MediaTask.MediaTaskActionListener task, ARDataTransferMediasDownloader downloader) {
        ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
        // MediaTask leaves the downloader null after any setup failure, so that case is reported
        // as not initialized and nothing is deleted.
        if (downloader == null) {
            return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_NOT_INITIALIZED;
        }

        ARDATATRANSFER_ERROR_ENUM error;
        float progress;
        MediaTask.ProgressResult progressResult;
        for (ARMediaObject currentMediaObject : mediaObjects) {
            // Checked before each media, so a cancel lets the current deletion finish and stops
            // before the next one.
            if (task.isCancelled())
                break;

            progress = 0;

            error = downloader.deleteMedia(currentMediaObject.media);

            // Progress is 100 on success and 0 on failure. The deletion error is stored on the
            // result, and the loop moves on to the next media either way.
            if (error == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
                progress = 100;
            }

            progressResult = new MediaTask.ProgressResult(currentMediaObject, progress);
            progressResult.setError(error);
            progressResult.setState(MediaTask.ProgressResult.State.FINISHED);
            task.publishProgress(progressResult);
        }
        return result;
    }

    @Override
    public void postUpdate(MediaTask.ProgressResult... values) {
        Listener listener = this.listenerRef.get();
        if (listener != null) {
            // Only single-value updates are handled, matching the one ProgressResult published per
            // media. The listener gets the media object of each published result whatever its
            // error.
            if (values != null && values.length == 1) {
                MediaTask.ProgressResult progressResult = values[0];
                listener.onMediaObjectDeleted(progressResult.getMediaObject());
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

    public interface Listener {
        void onMediaObjectDeleted(ARMediaObject mediaObject);
        void onRequestCompleted(ARDATATRANSFER_ERROR_ENUM result, boolean cancelled);
    }
}
