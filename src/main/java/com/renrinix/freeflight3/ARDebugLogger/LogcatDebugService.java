/*
 * Captures the device log into a private file and uploads it over FTP on request. A capture runs
 * the logcat command with -f on a worker thread that blocks until the process ends.
 * interruptLogcat destroys that process and joins the thread, and restartLogcat pairs it with
 * runLogcat so each capture starts over on a new file. ftpPut sends the current log and an
 * optional comment file through ftpSend, which waits for each upload, then restarts the capture.
 * deleteFiles removes both local files without needing an instance.
 */
package com.renrinix.freeflight3.ARDebugLogger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_UPLOADER_RESUME_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferManager;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferUploader;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferUploaderCompletionListener;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferUploaderProgressListener;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogcatDebugService extends Service
{
    private static final String TAG = LogcatDebugService.class.getSimpleName();
    private static final String FTP_DEBUG_HOST      = "ftp.crashlogs.example";
    private static final int    FTP_DEBUG_PORT      = 21;
    private static final String FTP_DEBUG_ID        = "FTP_USER";
    private static final String FTP_DEBUG_PWD       = "FTP_PASSWORD";
    /**
     * The log file's path is appended after the trailing space, so logcat writes to that file
     * instead of standard output.
     */
    private static final String CMD                 = "logcat -f ";
    private static final String LOGFILE             = "ARFreeFlight_debug.log";
    private static final String COMMENTFILE         = "ARFreeFlight_debug_comment.log";
    private static final String LOGDIR               = "logs";
    private static final String REMOTE_FILENAME_EXTENSION = ".log";
    /**
     * Comment uploads share the base name with the log: for a base name crash, the log goes up as
     * crash.log and the comment as crash_comment.log.
     */
    private static final String REMOTE_COMMENT_FILENAME_EXTENSION = "_comment" + REMOTE_FILENAME_EXTENSION;

    private final IBinder mBinder   = new LogcatDebugServiceBinder();
    private File mFile              = null;
    private Process mProcess        = null;
    /**
     * Null until a capture has been started, and again after one is stopped and joined.
     * onStartCommand checks it so it starts only one capture.
     */
    private Thread mLogcatThread    = null;
    public class LogcatDebugServiceBinder extends Binder
    {
        public LogcatDebugService getService()
        {
            return LogcatDebugService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand");

        // Binding alone does not reach this method, so the capture begins on a start request or on
        // the first restart.
        if (mLogcatThread == null)
        {
            runLogcat();
        }
        return super.onStartCommand(intent,flags,startId);
    }

    public void ftpPut (String remoteFilenameWithoutExtension, String comment)
    {
        Log.d(TAG, "ftpPut " + remoteFilenameWithoutExtension);
        try
        {
            String localFilename = new File(getDir(LOGDIR, Context.MODE_PRIVATE), LOGFILE).getCanonicalPath();
            String remoteFilename = remoteFilenameWithoutExtension + REMOTE_FILENAME_EXTENSION;
            ftpSend(localFilename, remoteFilename);

            // A null or empty comment skips the comment file and its upload, and only the log is
            // sent.
            if ((comment != null) && (!comment.equals("")))
            {
                File privateDir = getDir(LOGDIR, Context.MODE_PRIVATE);
                Log.d(TAG, "privateDir = " + privateDir.getCanonicalPath());
                File f = new File(privateDir, COMMENTFILE);

                if (f.exists())
                {
                    f.delete();
                }
                createCommentFile(f, comment);

                String localCommentFilename = f.getCanonicalPath();
                String remoteCommentFilename = remoteFilenameWithoutExtension + REMOTE_COMMENT_FILENAME_EXTENSION;
                ftpSend(localCommentFilename, remoteCommentFilename);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Runs even when an IOException cut the uploads short, so every send ends by deleting the
        // log and starting a new capture.
        restartLogcat();
    }

    private void interruptLogcat ()
    {
        Log.d(TAG, "interrupt");
        // With no process there is nothing to wait on, so the thread is neither joined nor
        // cleared.
        if (mProcess != null)
        {
            // Destroying the process makes waitFor on the capture thread return, which lets the
            // join below finish.
            mProcess.destroy();
            mProcess = null;
            if (mLogcatThread != null)
            {
                try
                {
                    mLogcatThread.join();
                    // Cleared only after a successful join; an interrupted join leaves the old
                    // thread recorded.
                    mLogcatThread = null;
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void restartLogcat ()
    {
        // The previous capture is stopped before the new one deletes and recreates the log file.
        // Synchronized, as an upload's thread restarts it while Restart may be tapped.
        interruptLogcat();
        runLogcat();
    }

    private void runLogcat ()
    {
        Log.d(TAG, "runLogcat");
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "run");
                try
                {
                    File privateDir = getDir(LOGDIR, Context.MODE_PRIVATE);
                    Log.d(TAG, "privateDir = " + privateDir.getCanonicalPath());
                    // mFile and mProcess are assigned on this worker thread, while interruptLogcat
                    // reads mProcess from the caller's thread.
                    mFile = new File(privateDir + "/" + LOGFILE);
                    // Deleting the previous file means each capture starts with a new file.
                    if (mFile.exists())
                    {
                        mFile.delete();
                    }

                    mProcess = Runtime.getRuntime().exec(CMD + mFile.getCanonicalPath());
                    // Blocks this thread for the life of the logcat process, until interruptLogcat
                    // destroys it.
                    int ret = mProcess.waitFor();
                    Log.d(TAG, "runLogcat.run ret = " + ret);
                }
                catch (IOException e)
                {
                    Log.e(TAG, "runLogcat.run : IOException");
                    e.printStackTrace();
                }
                catch (InterruptedException e)
                {
                    Log.e(TAG, "runLogcat.run : InterruptedException");
                    e.printStackTrace();
                }
            }
        };
        // mLogcatThread is set before this method returns, so a later onStartCommand sees it and
        // does not launch a second capture.
        mLogcatThread = new Thread(r);

        mLogcatThread.start();
    }


    // Uploads the file and blocks until the upload thread has finished.
    private void ftpSend (String localFilename, String remoteFilename)
    {
        try
        {
            ARUtilsManager utilsManager = new ARUtilsManager();
            utilsManager.initWifiFtp(FTP_DEBUG_HOST, FTP_DEBUG_PORT, FTP_DEBUG_ID, FTP_DEBUG_PWD);

            ARDataTransferManager arDataTransferManager = new ARDataTransferManager();
            ARDataTransferUploader arDataTransferUploader = arDataTransferManager.getARDataTransferUploader();

            UploadStatus uploadStatus = new UploadStatus();

            // UploadStatus serves as both the completion and the progress listener, with this
            // service passed alongside each.
            arDataTransferUploader.createUploader(utilsManager, remoteFilename, localFilename, uploadStatus, this, uploadStatus, this, ARDATATRANSFER_UPLOADER_RESUME_ENUM.ARDATATRANSFER_UPLOADER_RESUME_FALSE);

            Runnable uploader = arDataTransferUploader.getUploaderRunnable();

            Thread uploaderThread = new Thread(uploader);
            uploaderThread.start();



            try
            {
                uploaderThread.join();
            }
            catch (InterruptedException e)
            {
                Log.d("DBG", "join " + e.toString());
            }

            // Released after the upload thread ends: uploader and manager first, the FTP
            // connection last. An exception thrown above goes straight to the catch blocks
            // instead.
            arDataTransferUploader.dispose();
            arDataTransferManager.dispose();
            utilsManager.closeWifiFtp();

            utilsManager.dispose();
        }
        catch (ARUtilsException e2)
        {
            Log.e(TAG, "ARUtilsException");
            e2.printStackTrace();
        }
        catch (ARDataTransferException e1)
        {
            Log.e(TAG, "ARDataTransferException");
            e1.printStackTrace();
        }
    }

    /**
     * Only logs progress and the final error code. Nothing reaches ftpSend, so ftpPut goes on to
     * its next step whatever the upload outcome.
     */
    private class UploadStatus implements ARDataTransferUploaderCompletionListener, ARDataTransferUploaderProgressListener
    {
        @Override
        public void didUploadComplete(Object arg0, ARDATATRANSFER_ERROR_ENUM error)
        {
            Log.d(TAG, "didUploadComplete " + error);
        }

        @Override
        public void didUploadProgress(Object arg0, float progressPercent)
        {
            Log.d(TAG, "didUploadProgress " + progressPercent);
        }
    }

    private void createCommentFile (File commentFile, String comment)
    {
        try
        {
            // FileWriter creates the file or truncates an existing one. A write failure is only
            // printed, and ftpPut still uploads whatever file results.
            BufferedWriter bw = new BufferedWriter (new FileWriter(commentFile));

            bw.write(comment);

            bw.flush();
            bw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static void deleteFile (Context context, String filename)
    {
        try
        {
            File privateDir = context.getDir(LOGDIR, Context.MODE_PRIVATE);
            Log.d(TAG, "privateDir = " + privateDir.getCanonicalPath());
            File file = new File(privateDir, filename);
            if (file.exists())
            {
                file.delete();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Static and Context-based, so the log and comment files can be removed without a bound
     * service. Missing files are skipped, and a running capture is not stopped.
     */
    public static void deleteFiles (Context context)
    {
        deleteFile(context, LOGFILE);
        deleteFile(context, COMMENTFILE);
    }
}
