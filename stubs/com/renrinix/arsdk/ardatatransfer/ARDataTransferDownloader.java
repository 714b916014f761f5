/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): fetches one file from a device
 * through an FTP client (ARUtilsManager) when its runnable runs, telling progress and completion.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

public class ARDataTransferDownloader
{
    private ARUtilsManager utilsManager;
    private String remotePath;
    private String localPath;
    private ARDataTransferDownloaderProgressListener progressListener;
    private Object progressArg;
    private ARDataTransferDownloaderCompletionListener completionListener;
    private Object completionArg;
    private boolean resume;
    private volatile boolean canceled;

    private final Runnable downloaderRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
            try
            {
                utilsManager.get(remotePath, localPath, resume, new ARUtilsManager.Transfer()
                {
                    @Override
                    public boolean isCanceled()
                    {
                        return canceled;
                    }

                    @Override
                    public void onProgress(float percent)
                    {
                        if (progressListener != null)
                        {
                            progressListener.didDownloadProgress(progressArg, percent);
                        }
                    }
                });
            }
            catch (ARUtilsException e)
            {
                result = ARDataTransferException.errorOf(e);
            }
            if (completionListener != null)
            {
                completionListener.didDownloadComplete(completionArg, result);
            }
        }
    };

    ARDataTransferDownloader()
    {
    }

    public void createDownloader(ARUtilsManager utilsManager, String remotePath, String localPath,
                               ARDataTransferDownloaderProgressListener progressListener, Object progressArg,
                               ARDataTransferDownloaderCompletionListener completionListener, Object completionArg,
                               ARDATATRANSFER_DOWNLOADER_RESUME_ENUM resume) throws ARDataTransferException
    {
        if (this.utilsManager != null)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_ALREADY_INITIALIZED);
        }
        if (utilsManager == null || remotePath == null || localPath == null)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER);
        }
        this.utilsManager = utilsManager;
        this.remotePath = remotePath;
        this.localPath = localPath;
        this.progressListener = progressListener;
        this.progressArg = progressArg;
        this.completionListener = completionListener;
        this.completionArg = completionArg;
        this.resume = resume == ARDATATRANSFER_DOWNLOADER_RESUME_ENUM.ARDATATRANSFER_DOWNLOADER_RESUME_TRUE;
        this.canceled = false;
    }

    /** @return the runnable doing the download, null before createDownloader */
    public Runnable getDownloaderRunnable()
    {
        return (utilsManager != null) ? downloaderRunnable : null;
    }

    public void cancelThread()
    {
        canceled = true;
    }

    public void dispose()
    {
        canceled = true;
        utilsManager = null;
    }
}
