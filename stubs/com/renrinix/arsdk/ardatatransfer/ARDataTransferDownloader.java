/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): fetches one file from a device
 * through an FTP client (ARUtilsManager) when its runnable runs, telling progress and completion.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

public class ARDataTransferDownloader extends ARDataTransferFile
{
    private ARDataTransferDownloaderProgressListener progressListener;
    private ARDataTransferDownloaderCompletionListener completionListener;

    ARDataTransferDownloader()
    {
    }

    public void createDownloader(ARUtilsManager utilsManager, String remotePath, String localPath,
                               ARDataTransferDownloaderProgressListener progressListener, Object progressArg,
                               ARDataTransferDownloaderCompletionListener completionListener, Object completionArg,
                               ARDATATRANSFER_DOWNLOADER_RESUME_ENUM resume) throws ARDataTransferException
    {
        create(utilsManager, remotePath, localPath, progressArg, completionArg, resume == ARDATATRANSFER_DOWNLOADER_RESUME_ENUM.ARDATATRANSFER_DOWNLOADER_RESUME_TRUE);
        this.progressListener = progressListener;
        this.completionListener = completionListener;
    }

    /** @return the runnable doing the download, null before createDownloader */
    public Runnable getDownloaderRunnable()
    {
        return getRunnable();
    }

    @Override
    void transfer(ARUtilsManager.Transfer transfer) throws ARUtilsException
    {
        utilsManager.get(remotePath, localPath, resume, transfer);
    }

    @Override
    void progress(float percent)
    {
        if (progressListener != null)
        {
            progressListener.didDownloadProgress(progressArg, percent);
        }
    }

    @Override
    void complete(ARDATATRANSFER_ERROR_ENUM result)
    {
        if (completionListener != null)
        {
            completionListener.didDownloadComplete(completionArg, result);
        }
    }
}
