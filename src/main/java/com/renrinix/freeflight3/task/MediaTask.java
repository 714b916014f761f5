/*
 * Runs one media operation against the device as an AsyncTask. onPreExecute builds two FTP
 * clients, one for listing and one for the transfer queue, opens them through the given
 * FtpNetworkHandler and wraps them in a media downloader. doInBackground then hands that
 * downloader to a MediaTaskDelegate, which does the actual work. Progress the delegate publishes
 * comes back through onProgressUpdate to its postUpdate on the UI thread, and the final result
 * goes to postResult. The clients, data transfer manager and downloader are shared fields that
 * clean releases after onPostExecute or onCancelled, and any setup failure leaves the downloader
 * null.
 */
package com.renrinix.freeflight3.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pools;
import android.util.Log;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferManager;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.arutils.ARUTILS_ERROR_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight3.task.delegate.MediaTaskDelegate;

/**
 * Task that sets up an FTP media downloader and runs a {@link MediaTaskDelegate} with it.
 */
public class MediaTask extends AsyncTask<Void, MediaTask.ProgressResult, ARDATATRANSFER_ERROR_ENUM> {
    private static final String TAG = "MediaTask";

    //region Ivars
    private final MediaTaskDelegate taskDelegate;
    private final FtpNetworkHandler ftpNetworkHandler;
    private final String externalDirectory;
    private final String remotePath;
    private ARUtilsManager ftpListManager;
    private ARUtilsManager ftpQueueManager;
    private ARDataTransferManager dataTransferManager;
    private ARDataTransferMediasDownloader downloader;
    /**
     * Gives delegates in another package access to AsyncTask's protected publishProgress and
     * isCancelled, which they cannot call directly.
     */
    private final MediaTaskActionListener taskActionListener = new MediaTaskActionListener() {
        @Override
        public void publishProgress(ProgressResult... values) {
            MediaTask.this.publishProgress(values);
        }

        @Override
        public boolean isCancelled() {
            return MediaTask.this.isCancelled();
        }
    };
    //endregion

    //region AsyncTask overrides
    public MediaTask(@NonNull MediaTaskDelegate taskDelegate, @NonNull FtpNetworkHandler ftpNetworkHandler, int productID, @Nullable String ftpRemotePath) {

        this.taskDelegate = taskDelegate;
        this.ftpNetworkHandler = ftpNetworkHandler;
        // Local media go under the mass-storage path with the product name appended directly, with
        // no separator added here.
        String productName = ARDiscoveryService.getProductName(ARDiscoveryService.getProductFromProductID(productID));
        this.externalDirectory = ARMediaManager.LOCAL_MEDIA_MASS_STORAGE_PATH.concat(productName);
        this.remotePath = ftpRemotePath;
    }

    /**
     * <p>Runs on the UI thread before {@link #doInBackground}.</p>
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    @Override
    protected void onPreExecute() {
        ftpListManager = createUtilsManager();
        ftpQueueManager = createUtilsManager();

        ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;

        // If either client could not be constructed, all further setup is skipped and the
        // downloader stays null.
        if (ftpListManager != null && ftpQueueManager != null) {
            // Both clients go through a single init call, and a failure on either maps to
            // ARDATATRANSFER_ERROR_FTP, which skips the steps below.
            ARUTILS_ERROR_ENUM ftpListError = ftpNetworkHandler.init(ftpListManager, ftpQueueManager);
            if (ftpListError != ARUTILS_ERROR_ENUM.ARUTILS_OK) {
                result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FTP;
            }

            if (result == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {

                // Built only after both FTP clients are open; a null manager means its constructor
                // threw.
                dataTransferManager = createDataTransfertManager();

                if (dataTransferManager != null) {
                    downloader = dataTransferManager.getARDataTransferMediasDownloader();
                } else {
                    result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_NOT_INITIALIZED;
                }
            }

            if (result == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
                // A failed setup releases the downloader, so doInBackground sees it as null.
                result = setupMediasDownloader(downloader, ftpListManager, ftpQueueManager, remotePath, externalDirectory);
                if (result != ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
                    downloader.dispose();
                    downloader = null;
                }
            }
        }
    }

    // called in the background thread
    @Override
    protected ARDATATRANSFER_ERROR_ENUM doInBackground(Void... params) {
        // The downloader may be null here after a failed setup, so each delegate has to handle
        // that case itself.
        return this.taskDelegate.execute(this.taskActionListener, downloader);
    }

    @Override
    protected void onProgressUpdate(ProgressResult... values) {
        // Runs on the UI thread with the array the delegate passed to publishProgress.
        this.taskDelegate.postUpdate(values);
    }

    @Override
    protected void onCancelled(ARDATATRANSFER_ERROR_ENUM result) {
        // Reports the result with cancelled set to true. As in onPostExecute, clean runs only
        // after the delegate has been told.
        this.taskDelegate.postResult(result, true);

        clean();
    }

    @Override
    protected void onPostExecute(ARDATATRANSFER_ERROR_ENUM result) {
        this.taskDelegate.postResult(result, false);

        clean();
    }
    //endregion

    //region Methods
    public void cancelTask() {
        // Only a running task is cancelled; a pending or finished one is left alone. The
        // downloader's listing and queue are cancelled first so that a blocking call inside the
        // delegate can return. cancel(false) then marks the task without interrupting its thread,
        // which makes AsyncTask call onCancelled instead of onPostExecute.
        if (getStatus() == Status.RUNNING) {
            Log.d(TAG, "Cancel task");

            // Cancel current download
            if (downloader != null) {
                downloader.cancelGetAvailableMedias();
                downloader.cancelQueueThread();
            }
            cancel(false);
        }
    }

    /**
     * Releases in order: the downloader first, since it was built on both FTP clients, then each
     * client, then the data transfer manager. Each field is nulled after release, so a second call
     * does nothing.
     */
    void clean() {
        if (downloader != null) {
            downloader.dispose();
            downloader = null;
        }
        if (ftpListManager != null) {
            // Only a client whose init succeeded is closed; one that was never initialized because
            // the other failed is just disposed.
            if (ftpListManager.isCorrectlyInitialized()) {
                ftpNetworkHandler.close(ftpListManager);
            }

            ftpListManager.dispose();
            ftpListManager = null;
        }
        if (ftpQueueManager != null) {
            if (ftpQueueManager.isCorrectlyInitialized()) {
                ftpNetworkHandler.close(ftpQueueManager);
            }

            ftpQueueManager.dispose();
            ftpQueueManager = null;
        }
        if (dataTransferManager != null) {
            dataTransferManager.dispose();
            dataTransferManager = null;
        }
    }

    /**
     * Returns null instead of throwing when construction fails, and onPreExecute turns that into
     * ARDATATRANSFER_ERROR_NOT_INITIALIZED.
     */
    private ARDataTransferManager createDataTransfertManager() {
        ARDataTransferManager dataTransferManager = null;
        try {
            dataTransferManager = new ARDataTransferManager();
        } catch (ARDataTransferException e) {
            e.printStackTrace();
        }
        return dataTransferManager;
    }

    /**
     * Returns null when construction fails, which makes onPreExecute skip every later setup step.
     */
    private ARUtilsManager createUtilsManager() {
        ARUtilsManager utilsManager = null;
        try {
            utilsManager = new ARUtilsManager();
        } catch (ARUtilsException e) {
            e.printStackTrace();
        }
        return utilsManager;
    }

    /**
     * Returns ARDATATRANSFER_OK, or the error code carried by the exception that
     * createMediasDownloader threw.
     */
    ARDATATRANSFER_ERROR_ENUM setupMediasDownloader(@NonNull ARDataTransferMediasDownloader downloader,
                                                    @NonNull ARUtilsManager ftpListManager,
                                                    @NonNull ARUtilsManager ftpQueueManager,
                                                    String remotePath,
                                                    String externalDirectory) {
        ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;

        try {
            // Setup downloader
            downloader.createMediasDownloader(ftpListManager, ftpQueueManager, remotePath, externalDirectory);
        } catch (ARDataTransferException e) {
            Log.e(TAG, "ARDataTransferException " + e.getError());
            e.printStackTrace();

            result = e.getError();
        }

        return result;
    }
    //endregion

    //region Inner classes
    public static class ProgressResult {
        /**
         * The scale is set by the delegate: GetAllMediaTaskDelegate uses a fraction from 0 to 1,
         * DeleteMediaTaskDelegate uses 0 or 100.
         */
        protected float progress;
        protected ARDATATRANSFER_ERROR_ENUM error = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
        protected State state = State.NOT_STARTED;
        protected ARMediaObject mediaObject;

        public ProgressResult(ARMediaObject mediaObject, float progress) {
            this.mediaObject = mediaObject;
            this.progress = progress;
        }

        public float getProgress() {
            return progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public void setError(ARDATATRANSFER_ERROR_ENUM error) {
            this.error = error;
        }

        public ARDATATRANSFER_ERROR_ENUM getError() {
            return error;
        }

        public void setState(State state) {
            this.state = state;
        }

        public State getState() {
            return state;
        }

        public ARMediaObject getMediaObject() {
            return mediaObject;
        }

        public enum State {
            NOT_STARTED,
            ONGOING,
            FINISHED
        }
    }

    public static class ProgressResultPool {
        /**
         * Keeps at most 20 released instances; any instance released while the pool is full is not
         * kept.
         */
        private final Pools.SynchronizedPool<ProgressResult> sPool = new Pools.SynchronizedPool<>(20);

        /**
         * A reused instance keeps the progress, error, state and media object it had when it was
         * recycled.
         */
        public ProgressResult obtain() {
            ProgressResult instance = sPool.acquire();
            return (instance != null) ? instance : new ProgressResult(null, 0);
        }

        /**
         * On a reused instance only mediaObject is replaced; progress, error and state keep their
         * earlier values.
         */
        public ProgressResult obtainFrom(@NonNull ARMediaObject mediaObject) {
            ProgressResult instance = sPool.acquire();
            if (instance == null) {
                instance = new ProgressResult(mediaObject, 0);
            } else {
                instance.mediaObject = mediaObject;
            }
            return instance;
        }

        public void recycle(ProgressResult instance) {
            sPool.release(instance);
        }
    }

    /**
     * Implemented by MediaTask for its delegate; values given to publishProgress reach the
     * delegate's postUpdate on the UI thread.
     */
    public interface MediaTaskActionListener {
        void publishProgress(ProgressResult... values);
        boolean isCancelled();
    }
    //endregion

}
