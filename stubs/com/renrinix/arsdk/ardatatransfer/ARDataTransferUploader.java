/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): sends one local file to a device
 * through an FTP client (ARUtilsManager) when its runnable runs, telling progress and completion.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

public class ARDataTransferUploader extends ARDataTransferFile
{
    private ARDataTransferUploaderProgressListener progressListener;
    private ARDataTransferUploaderCompletionListener completionListener;

    ARDataTransferUploader()
    {
    }

    public void createUploader(ARUtilsManager utilsManager, String remotePath, String localPath,
                               ARDataTransferUploaderProgressListener progressListener, Object progressArg,
                               ARDataTransferUploaderCompletionListener completionListener, Object completionArg,
                               ARDATATRANSFER_UPLOADER_RESUME_ENUM resume) throws ARDataTransferException
    {
        create(utilsManager, remotePath, localPath, progressArg, completionArg, resume == ARDATATRANSFER_UPLOADER_RESUME_ENUM.ARDATATRANSFER_UPLOADER_RESUME_TRUE);
        this.progressListener = progressListener;
        this.completionListener = completionListener;
    }

    /** @return the runnable doing the upload, null before createUploader */
    public Runnable getUploaderRunnable()
    {
        return getRunnable();
    }

    @Override
    void transfer(ARUtilsManager.Transfer transfer) throws ARUtilsException
    {
        utilsManager.put(localPath, remotePath, resume, transfer);
    }

    @Override
    void progress(float percent)
    {
        if (progressListener != null)
        {
            progressListener.didUploadProgress(progressArg, percent);
        }
    }

    @Override
    void complete(ARDATATRANSFER_ERROR_ENUM result)
    {
        if (completionListener != null)
        {
            completionListener.didUploadComplete(completionArg, result);
        }
    }
}
