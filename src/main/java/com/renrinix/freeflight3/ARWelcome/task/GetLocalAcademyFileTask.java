/*
 * Counts finished academy data files in the "academy" subfolder of a directory. It runs either as
 * a background task that hands the count to a weakly held listener, or through the static
 * getLocalFileCount that the upload and download tasks call directly. Cancellation reports -1.
 */
package com.renrinix.freeflight3.ARWelcome.task;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.lang.ref.WeakReference;

public class GetLocalAcademyFileTask extends AsyncTask<Void, Void, Integer>
{

  public static final String ACADEMY_FOLDER_NAME = "academy";

  public static final String ACADEMY_DATA_FILE_EXTENSION = "pud";

  public static final String ACADEMY_DATA_FILE_DOWNLOADING_PREFIX = "downloading_";

  public interface Listener {

    @UiThread
    void onLocalFileCountLoaded(@NonNull GetLocalAcademyFileTask task, int localFileCount);
  }

  private final String localPath;

  private final WeakReference<Listener> listenerRef;


  public GetLocalAcademyFileTask(@NonNull String path, @Nullable Listener listener)
  {
    this.localPath = path;
    listenerRef = new WeakReference<>(listener);
  }

  @Override
  protected Integer doInBackground(Void... params)
  {
    return getLocalFileCount(localPath);
  }

  @Override
  protected void onCancelled(Integer integer)
  {
    Listener listener = listenerRef.get();
    if (listener != null)
    {
      // -1 separates cancellation from an empty or missing folder, which yields 0.
      listener.onLocalFileCountLoaded(this, -1);
    }
  }

  @Override
  protected void onPostExecute(Integer integer)
  {
    Listener listener = listenerRef.get();
    if (listener != null)
    {
      listener.onLocalFileCountLoaded(this, integer);
    }
  }

  @WorkerThread
  public static int getLocalFileCount(@NonNull Context context)
  {
    return getLocalFileCount(context.getFilesDir() + File.separator);
  }

  @WorkerThread
  public static int getLocalFileCount(@NonNull String localPath)
  {
    int localFileCount = 0;

    // The Context overload already ends the path with a separator, so the joined path holds a
    // doubled separator, which java.io.File collapses.
    File academyCacheFolder = new File(localPath + File.separator + ACADEMY_FOLDER_NAME);

    // A missing folder, a plain file, or a null listing all give 0.
    if (academyCacheFolder.isDirectory())
    {
      File[] files = academyCacheFolder.listFiles();
      if (files != null)
      {
        for (File file : files)
        {
          // Counts names ending in "pud" and skips those still being downloaded; for example
          // "run.pud" counts but "downloading_run.pud" does not.
          if (file.getName().endsWith(ACADEMY_DATA_FILE_EXTENSION) && (!file.getName().startsWith(ACADEMY_DATA_FILE_DOWNLOADING_PREFIX)))
          {
            localFileCount += 1;
          }
        }
      }
    }
    return localFileCount;
  }


}
