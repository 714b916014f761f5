/*
 * Records video frames on a background HandlerThread into two files: all frame bytes concatenated
 * in one .mjpeg file, and one millisecond timestamp line per frame in a .log file. The static
 * createFiles sets the shared file paths and the filesCreated flag; it must run before
 * startSavingFrames, because the looper thread opens the streams once, when it starts, and only if
 * files exist by then. saveFrame stamps each frame on the caller's thread and queues it;
 * stopSavingFrames queues a flush-and-close behind the pending frames and ends the thread.
 * isLogActivated reads the frames_log directory as the on/off switch.
 */
package com.renrinix.controller.video.framesaving;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.renrinix.controller.stream.ARFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FrameSaver
{
    public static final String FRAME_LOG_DIRECTORY_NAME = "frames_log";
    public static final String TAG = FrameSaver.class.getName();

    private static final String FRAMES_FILE = "frames_";
    private static final String TIMESTAMPS_FILE = "timestamps_";

    /**
     * Static, so shared by every FrameSaver: set by createFiles, cleared when the streams cannot
     * be opened, and checked before each write and before closing.
     */
    private static boolean filesCreated = false;

    private static File frameFile;
    private static File timestampFile;

    private FrameSaverThread frameSaverThread;

    public FrameSaver()
    {
        // A Thread can be started only once, so each FrameSaver records at most one session.
        frameSaverThread = new FrameSaverThread("frameSaverThread");
    }

    public boolean areFilesCreated()
    {
        return filesCreated;
    }

    public void saveFrame(@NonNull ARFrame arFrame)
    {
        FrameSaverHandler frameSaverHandler = frameSaverThread.getFrameSaverHandler();
        // Null before the looper thread has built its handler and after quit, so frames sent then
        // are dropped.
        if (frameSaverHandler != null)
        {
            Message saveMessage = frameSaverHandler.obtainMessage();
            // Stamped when queued, not when written; e.g. 12345 ms becomes "12345" plus the
            // platform line separator.
            saveMessage.obj = new FrameMessage(arFrame.getByteData(), Long.toString(System.currentTimeMillis()) + System.getProperty("line.separator"));
            frameSaverHandler.sendMessage(saveMessage);
        }
    }

    /**
     * Starts the frame saver handler and therefore starts saving frames.
     */
    public void startSavingFrames()
    {
        frameSaverThread.start();
    }

    /**
     * Stops saving frames.
     */
    public void stopSavingFrames()
    {
        frameSaverThread.quit();
    }

    public static boolean isLogActivated(@NonNull Context context)
    {
        File logDir = new File(context.getExternalFilesDir(null),
                               FRAME_LOG_DIRECTORY_NAME);
        boolean isLogActivated = false;

        // Only a directory named frames_log counts; a plain file of that name leaves logging off.
        if (logDir.exists() && logDir.isDirectory())
        {
            isLogActivated = true;
        }

        return isLogActivated;
    }

    /**
     * Creates the two log files on external storage associated with the current application.
     *
     * @param context context used to locate the external files directory
     */
    public static void createFiles(@NonNull Context context)
    {
        // Create files for saving frames.
        try
        {
            Date currentTimeStamp = Calendar.getInstance()
                                            .getTime();
            // Time of day names the session, e.g. 14:05:09 gives frames_log/14h05m09s holding
            // frames_14h05m09s.mjpeg and timestamps_14h05m09s.log. Two calls within one second
            // reuse these paths, and the truncation below clears the earlier content.
            DateFormat dateFormat = new SimpleDateFormat("HH'h'mm'm's's'", Locale.US);

            String formattedTime = dateFormat.format(currentTimeStamp);

            File logDir = new File(context.getExternalFilesDir(null),
                                   FRAME_LOG_DIRECTORY_NAME + "/" + formattedTime);

            // Create the log directory if it does not already exist.
            if (!(logDir.exists() && logDir.isDirectory()))
            {
                // If the directory cannot be made, createNewFile below throws; the IOException is
                // printed and filesCreated keeps its earlier value.
                logDir.mkdirs();
            }

            String frameFileString = FRAMES_FILE + formattedTime + ".mjpeg";
            String timestampFileString = TIMESTAMPS_FILE + formattedTime + ".log";

            frameFile = new File(context.getExternalFilesDir(null),
                                 FRAME_LOG_DIRECTORY_NAME + "/" + formattedTime + "/" + frameFileString);
            timestampFile = new File(context.getExternalFilesDir(null),
                                     FRAME_LOG_DIRECTORY_NAME + "/" + formattedTime + "/" + timestampFileString);

            if (!frameFile.exists())
            {
                frameFile.createNewFile();
            }
            if (!timestampFile.exists())
            {
                timestampFile.createNewFile();
            }

            // Set before truncating, so an IOException during truncation still leaves it true.
            filesCreated = true;

            // Erase the files if not empty.
            RandomAccessFile frameRandomAccessFile = new RandomAccessFile(frameFile, "rw");
            frameRandomAccessFile.setLength(0);
            frameRandomAccessFile.close();
            RandomAccessFile timeStampRandomAccessFile = new RandomAccessFile(timestampFile, "rw");
            timeStampRandomAccessFile.setLength(0);
            timeStampRandomAccessFile.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private class FrameSaverHandler extends Handler
    {
        private final String TAG = FrameSaverHandler.class.getName();

        private FileOutputStream frameFileOutput;
        private FileOutputStream timestampFileOutput;

        public FrameSaverHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Called once per session on the looper thread; append mode starts at offset zero since
         * createFiles truncated both files.
         */
        public void createOutputStream()
        {
            // Without created files nothing is opened, and handleMessage discards the frames.
            if (filesCreated)
            {
                try
                {
                    frameFileOutput = new FileOutputStream(frameFile, true);
                    timestampFileOutput = new FileOutputStream(timestampFile, true);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // The streams could not be opened, so frames are discarded as without files.
                    filesCreated = false;
                }
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Frame bytes are written before their timestamp line, so line n of the log matches
            // the n-th frame in the mjpeg file.
            FrameMessage frameMessage = (FrameMessage)msg.obj;

            if (filesCreated)
            {
                try
                {
                    frameFileOutput.write(frameMessage.mjpeg);
                    timestampFileOutput.write(frameMessage.timestamp.getBytes());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        public void flushAndClose()
        {
            try
            {
                frameFileOutput.flush();
                timestampFileOutput.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    frameFileOutput.close();
                    timestampFileOutput.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private class FrameSaverThread extends HandlerThread
    {
        private FrameSaverHandler frameSaverHandler;

        public FrameSaverThread(String name)
        {
            super(name);
        }

        @Override
        public void onLooperPrepared()
        {
            // Runs on the new thread before its loop starts, so the handler and streams are
            // created there and every file write happens on that thread.
            Looper frameLooper = getLooper();
            frameSaverHandler = new FrameSaverHandler(frameLooper);
            frameSaverHandler.createOutputStream();
        }

        @Override
        public boolean quit()
        {
            // The handler is null before onLooperPrepared has run and after a first quit.
            final FrameSaverHandler handler = frameSaverHandler;

            // Cleared first so later saveFrame calls see null and stop queueing.
            frameSaverHandler = null;

            // Streams are closed only when files were created, on the looper thread after the
            // frames already queued are written; quitSafely lets those messages run first.
            if (handler != null)
            {
                // Posted after any frames already queued, and quitSafely still handles messages
                // that are due, so those frames are written before the streams close.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (areFilesCreated())
                        {
                            handler.flushAndClose();
                        }
                    }
                });
            }
            return super.quitSafely();
        }

        public FrameSaverHandler getFrameSaverHandler()
        {
            return frameSaverHandler;
        }
    }
}
