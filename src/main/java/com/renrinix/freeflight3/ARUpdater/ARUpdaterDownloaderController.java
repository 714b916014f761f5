/*
 * Wraps the SDK updater downloader. The constructor creates the updater and MD5 managers,
 * registers listeners and starts a private handler thread; checks and firmware downloads are then
 * posted to that thread. Every SDK listener forwards to the one DownloadingCallback. mLock guards
 * the downloader and the downloading flag, which the caller's thread and the worker thread both
 * use. A finished download, a failed downloader setup or a call to dispose releases the native
 * objects on the worker thread and then stops it.
 */
package com.renrinix.freeflight3.ARUpdater;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arsal.ARSALException;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.arsdk.arsal.ARSAL_ERROR_ENUM;
import com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM;
import com.renrinix.arsdk.arupdater.ARUpdaterDownloader;
import com.renrinix.arsdk.arupdater.ARUpdaterException;
import com.renrinix.arsdk.arupdater.ARUpdaterManager;
import com.renrinix.arsdk.arupdater.ARUpdaterPlfDownloadCompletionListener;
import com.renrinix.arsdk.arupdater.ARUpdaterPlfDownloadProgressListener;
import com.renrinix.arsdk.arupdater.ARUpdaterShouldDownloadPlfListener;
import com.renrinix.arsdk.arupdater.ARUpdaterWillDownloadPlfListener;

import java.util.ArrayList;

public class ARUpdaterDownloaderController {
    private static final String TAG = "ARUpdaterDownloaderController";
    /**
     * Guards mDownloader, mDownloading and the fields released during disposal, which both the
     * caller's thread and the worker thread touch.
     */
    private final Object mLock = new Object();
    private final DownloadingCallback mDownloadingCallback;
    private ARUpdaterManager mUpdaterManager;
    private ARUpdaterDownloader mDownloader;
    private ARSALMd5Manager mMd5Manager;
    private String mRootFolder;
    private String mAppVersion;
    private boolean mDownloading = false;
    private ArrayList<ARDISCOVERY_PRODUCT_ENUM> productList;
    /**
     * Receives the result of checkUpdatesAsync: an OK code reports how many files need
     * downloading, and any other code is passed on as a check error.
     */
    private final ARUpdaterShouldDownloadPlfListener mDownloadListener = new ARUpdaterShouldDownloadPlfListener() {
        @Override
        public void downloadPlf(Object arg, int nbPlfToBeDownloaded, ARUPDATER_ERROR_ENUM error) {
            Log.i(TAG, "nb plf to be updater ? " + nbPlfToBeDownloaded);

            ARUPDATER_ERROR_ENUM mRetError = ARUPDATER_ERROR_ENUM.getFromValue(error.getValue());

            if (mDownloadingCallback != null) {
                if (mRetError == ARUPDATER_ERROR_ENUM.ARUPDATER_OK) {
                    mDownloadingCallback.onUpdateAvailable(nbPlfToBeDownloaded);
                } else {
                    mDownloadingCallback.onCheckUpdateError(mRetError);

                }
            }
        }
    };
    private final ARUpdaterWillDownloadPlfListener mWillDownloadPlfListener = new ARUpdaterWillDownloadPlfListener() {
        @Override
        public void onWillDownloadPlf(Object arg, ARDISCOVERY_PRODUCT_ENUM product, String remotePlfVersion) {
            if (mDownloadingCallback != null) {
                mDownloadingCallback.onWillDownloadPlf(product, remotePlfVersion);
            }
        }
    };
    private final ARUpdaterPlfDownloadProgressListener mDownloadProgressListener = new ARUpdaterPlfDownloadProgressListener() {
        @Override
        public void onPlfDownloadProgress(Object arg, float percent) {
            if (mDownloadingCallback != null) {
                mDownloadingCallback.onDownloadingProgress(percent);
            }
        }
    };
    /**
     * Runs when a download ends. The callback hears the result first, then the flag is cleared and
     * the whole controller is disposed, so one instance serves only one download.
     */
    private final ARUpdaterPlfDownloadCompletionListener mDownloadCompletionListener = new ARUpdaterPlfDownloadCompletionListener() {
        @Override
        public void onPlfDownloadComplete(Object arg, ARUPDATER_ERROR_ENUM error) {
            Log.i(TAG, "plf download complete result: " + error);
            if (mDownloadingCallback != null) {
                mDownloadingCallback.onDownloadingComplete(error);
            }
            synchronized (mLock) {
                mDownloading = false;
            }
            dispose();
        }
    };
    /**
     * Runs the update check and the downloader runnable one after another in post order, off the
     * caller's thread.
     */
    private final HandlerThread mWorkingHandlerThread;
    private final Handler mWorkingHandler;

    /**
     * Throws IllegalArgumentException for a null rootFolder, and a null appVersion becomes an
     * empty string. SDK setup errors are caught and printed rather than thrown, so when setup
     * fails, later check and download calls have no effect.
     */
    public ARUpdaterDownloaderController(String rootFolder, String appVersion, DownloadingCallback downloadingCallback) {
        if (rootFolder == null)
            throw new IllegalArgumentException("rootFolder cannot be null");

        mWorkingHandlerThread = new HandlerThread("Downloader");
        mWorkingHandlerThread.start();
        mWorkingHandler = new Handler(mWorkingHandlerThread.getLooper());
        mRootFolder = rootFolder;
        mAppVersion = appVersion == null ? "" : appVersion;
        mDownloadingCallback = downloadingCallback;

        ARUPDATER_ERROR_ENUM mRetError = ARUPDATER_ERROR_ENUM.ARUPDATER_OK;

        try {
            mUpdaterManager = new ARUpdaterManager();
        } catch (ARUpdaterException e) {
            mRetError = e.getError();
            e.printStackTrace();
        }

        ARSAL_ERROR_ENUM retMD5 = ARSAL_ERROR_ENUM.ARSAL_OK;
        try {
            mMd5Manager = new ARSALMd5Manager();
            mMd5Manager.init();
        } catch (ARSALException e) {
            retMD5 = e.getError();
            e.printStackTrace();
        }

        // The downloader is fetched and set up only when both managers were created without error.
        if (mRetError == ARUPDATER_ERROR_ENUM.ARUPDATER_OK && retMD5 == ARSAL_ERROR_ENUM.ARSAL_OK) {
            mDownloader = mUpdaterManager.getARUpdaterDownloader();

            try {
                mDownloader.createUpdaterDownloader(mRootFolder, mMd5Manager, mAppVersion, mDownloadListener, null, mWillDownloadPlfListener, null, mDownloadProgressListener, null, mDownloadCompletionListener, null);
            } catch (ARUpdaterException e) {
                mRetError = e.getError();
                e.printStackTrace();
            }

            // A failed downloader setup disposes right away, which releases the managers and ends
            // the worker thread.
            if (mRetError != ARUPDATER_ERROR_ENUM.ARUPDATER_OK) {
                dispose();
            }
        }
    }

    /**
     * Uses the app's private files directory as the root folder.
     */
    public ARUpdaterDownloaderController(Context context, String appVersion, DownloadingCallback downloadingCallback) {
        this(context.getFilesDir().getAbsolutePath(), appVersion, downloadingCallback);
    }

    /**
     * Queues the SDK downloader runnable only while a downloader exists and no download is flagged
     * as running.
     */
    public void performDownloadPLFFile() {
        synchronized (mLock) {
            if (mDownloader != null && !mDownloading) {
                mWorkingHandler.post(mDownloader.getDownloaderRunnable());
            }

        }
    }

    public boolean isDownloading() {
        synchronized (mLock) {
            return mDownloading;
        }
    }


    /**
     * The check runs on the worker thread. The downloader is read under the lock but used outside
     * it, so mLock is not held during SDK calls.
     */
    public void checkUpdates() {

        mWorkingHandler.post(new Runnable() {
            @Override
            public void run() {
                ARUpdaterDownloader downloader = null;

                synchronized (mLock) {
                    if (mDownloader != null && !mDownloading) {
                        downloader = mDownloader;
                    }
                }

                if (downloader != null) {
                    // The product filter is sent only if a non-null list was set. It is copied to
                    // an array at check time, so changes made to the list before then still count.
                    if (productList != null) {
                        downloader.setUpdatesProductList(productList.toArray(new ARDISCOVERY_PRODUCT_ENUM[productList.size()]));
                    }

                    downloader.checkUpdatesAsync();
                }
            }
        });
    }

    /**
     * Drops all pending posted work, cancels the downloader at once, and queues the release of the
     * downloader and both managers on the worker thread. It does nothing once the downloader is
     * gone.
     */
    public void dispose() {
        Log.i(TAG, "Disposing downloaderController");
        mWorkingHandler.removeCallbacksAndMessages(null);
        synchronized (mLock) {
            if (mDownloader != null) {
                mDownloader.cancel();
                // Posting the release means it waits for any task the worker thread is already
                // running.
                mWorkingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mLock) {
                            if (mDownloader != null) {
                                mDownloader.dispose();
                                mDownloader = null;
                            }
                            if (mMd5Manager != null) {
                                mMd5Manager.close();
                                mMd5Manager.dispose();
                                mMd5Manager = null;
                            }
                            if (mUpdaterManager != null) {
                                mUpdaterManager.dispose();
                                mUpdaterManager = null;
                            }
                            mRootFolder = null;
                            // After quit, posts to this handler fail, so later checkUpdates calls
                            // are silently dropped.
                            mWorkingHandlerThread.quit();
                        }
                    }
                });
            }
        }
    }

    /**
     * Stored by reference and read only when a check runs; with null, no product filter is sent.
     */
    public void setUpdatesProductList(ArrayList<ARDISCOVERY_PRODUCT_ENUM> productList) {
        this.productList = productList;
    }

    /**
     * Invoked directly from the SDK listeners, so calls arrive on whatever thread the SDK uses for
     * them.
     */
    protected interface DownloadingCallback {
        void onUpdateAvailable(int nbPlfToBeDownloaded);

        void onCheckUpdateError(ARUPDATER_ERROR_ENUM mRetError);

        void onWillDownloadPlf(ARDISCOVERY_PRODUCT_ENUM product, String remotePlfVersion);

        void onDownloadingProgress(float percent);

        void onDownloadingComplete(ARUPDATER_ERROR_ENUM error);
    }
}
