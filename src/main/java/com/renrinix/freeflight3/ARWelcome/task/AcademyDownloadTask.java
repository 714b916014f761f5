/*
 * Downloads academy data files from a drone over FTP into a local directory on a background
 * thread, reporting local and downloadable file counts as it goes. onPreExecute builds two FTP
 * utility managers and initializes them through the FtpNetworkHandler. It then creates a data
 * transfer manager and a downloader bound to the remote and local paths, and any failed step
 * leaves downloader null. doInBackground runs the downloader's queue synchronously, and the
 * file-completion listener republishes progress after each file. Both onPostExecute and
 * onCancelled release every native resource through clean() before telling the weakly held
 * listener whether the run succeeded.
 */
package com.renrinix.freeflight3.ARWelcome.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferDataDownloader;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferDataDownloaderFileCompletionListener;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferManager;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arutils.ARUTILS_ERROR_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight3.task.FtpNetworkHandler;

import java.lang.ref.WeakReference;

public class AcademyDownloadTask extends AsyncTask<Void, AcademyDownloadTask.DownloadProgress, Void>
{

  private static final String TAG = "AcademyDownloadTask";

  /**
   * Snapshot sent to the listener: localFileCount is the number of finished .pud files in the
   * local academy folder, downloadableFileCount is what the downloader reports as still available
   * on the device.
   */
  public static class DownloadProgress {

    public int localFileCount;

    public int downloadableFileCount;
  }

  public interface Listener {

    void onChange(@NonNull DownloadProgress progress);

    void onComplete(@NonNull AcademyDownloadTask task, boolean success);
  }

  /**
   * Held weakly so the running task does not keep the listener alive; once it is collected,
   * progress and completion callbacks are silently dropped.
   */
  private final WeakReference<Listener> listenerRef;

  private final String localPath;

  private final String remotePath;

  private final FtpNetworkHandler ftpNetworkHandler;

  @NonNull
  private final ARDiscoveryDeviceService deviceService;

  /**
   * Both FTP managers are passed together to ftpNetworkHandler.init and to createDataDownloader,
   * and clean() closes each one separately.
   */
  private ARUtilsManager ftpListManager;

  private ARUtilsManager ftpQueueManager;

  private ARDataTransferManager dataTransferManager;

  private ARDataTransferDataDownloader downloader;


  public AcademyDownloadTask(@NonNull FtpNetworkHandler networkHandler, @NonNull ARDiscoveryDeviceService service, @NonNull String remoteDirectory, @NonNull String localDirectory, @Nullable Listener listener)
  {
    this.ftpNetworkHandler = networkHandler;
    this.deviceService = service;
    this.remotePath = remoteDirectory;
    this.localPath = localDirectory;
    listenerRef = new WeakReference<>(listener);
  }

  @Override
  protected void onPreExecute()
  {
    ftpListManager = createUtilsManager();
    ftpQueueManager = createUtilsManager();
    ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;


    // If either manager failed to construct, nothing further is set up, downloader stays null and
    // the task later reports success false without logging a result.
    if (ftpListManager != null && ftpQueueManager != null)
    {
      ARUTILS_ERROR_ENUM ftpInitResult = ftpNetworkHandler.init(ftpListManager, ftpQueueManager);
      if (ftpInitResult != ARUTILS_ERROR_ENUM.ARUTILS_OK)
      {
        result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FTP;
      }

      // The data transfer manager is only created after FTP init succeeded; if its constructor
      // fails the result becomes NOT_INITIALIZED and downloader stays null.
      if (result == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK)
      {
        dataTransferManager = createDataTransferManager();
        if (dataTransferManager != null)
        {
          downloader = dataTransferManager.getARDataTransferDataDownloader();
        } else
        {
          result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_NOT_INITIALIZED;
        }
      }

      if (result == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK)
      {
        // A failed setupDownloader clears downloader, since only a null downloader makes
        // doInBackground skip the transfer.
        result = setupDownloader(downloader, ftpListManager, ftpQueueManager, remotePath, localPath, fileCompletionListener);
        if (result != ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK)
        {
          downloader = null;
        }
      }

      Log.d(TAG, "onPreExecuteResult = " + result);
    }
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    Log.d(TAG, "doInBackground " + downloader);
    // A null downloader means setup failed, so the task returns at once and onPostExecute reports
    // failure.
    if (downloader != null)
    {
      // Publishes the counts once before the transfer starts so the listener has figures before
      // the first file completes.
      updateProgress();

      Runnable downloaderQueueRunnable = downloader.getDownloaderRunnable();
      // run() blocks this worker thread until the download queue drains or cancelTask calls
      // cancelThread.
      downloaderQueueRunnable.run();
    }

    return null;
  }

  @Override
  protected void onProgressUpdate(DownloadProgress... values)
  {
    Listener listener = listenerRef.get();
    if (listener != null)
    {
      // publishProgress is only ever called with one value here, so index 0 is the whole update.
      listener.onChange(values[0]);
    }
  }

  @Override
  protected void onCancelled(Void aVoid)
  {
    clean();

    Listener listener = listenerRef.get();
    if (listener != null)
    {
      listener.onComplete(this, false);
    }
  }

  @Override
  protected void onPostExecute(Void aVoid)
  {
    // Success must be read before clean(), because clean() nulls downloader and would make every
    // run report false.
    boolean success = downloader != null;
    clean();

    Listener listener = listenerRef.get();
    if (listener != null)
    {
      listener.onComplete(this, success);
    }
  }

  public void cancelTask()
  {
    // Only a running task is stopped: the downloader thread is cancelled so run() returns, and
    // cancel(false) then routes completion to onCancelled instead of onPostExecute.
    if (getStatus() == Status.RUNNING)
    {
      Log.d(TAG, "Cancel task");
      if (downloader != null)
      {
        downloader.cancelAvailableFiles();
        downloader.cancelThread();
      }
      cancel(false);
    }
  }

  public boolean isUpdated(@Nullable ARDiscoveryDeviceService service)
  {
    // True only for the same device service while a downloader exists; after setup failure or
    // after clean() in either completion path it returns false.
    return deviceService.equals(service) && downloader != null;
  }

  /**
   * Disposes the downloader before the FTP managers it uses; each manager is closed through the
   * network handler only if it initialized correctly, then disposed, and every field is nulled so
   * a second call does nothing.
   */
  void clean()
  {
    Log.d(TAG, "Cleaning");
    if (downloader != null)
    {
      downloader.dispose();
      downloader = null;
    }

    if (ftpListManager != null)
    {
      if (ftpListManager.isCorrectlyInitialized())
      {
        ftpNetworkHandler.close(ftpListManager);
      }

      ftpListManager.dispose();
      ftpListManager = null;
    }

    if (ftpQueueManager != null)
    {
      if (ftpQueueManager.isCorrectlyInitialized())
      {
        ftpNetworkHandler.close(ftpQueueManager);
      }

      ftpQueueManager.dispose();
      ftpQueueManager = null;
    }

    if (dataTransferManager != null)
    {
      dataTransferManager.dispose();
      dataTransferManager = null;
    }
  }

  /**
   * Returns null instead of throwing; onPreExecute treats a null manager as a setup failure.
   */
  private ARUtilsManager createUtilsManager()
  {
    ARUtilsManager manager;
    try
    {
      manager = new ARUtilsManager();
    } catch (ARUtilsException e)
    {
      e.printStackTrace();
      manager = null;
    }
    return manager;
  }

  private ARDataTransferManager createDataTransferManager()
  {
    ARDataTransferManager manager;
    try
    {
      manager = new ARDataTransferManager();
    } catch (ARDataTransferException e)
    {
      e.printStackTrace();
      manager = null;
    }
    return manager;
  }


  /**
   * Turns the SDK exception into its error enum so onPreExecute can compare against OK;
   * massStoragePath is the remote directory on the device and externalDirectory the local
   * destination.
   */
  ARDATATRANSFER_ERROR_ENUM setupDownloader(@NonNull ARDataTransferDataDownloader downloader, @NonNull ARUtilsManager ftpListManager, @NonNull ARUtilsManager ftpQueueManager, String massStoragePath, String externalDirectory, @NonNull ARDataTransferDataDownloaderFileCompletionListener listener)
  {
    ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
    try
    {
      downloader.createDataDownloader(ftpListManager, ftpQueueManager, massStoragePath, externalDirectory, listener, null);
    } catch (ARDataTransferException e)
    {
      Log.e(TAG, "ARDataTransferException " + e.getError());
      e.printStackTrace();
      result = e.getError();
    }
    return result;
  }

  @WorkerThread
  public int getLocalFileCount()
  {
    return GetLocalAcademyFileTask.getLocalFileCount(localPath);
  }

  /**
   * Ignores the error argument, so every finished file, failed or not, triggers a recount.
   */
  private final ARDataTransferDataDownloaderFileCompletionListener fileCompletionListener = new ARDataTransferDataDownloaderFileCompletionListener()
  {
    @Override
    public void didDataDownloaderFileComplete(Object o, String s, ARDATATRANSFER_ERROR_ENUM error)
    {
      updateProgress();
    }
  };

  @WorkerThread
  private void updateProgress()
  {
    try
    {
      DownloadProgress progress = new DownloadProgress();
      progress.downloadableFileCount = (int) downloader.getAvailableFiles();
      // Rescans the local folder on each call, which is why this must run off the UI thread.
      progress.localFileCount = getLocalFileCount();
      publishProgress(progress);
    } catch (ARDataTransferException e)
    {
      e.printStackTrace();
    }
  }


}
