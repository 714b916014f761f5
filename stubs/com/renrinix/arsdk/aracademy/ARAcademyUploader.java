// Stand-in for the run uploader of the academy service's client (the online service can't be had).
// It uploads the finished run files (<localPath>/academy/*.pud, not those named downloading_*) into
// the stand-in's store (ARAcademyStore, under localPath, the app's files folder), under the account
// of the login and password if they are right; each file uploaded is removed from the folder. The
// server address, the MD5 manager and the progress listener are not needed here.
package com.renrinix.arsdk.aracademy;

import android.util.Log;

import org.json.JSONObject;

import java.io.File;

import static com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM.*;

public class ARAcademyUploader
{
    private static final String TAG = "ARAcademyUploader";

    private ARAcademyStore store;
    private File folder;
    private String username;
    private String password;
    private ARAcademyUploaderFileCompletionListener fileCompletionListener;
    private Object fileCompletionArg;
    private ARAcademyUploaderCompletionListener completionListener;
    private Object completionArg;
    private volatile boolean canceled;

    public void createUploader(String server, int port, String username, String password, String localPath, String date,
                               Object md5Manager, Object progressListener, Object progressArg,
                               ARAcademyUploaderFileCompletionListener fileCompletionListener, Object fileCompletionArg,
                               ARAcademyUploaderCompletionListener completionListener, Object completionArg)
    {
        if (username == null || password == null || localPath == null)
        {
            throw new ARAcademyException(ARACADEMY_ERROR_BAD_PARAMETER);
        }
        this.store = new ARAcademyStore(new File(localPath));
        this.folder = new File(localPath, "academy");
        this.username = username;
        this.password = password;
        this.fileCompletionListener = fileCompletionListener;
        this.fileCompletionArg = fileCompletionArg;
        this.completionListener = completionListener;
        this.completionArg = completionArg;
        this.canceled = false;
    }

    /** Uploads the files on the calling thread until they are all done or cancelThread is called. */
    public Runnable getUploaderRunnable()
    {
        if (store == null)
        {
            throw new ARAcademyException(ARACADEMY_ERROR_MANAGER);
        }
        return this::upload;
    }

    /** How many run files are still waiting for upload. */
    public long getAvailableFiles()
    {
        if (folder == null)
        {
            throw new ARAcademyException(ARACADEMY_ERROR_MANAGER);
        }
        return files().length;
    }

    public void cancelThread()
    {
        canceled = true;
    }

    public void dispose()
    {
        canceled = true;
        store = null;
        fileCompletionListener = null;
        completionListener = null;
    }

    private File[] files()
    {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".pud") && !name.startsWith("downloading_"));
        return (files == null) ? new File[0] : files;
    }

    private void upload()
    {
        ARAcademyStore store = this.store;
        for (File file : files())
        {
            if (canceled || store == null)
            {
                break;
            }
            ARACADEMY_ERROR_ENUM error = ARACADEMY_OK;
            String runId = null;
            boolean serialValid = false;
            synchronized (ARAcademyStore.LOCK)
            {
                try
                {
                    if (!ARAcademyStore.passwordMatches(store.account(username), username, password))
                    {
                        error = ARACADEMY_ERROR_REQUEST_AUTHENTICATION;
                    }
                    else
                    {
                        JSONObject stored = store.importRun(username, file);
                        runId = String.valueOf(stored.getJSONObject("run").getInt("id"));
                        serialValid = !stored.optString("serial").isEmpty();
                        file.delete();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "can't upload " + file, e);
                    error = ARACADEMY_ERROR;
                }
            }
            ARAcademyUploaderFileCompletionListener listener = fileCompletionListener;
            if (listener != null)
            {
                listener.didUploadFileComplete(fileCompletionArg, file.getName(), runId, serialValid, error);
            }
            if (error == ARACADEMY_ERROR_REQUEST_AUTHENTICATION)
            {
                break;
            }
        }
        ARAcademyUploaderCompletionListener listener = completionListener;
        if (listener != null)
        {
            listener.didUploadComplete(completionArg, canceled);
        }
    }
}
