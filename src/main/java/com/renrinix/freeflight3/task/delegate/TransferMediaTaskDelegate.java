/*
 * Enqueues a list of media objects on a data-transfer downloader, then runs the downloader's queue
 * runnable on the thread that called execute, so that call blocks while downloads proceed. The
 * downloader's progress and completion callbacks turn each event into a pooled ProgressResult and
 * hand it to the task listener through publishProgress. postUpdate later receives those results
 * and forwards them to the weakly held Listener. The remaining counter is shared: execute
 * subtracts media that failed to enqueue, and postUpdate subtracts finished ones and stops the
 * queue thread at zero. execute must run first, because postUpdate calls cancelQueueThread on the
 * downloader it stores.
 */
package com.renrinix.freeflight3.task.delegate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMedia;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloaderCompletionListener;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloaderProgressListener;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight3.utils.MediaDateChecker;
import com.renrinix.freeflight3.task.MediaTask.MediaTaskActionListener;
import com.renrinix.freeflight3.task.MediaTask.ProgressResult;
import com.renrinix.freeflight3.task.MediaTask.ProgressResultPool;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Queues every media object on a downloader and relays per-media progress to a weakly held
 * listener; remaining counts FINISHED results and enqueue failures so the queue thread can be
 * stopped after the last one.
 */
public class TransferMediaTaskDelegate implements MediaTaskDelegate {
    /**
     * Adjusts the date of each successfully downloaded media before it is added to the media
     * manager.
     */
    private final MediaDateChecker mediaDateChecker = new MediaDateChecker();
    /**
     * Supplies the ProgressResult for a given media object; both callbacks publish whatever it
     * returns.
     */
    private final ProgressResultPool resultPool = new ProgressResultPool();
    private final ARMediaManager mediaManager;
    private final ARMediaObject[] mediaObjects;
    /**
     * Starts at the number of media objects and is lowered by both execute and postUpdate.
     */
    private int remaining;
    private ARDataTransferMediasDownloader downloader;
    private MediaTaskActionListener taskListener;
    /**
     * A weak reference lets the listener be collected while downloads run, and postUpdate and
     * postResult then drop events silently. A null listener behaves the same way.
     */
    private final WeakReference<Listener> listenerRef;
    private ARDataTransferMediasDownloaderCompletionListener completionListener = new ARDataTransferMediasDownloaderCompletionListener() {
        @Override
        public void didMediaComplete(Object arg, ARDataTransferMedia arDataTransferMedia, ARDATATRANSFER_ERROR_ENUM arError) {
            // execute passes the media object as the callback argument, so any other argument is
            // ignored, as is any call made before execute stored the task listener.
            if (taskListener != null && arg instanceof ARMediaObject) {
                ProgressResult result = resultPool.obtainFrom((ARMediaObject) arg);
                result.setState(ProgressResult.State.FINISHED);

                // On success the progress is forced to 100 because the last progress callback may
                // have reported less; on failure only the error is recorded.
                if (arError == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
                    result.setProgress(100f);
                    mediaDateChecker.changeMediaDateIfNeeded(arDataTransferMedia);
                    // Add media file to media manager
                    File file = new File(arDataTransferMedia.getFilePath());
                    // The file is registered only if it exists on disk after the transfer.
                    if (file.exists()) {
                        mediaManager.addMedia(file);
                    }
                } else {
                    result.setError(arError);
                }
                taskListener.publishProgress(result);
            }
        }
    };
    private ARDataTransferMediasDownloaderProgressListener progressListener = new ARDataTransferMediasDownloaderProgressListener() {

        @Override
        public void didMediaProgress(Object arg, ARDataTransferMedia arDataTransferMedia, float percent) {
            // Progress events are published as ONGOING with the downloader's percent passed
            // through unchanged.
            if (taskListener != null && arg instanceof ARMediaObject) {
                ProgressResult result = resultPool.obtainFrom((ARMediaObject) arg);
                result.setState(ProgressResult.State.ONGOING);
                result.setProgress(percent);
                taskListener.publishProgress(result);
            }
        }
    };

    public TransferMediaTaskDelegate(@NonNull ARMediaManager mediaManager, @NonNull ARMediaObject[] mediaObjects, @Nullable Listener listener) {
        this.mediaManager = mediaManager;
        this.mediaObjects = mediaObjects;
        this.remaining = mediaObjects.length;
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public ARDATATRANSFER_ERROR_ENUM execute(@NonNull MediaTaskActionListener taskListener, @NonNull ARDataTransferMediasDownloader downloader) {
        // The null case is guarded despite the annotation; in that case neither the task listener
        // nor the downloader is stored.
        if (downloader == null) {
            return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_NOT_INITIALIZED;
        }
        this.taskListener = taskListener;
        this.downloader = downloader;

        ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
        // Fetched before queuing and run below on this thread, so execute returns only when the
        // runnable returns.
        Runnable downloaderQueueRunnable = downloader.getDownloaderQueueRunnable();
        for (ARMediaObject mediaObject : mediaObjects) {
            // Cancellation is checked before each enqueue, so media after a cancel are never
            // queued, but remaining still counts them.
            if (taskListener.isCancelled()) {
                break;
            }
            try {
                downloader.addMediaToQueue(mediaObject.media, progressListener, mediaObject, completionListener, mediaObject);
            } catch (ARDataTransferException e) {
                e.printStackTrace();
                // An enqueue failure does not abort the loop; later media are still queued and
                // only the last error is kept. A media that is not queued never finishes, so it is
                // counted off here.
                result = e.getError();
                --remaining;
            }
        }

        // The queue is not run when cancelled, when nothing was queued or when the downloader
        // gives no runnable.
        if (!taskListener.isCancelled() && downloaderQueueRunnable != null && remaining > 0) {
            // Example: with three media of which all three fail to enqueue, remaining is 0 and the
            // runnable is skipped; with one failure it runs with remaining at 2.
            downloaderQueueRunnable.run();
        }
        // Returns OK unless an enqueue failed; in that case the last failure's error is returned
        // even if the other media downloaded.
        return result;
    }

    @Override
    public void postUpdate(ProgressResult... results) {
        Listener listener = listenerRef.get();
        // Only single-result updates are handled, matching the one result each callback publishes;
        // empty or batched arrays are ignored.
        if (listener != null && results != null && results.length == 1) {
            ProgressResult result = results[0];
            ARMediaObject mediaObject = result.getMediaObject();

            ProgressResult.State state = result.getState();
            if (state == ProgressResult.State.ONGOING) {
                listener.onTransferringMediaObject(mediaObject, result.getProgress());
            } else {
                // Any state other than ONGOING reaches the completion callback, but only FINISHED
                // is counted down.
                if (state == ProgressResult.State.FINISHED) {
                    // Counts down from mediaObjects.length minus enqueue failures; if any queued
                    // media never reaches FINISHED, remaining never hits zero and the queue
                    // thread is not cancelled here.
                    --remaining;
                    // when all medias are processed, the download thread must be interrupted
                    if (remaining == 0) {
                        // Example: three media with one enqueue failure start here at 2, and the
                        // second FINISHED result brings remaining to 0 and cancels the queue
                        // thread.
                        downloader.cancelQueueThread();
                    }
                }
                // Success needs both FINISHED and an OK error, so a finished transfer that carries
                // an error reports false.
                boolean success = state == ProgressResult.State.FINISHED
                        && result.getError() == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
                listener.onMediaObjectTransferComplete(mediaObject, success);
            }
        }

    }

    @Override
    public void postResult(ARDATATRANSFER_ERROR_ENUM result, boolean wasCancelled) {
        Listener listener = listenerRef.get();
        if (listener != null) {
            // Forwards the final status and the cancellation flag, unless the listener is gone.
            listener.onRequestCompleted(result, wasCancelled);
        }
    }

    /**
     * Receives three kinds of event: per-media progress, per-media completion with a success flag,
     * and the end of the whole request.
     */
    public interface Listener {

        void onTransferringMediaObject(ARMediaObject object, float progress);

        void onMediaObjectTransferComplete(ARMediaObject object, boolean success);

        void onRequestCompleted(ARDATATRANSFER_ERROR_ENUM error, boolean wasCancelled);
    }
}
