/*
 * Uploads locally stored academy run files to the academy server under the saved login, reporting
 * the local file count and the user's academy file count. doInBackground publishes the cached
 * remote count first, and fetches it from the server through AcademyUserInfoRetriever when the
 * cached value is negative. With saved credentials and a non-negative count, it configures an
 * ARAcademyUploader and runs its queue synchronously. Each successfully uploaded file raises the
 * stored piloting count, republishes progress and may hide the run. The volatile cancelled flag
 * set by cancelTask is checked between steps, and clean() disposes the uploader and MD5 manager on
 * either completion path.
 */
package com.renrinix.freeflight3.ARWelcome.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRunGradeVisible;
import com.renrinix.arsdk.aracademy.ARAcademyUploader;
import com.renrinix.arsdk.aracademy.ARAcademyUploaderCompletionListener;
import com.renrinix.arsdk.aracademy.ARAcademyUploaderFileCompletionListener;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arsal.ARSALException;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.freeflight3.ARWelcome.academy.AcademyUserInfoRetriever;
import com.renrinix.freeflight3.academy.AcademyDataCollectionUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AcademyUploadTask extends AsyncTask<Void, AcademyUploadTask.UploadProgress, Void>
{

  private static final String TAG = "AcademyUploadTask";

  /**
   * localFileCount is the number of files still to upload and academyFileCount the user's count on
   * the server; the first update may carry a negative academyFileCount when no cached count
   * exists.
   */
  public static class UploadProgress {

    public int localFileCount;

    public int academyFileCount;
  }

  public interface Listener {

    void onChange(@NonNull UploadProgress progress);

    void onComplete(@NonNull AcademyUploadTask task, boolean success);
  }

  private static final String ACADEMY_SERVER_IP = "academy.server.example";

  private static final int ACADEMY_SERVER_PORT = 80;

  private static final int PRODUCT_ID_LENGTH = 4;

  /**
   * The product ID as four zero-padded lowercase hex digits, for example an ID of 0x2a gives
   * "002a"; uploaded product file names starting with it are treated as unsupported.
   */
  private static final String EVINRUDE_ID = String.format("%04x", ARDiscoveryService.getProductID(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE));

  private final WeakReference<Listener> listenerRef;

  private final String localPath;

  private final AcademyUserInfoRetriever infoRetriever;

  private final ARAcademyManager academyManager;

  /**
   * Volatile because cancelTask sets it on the UI thread while doInBackground and the file
   * callback read it.
   */
  private volatile boolean cancelled = false;

  private ARAcademyUploader uploader;

  private ARSALMd5Manager md5Manager;

  @UiThread
  public AcademyUploadTask(@NonNull ARAcademyManager manager, @NonNull String localDirectory, @Nullable Listener listener)
  {
    this.localPath = localDirectory;
    listenerRef = new WeakReference<>(listener);
    infoRetriever = new AcademyUserInfoRetriever(manager);
    academyManager = manager;
  }

  @Override
  protected void onPreExecute()
  {
    // Created before doInBackground, so cancelTask finds a non-null uploader as soon as the task
    // runs; md5Manager is null if its init fails.
    uploader = new ARAcademyUploader();
    md5Manager = createMd5Manager();
  }

  @Override
  protected Void doInBackground(Void... params)
  {

    int currentAcademyFileCount = AcademyDataCollectionUtils.getPilotingCount();
    int localFileCount = GetLocalAcademyFileTask.getLocalFileCount(localPath);
    Log.d(TAG, "Academy local data file available (local function) : " + localFileCount);
    UploadProgress progress = new UploadProgress();
    progress.localFileCount = localFileCount;
    progress.academyFileCount = currentAcademyFileCount;
    publishProgress(progress);

    // The server lookup happens only when the cached count is negative, and its result may still
    // be negative, which blocks the upload below.
    if (!cancelled && (currentAcademyFileCount < 0))
    {
      currentAcademyFileCount = infoRetriever.getAcademyFileCount();
    }

    if (!cancelled)
    {
      UploadProgress progress1 = new UploadProgress();
      progress1.localFileCount = localFileCount;
      progress1.academyFileCount = currentAcademyFileCount;
      publishProgress(progress1);
    }

    String[] datas = AcademyDataCollectionUtils.getSavedAcademyLoginPassword();
    String userName = null;
    String password = null;

    // Credentials are only taken when the count is known; a negative count leaves userName null,
    // so no upload runs and the task still completes through onPostExecute.
    if ((datas != null) && (currentAcademyFileCount >= 0))
    {
      userName = datas[0];
      password = datas[1];
      Log.d(TAG, "Get login : " + userName);
    }

    if (!cancelled && (userName != null) && (password != null))
    {
      Log.d(TAG, "sending files to user[" + userName + "] profile (remote:" + currentAcademyFileCount + ")");

      // Upload timestamp: year-month-day, a literal T, then hours, minutes and seconds without
      // separators and a numeric zone offset such as +0100.
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ", Locale.US);
      String date = format.format(new Date());

      ARACADEMY_ERROR_ENUM result = setupUploader(uploader, userName, password, localPath, date, md5Manager,
              fileCompletionListener, completionListener);
      // A failed setup only skips the upload; the error is logged in setupUploader and not
      // reported to the listener.
      if (result == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
      {
        Runnable queueRunnable = uploader.getUploaderRunnable();
        // Blocks this worker thread until the upload queue drains or cancelTask calls
        // cancelThread.
        queueRunnable.run();

      }

    }

    return null;
  }

  @Override
  protected void onProgressUpdate(UploadProgress... values)
  {
    Listener listener = listenerRef.get();
    if (listener != null)
    {
      listener.onChange(values[0]);
    }
  }

  @Override
  protected void onCancelled(Void aVoid)
  {
    Log.d(TAG, "upload cancelled");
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
    Log.d(TAG, "upload completed");
    clean();

    Listener listener = listenerRef.get();
    if (listener != null)
    {
      // Always reports true here, even when no upload ran; only cancellation reports false.
      listener.onComplete(this, true);
    }
  }

  public void cancelTask()
  {
    // Set before the status check, so a task cancelled while still pending skips the server lookup
    // and the upload once doInBackground runs.
    cancelled = true;
    if (getStatus() == Status.RUNNING)
    {
      Log.d(TAG, "Cancel task");

      // Stops the pending server lookup and the uploader thread so doInBackground can return,
      // after which cancel(false) routes completion to onCancelled.
      infoRetriever.cancelTask();

      if (uploader != null)
      {
        uploader.cancelThread();
      }

      cancel(false);
    }
  }

  @WorkerThread
  private void updateProgress(int academyFileCount)
  {
    try
    {
      UploadProgress progress = new UploadProgress();
      // Unlike the first updates in doInBackground, which scan the folder, this count comes from
      // the uploader's remaining available files.
      progress.localFileCount = (int) uploader.getAvailableFiles();
      progress.academyFileCount = academyFileCount;
      publishProgress(progress);
    } catch (ARAcademyException e)
    {
      e.printStackTrace();
    }
  }

  private void clean()
  {
    if (uploader != null)
    {
      uploader.dispose();
      uploader = null;
    }

    if (md5Manager != null)
    {
      md5Manager.dispose();
      md5Manager = null;
    }
  }


  private void forceRunToPrivate(int runId)
  {
    // Hide the run and reset its grade
    ARAcademyRunGradeVisible runGradeVisible = new ARAcademyRunGradeVisible();
    runGradeVisible.setVisible(false);
    runGradeVisible.setGrade(0);

    try
    {
      // Posted with no callback; a thrown exception is only printed and the upload carries on.
      academyManager.asyncAuthPostRunsGradeVisible(runId, runGradeVisible, null);
    } catch (ARAcademyException e)
    {
      e.printStackTrace();
    }
  }

  private final ARAcademyUploaderFileCompletionListener fileCompletionListener = new ARAcademyUploaderFileCompletionListener()
  {
    @SuppressWarnings("unused")
    @Override
    public void didUploadFileComplete(Object o, String productFile, String runId, boolean isSerialValid, ARACADEMY_ERROR_ENUM error)
    {
      if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
      {
        // The stored count rises once per successful file; a negative return skips the progress
        // update.
        int newCount = AcademyDataCollectionUtils.increasePilotingCountByOne();
        if (!cancelled && (newCount >= 0))
        {
          updateProgress(newCount);
        }
        // Stays 0 when runId is null or not numeric, which keeps the run from being hidden below;
        // for example "abc" gives 0 and no request is sent.
        int runIdInteger = 0;
        boolean isUnsupportedVehicleSerial = false;

        if (runId != null)
        {
          try
          {
            runIdInteger = Integer.valueOf(runId);
          } catch (NumberFormatException e)
          {
            e.printStackTrace();
          }
        }

        if (productFile != null && productFile.length() >= EVINRUDE_ID.length())
        {
          isUnsupportedVehicleSerial = productFile.startsWith(EVINRUDE_ID);
        }

        // Example: runId "42" with a product file starting with EVINRUDE_ID, or with isSerialValid
        // false, hides run 42.
        if ((runIdInteger > 0) && (isUnsupportedVehicleSerial || !isSerialValid))
        {
          forceRunToPrivate(runIdInteger);
        }
      }
    }
  };

  /**
   * Does nothing; the end of the upload is observed when the queue runnable returns in
   * doInBackground.
   */
  private final ARAcademyUploaderCompletionListener completionListener = new ARAcademyUploaderCompletionListener()
  {
    @SuppressWarnings("unused")
    @Override
    public void didUploadComplete(Object arg, boolean isInPause)
    {
    }
  };

  @Nullable
  private ARSALMd5Manager createMd5Manager()
  {
    ARSALMd5Manager manager;
    try
    {
      manager = new ARSALMd5Manager();
      manager.init();
    } catch (ARSALException e)
    {
      e.printStackTrace();
      manager = null;
    }
    return manager;
  }

  private ARACADEMY_ERROR_ENUM setupUploader(@NonNull ARAcademyUploader uploader, @NonNull String userName, @NonNull String password, @NonNull String localPath, @NonNull String date, @NonNull ARSALMd5Manager md5Manager, @NonNull ARAcademyUploaderFileCompletionListener fileCompletionListener, @NonNull ARAcademyUploaderCompletionListener completionListener)
  {
    // Turns the SDK exception into its error enum; the server host and port come from the class
    // constants.
    ARACADEMY_ERROR_ENUM result = ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
    try
    {
      uploader.createUploader(ACADEMY_SERVER_IP, ACADEMY_SERVER_PORT, userName, password, localPath, date, md5Manager, null, null, fileCompletionListener, null, completionListener, null);
    } catch (ARAcademyException e)
    {
      Log.e(TAG, "ARAcademyException " + e.getError());
      e.printStackTrace();
      result = e.getError();
    }

    return result;
  }

}
