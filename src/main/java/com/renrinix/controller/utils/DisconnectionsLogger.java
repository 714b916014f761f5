/*
 * Appends timestamped disconnection notes to a per-session text file, but only when a "logs"
 * directory already exists in the app's external files directory. checkDebugMode must run first:
 * it picks the file and sets isLoggingDisconnectionInfos. Until it has chosen a file, addLogInfo
 * writes nothing. The directory is never created here, so creating it is what turns logging on.
 */
package com.renrinix.controller.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DisconnectionsLogger {
    private static final String LOG_FILENAME_FORMAT = "deco_%s.txt";
    private static final String LOGS_DATE_FORMAT = "yyyy/MM/dd,HH:mm:ss";
    /**
     * Minute resolution, so two checkDebugMode calls within the same minute select the same file
     * name and append to one file.
     */
    private static final String FILE_DATE_FORMAT = "yyyy-MM-dd:HH'h'mm";
    private static final String LOGS_DIRECTORY_NAME = "logs";

    private static File logFile = null;
    /**
     * Public flag for callers; addLogInfo itself tests logFile instead.
     */
    public static boolean isLoggingDisconnectionInfos = false;

    public static void addLogInfo(String info) {
        if (logFile != null) {

            Date date = Calendar.getInstance().getTime();

            StringBuilder stringbuilder = new StringBuilder();
            SimpleDateFormat formatter = new SimpleDateFormat(LOGS_DATE_FORMAT);
            String today = formatter.format(date);
            // Each entry is a blank line, a timestamp line ending in " : ", then the info text on
            // its own line.
            stringbuilder.append("\n" + today + " : " + "\n");
            stringbuilder.append(info + "\n");

            String logs = stringbuilder.toString();

            FileWriter fw = null;
            try {
                // Opened in append mode and closed after every entry, so earlier entries are kept
                // and no file handle stays open between calls.
                fw = new FileWriter(logFile, true);
                fw.write(logs);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void checkDebugMode(Context context) {

        Date date = Calendar.getInstance().getTime();

        File logsDirectory = new File(context.getExternalFilesDir(null), LOGS_DIRECTORY_NAME);
        if (logsDirectory.exists() && logsDirectory.isDirectory()) {
            SimpleDateFormat formatter = new SimpleDateFormat(FILE_DATE_FORMAT);
            String today = formatter.format(date);
            String filename = String.format(LOG_FILENAME_FORMAT, today);

            logFile = new File(context.getExternalFilesDir(null), LOGS_DIRECTORY_NAME + File.separator + filename);
            isLoggingDisconnectionInfos = true;
        } else {
            // Only the flag is cleared; logFile keeps whatever an earlier call set.
            isLoggingDisconnectionInfos = false;
        }
    }
}
