/*
 * Appends timestamped messages to a text file in a "logs" folder under the app's external files
 * directory. Logging works only when that folder already exists. checkDebugMode must run first to
 * choose logFile; until it does, addLogInfo writes nothing.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DisconnectionsLogger {

    private static final String LOGS_DATE_FORMAT = "yyyy/MM/dd,HH:mm:ss";
    private static final String FILE_DATE_FORMAT = "yyyy-MM-dd:HH'h'mm";
    private static final String LOG_FILENAME_FORMAT = "deco_%s.txt";
    private static final String LOGS_DIRECTORY_NAME = "logs";
    private static File logFile;
    /**
     * Set by checkDebugMode to tell whether the logs folder was found; addLogInfo checks logFile
     * rather than this flag.
     */
    public static boolean isLoggingDisconnectionInfos;

    /**
     * Each call opens the file in append mode, writes one entry with a date and time header, and
     * closes the file. IOExceptions are printed and then ignored.
     */
    public static void addLogInfo(String message) {
        if (logFile != null) {
            Date currentDate = Calendar.getInstance().getTime();
            StringBuilder logMessage = new StringBuilder();
            final DateFormat dateFormatter = new SimpleDateFormat(LOGS_DATE_FORMAT);
            logMessage.append("\n").append(dateFormatter.format(currentDate)).append(" : \n")
                    .append(message).append("\n");

            FileWriter fw = null;
            try {
                fw = new FileWriter(logFile, true);
                fw.write(logMessage.toString());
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

    /**
     * Each call picks a new file name to minute resolution, so calls within the same minute share
     * a file and append to it. The logs folder is never created here.
     */
    public static void checkDebugMode(Context context) {
        Date currentTime = Calendar.getInstance().getTime();
        File logsDir = new File(context.getExternalFilesDir(null), LOGS_DIRECTORY_NAME);
        if (logsDir.exists() && logsDir.isDirectory()) {
            //Init file logs
            String fileName;
            final DateFormat formatter = new SimpleDateFormat(FILE_DATE_FORMAT);
            String currentTimeString = formatter.format(currentTime);
            fileName = String.format(LOG_FILENAME_FORMAT, currentTimeString);
            logFile = new File(context.getExternalFilesDir(null), LOGS_DIRECTORY_NAME + File.separator + fileName);
            isLoggingDisconnectionInfos = true;
        } else {
            isLoggingDisconnectionInfos = false;
        }
    }
}
