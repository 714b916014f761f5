/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): sends one local file to a device
 * through an FTP client (ARUtilsManager) when its runnable runs, telling progress and completion.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

public class ARDataTransferUploader
{
    private ARUtilsManager utilsManager;
    private String remotePath;
    private String localPath;
    private ARDataTransferUploaderProgressListener progressListener;
    private Object progressArg;
    private ARDataTransferUploaderCompletionListener completionListener;
    private Object completionArg;
    private boolean resume;
    private volatile boolean canceled;

    private final Runnable uploaderRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
            try
            {
                utilsManager.put(localPath, remotePath, resume, new ARUtilsManager.Transfer()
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
                            progressListener.didUploadProgress(progressArg, percent);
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
                completionListener.didUploadComplete(completionArg, result);
            }
        }
    };

    ARDataTransferUploader()
    {
    }

    public void createUploader(ARUtilsManager utilsManager, String remotePath, String localPath,
                               ARDataTransferUploaderProgressListener progressListener, Object progressArg,
                               ARDataTransferUploaderCompletionListener completionListener, Object completionArg,
                               ARDATATRANSFER_UPLOADER_RESUME_ENUM resume) throws ARDataTransferException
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
        this.resume = resume == ARDATATRANSFER_UPLOADER_RESUME_ENUM.ARDATATRANSFER_UPLOADER_RESUME_TRUE;
        this.canceled = false;
    }

    /** @return the runnable doing the upload, null before createUploader */
    public Runnable getUploaderRunnable()
    {
        return (utilsManager != null) ? uploaderRunnable : null;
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
