/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): moves a device's flight data
 * files (academy runs, *.pud) to the phone through two FTP clients (ARUtilsManager).
 *
 * The files are those in <remote directory>/academy/ on the device (remote directory being the
 * mass storage, e.g. "internal_000"); each is written as academy/downloading_<name> in the local
 * directory, renamed to academy/<name>, then deleted on the device.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ARDataTransferDataDownloader
{
    public static final String DATA_FOLDER = "academy";
    public static final String DATA_EXTENSION = ".pud";

    private ARUtilsManager listManager;
    private ARUtilsManager queueManager;
    private String remoteFolder;
    private File localFolder;
    private ARDataTransferDataDownloaderFileCompletionListener listener;
    private Object listenerArg;
    private volatile boolean countCanceled;
    private volatile boolean canceled;

    private final Runnable downloaderRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            List<String> files;
            try
            {
                files = dataFiles(queueManager);
            }
            catch (ARUtilsException e)
            {
                return;
            }
            for (String remotePath : files)
            {
                if (canceled)
                {
                    break;
                }
                String name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
                File partial = new File(localFolder, "downloading_" + name);
                ARDATATRANSFER_ERROR_ENUM error = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
                try
                {
                    queueManager.get(remotePath, partial.getPath(), false, new ARUtilsManager.Transfer()
                    {
                        @Override
                        public boolean isCanceled()
                        {
                            return canceled;
                        }

                        @Override
                        public void onProgress(float percent)
                        {
                        }
                    });
                    if (partial.renameTo(new File(localFolder, name)))
                    {
                        queueManager.delete(remotePath);
                    }
                    else
                    {
                        error = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FILE;
                    }
                }
                catch (ARUtilsException e)
                {
                    partial.delete();
                    error = ARDataTransferException.errorOf(e);
                }
                if (listener != null)
                {
                    listener.didDataDownloaderFileComplete(listenerArg, name, error);
                }
            }
        }
    };

    ARDataTransferDataDownloader()
    {
    }

    public void createDataDownloader(ARUtilsManager ftpListManager, ARUtilsManager ftpQueueManager, String remoteDirectory, String localDirectory,
                                     ARDataTransferDataDownloaderFileCompletionListener fileCompletionListener, Object fileCompletionArg) throws ARDataTransferException
    {
        if (listManager != null)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_ALREADY_INITIALIZED);
        }
        if (ftpListManager == null || ftpQueueManager == null || localDirectory == null)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER);
        }
        File local = new File(localDirectory, DATA_FOLDER);
        if (!local.isDirectory() && !local.mkdirs())
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FILE);
        }
        this.listManager = ftpListManager;
        this.queueManager = ftpQueueManager;
        this.remoteFolder = ((remoteDirectory != null) ? remoteDirectory + "/" : "") + DATA_FOLDER;
        this.localFolder = local;
        this.listener = fileCompletionListener;
        this.listenerArg = fileCompletionArg;
    }

    private List<String> dataFiles(ARUtilsManager manager) throws ARUtilsException
    {
        List<String> files = new ArrayList<>();
        if (manager.remoteFile(remoteFolder).isDirectory())
        {
            for (String path : manager.listFiles(remoteFolder))
            {
                if (path.endsWith(DATA_EXTENSION))
                {
                    files.add(path);
                }
            }
        }
        return files;
    }

    /** @return the count of data files still on the device */
    public long getAvailableFiles() throws ARDataTransferException
    {
        if (listManager == null)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_NOT_INITIALIZED);
        }
        if (countCanceled)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_CANCELED);
        }
        try
        {
            return dataFiles(listManager).size();
        }
        catch (ARUtilsException e)
        {
            throw new ARDataTransferException(ARDataTransferException.errorOf(e));
        }
    }

    public void cancelAvailableFiles()
    {
        countCanceled = true;
    }

    /** @return the runnable moving every data file, null before createDataDownloader */
    public Runnable getDownloaderRunnable()
    {
        return (listManager != null) ? downloaderRunnable : null;
    }

    public void cancelThread()
    {
        canceled = true;
    }

    public void dispose()
    {
        canceled = true;
        countCanceled = true;
        listManager = null;
    }
}
