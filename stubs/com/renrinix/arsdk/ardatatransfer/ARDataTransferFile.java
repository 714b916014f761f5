/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): what its downloader and uploader
 * share, one file carried through an FTP client (ARUtilsManager) when the runnable runs, telling
 * progress and completion.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

abstract class ARDataTransferFile
{
    ARUtilsManager utilsManager;
    String remotePath;
    String localPath;
    Object progressArg;
    Object completionArg;
    boolean resume;
    private volatile boolean canceled;

    private final Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
            try
            {
                transfer(new ARUtilsManager.Transfer()
                {
                    @Override
                    public boolean isCanceled()
                    {
                        return canceled;
                    }

                    @Override
                    public void onProgress(float percent)
                    {
                        progress(percent);
                    }
                });
            }
            catch (ARUtilsException e)
            {
                result = ARDataTransferException.errorOf(e);
            }
            complete(result);
        }
    };

    abstract void transfer(ARUtilsManager.Transfer transfer) throws ARUtilsException;

    abstract void progress(float percent);

    abstract void complete(ARDATATRANSFER_ERROR_ENUM result);

    void create(ARUtilsManager utilsManager, String remotePath, String localPath, Object progressArg, Object completionArg, boolean resume)
            throws ARDataTransferException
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
        this.progressArg = progressArg;
        this.completionArg = completionArg;
        this.resume = resume;
        this.canceled = false;
    }

    /** @return the runnable doing the transfer, null before it is created */
    Runnable getRunnable()
    {
        return (utilsManager != null) ? runnable : null;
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
