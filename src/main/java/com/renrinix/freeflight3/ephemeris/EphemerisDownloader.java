/*
 * Downloads an ephemeris file over HTTP into a folder and writes its MD5, as text, into a sibling
 * file. downloadEphemerisSync runs the steps in order: create the folder, open a connection to the
 * main server, and only if that fails open one to the backup server, then stream the body into the
 * file and hash it. The open connection is kept in a field between openConnection and
 * downloadEphemerisFile, which reads it and then disconnects it. Each step returns an
 * ARSYNC_ERROR_ENUM, and the first value that is not OK stops the chain and is returned.
 */
package com.renrinix.freeflight3.ephemeris;

import com.renrinix.arsdk.arsal.ARSALMd5;
import com.renrinix.arsdk.arsync.ARSYNC_ERROR_ENUM;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class to download an ephemeris file and the associated md5
 *
 */
public class EphemerisDownloader {
    /**
     * The destination folder
     */
    private final String ephemerisFolder;

    /**
     * The destination file path
     */
    private final String ephemerisFilePath;

    /**
     * The destination md5 file path
     */
    private final String ephemerisMD5FilePath;

    /**
     * The http connection
     */
    private HttpURLConnection connection;

    /**
     * Main server timeout in ms
     */
    private static final int MAIN_SERVER_REQUEST_TIMEOUT = 10000;

    /**
     * Secondary server timeout in ms
     */
    private static final int BACKUP_SERVER_REQUEST_TIMEOUT = 60000;

    /**
     * Main server URL to download the ephemeris file
     */
    private static final String MAIN_SERVER_URL = "http://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_TOKEN;gnss=gps,glo;period=1;resolution=1";

    /**
     * Secondary server URL used when we cannot get the data from the main server
     */
    private static final String BACKUP_SERVER_URL = "http://offline-live2.services.u-blox.com/GetOfflineData.ashx?token=YOUR_TOKEN;gnss=gps,glo;period=1;resolution=1";

    /**
     * Buffer for the data transfer
     */
    private static final int BYTE_BUFFER_SIZE = 2048;

    /**
     * Construct the object.
     *
     * @param dstFolder        destination folder to copy the file
     * @param dstFileName      the file name
     * @param dstMd5FileName   the md5 file name
     */
    public EphemerisDownloader(String dstFolder, String dstFileName, String dstMd5FileName) {
        // dstFolder is joined to the file names with no separator added, so it must already end
        // with one, as the folder path built in EphemerisUtils does; without it the files would
        // land beside the folder under a joined name.
        this.ephemerisFolder = dstFolder;
        this.ephemerisFilePath = this.ephemerisFolder + dstFileName;
        this.ephemerisMD5FilePath = this.ephemerisFolder + dstMd5FileName;
    }

    /**
     * Blocking method to download the ephemeris file and its MD5
     * @return {@link ARSYNC_ERROR_ENUM#ARSYNC_OK} in case of success
     */
    public ARSYNC_ERROR_ENUM downloadEphemerisSync() {
        // FIrst, prepare the folder
        ARSYNC_ERROR_ENUM result = prepareDownload();
        // The backup server is tried only when opening the main connection fails, whether from a
        // bad URL or an I/O error. A failure later, while the body is being read, is returned as
        // is and gets no fallback.
        if (result == ARSYNC_ERROR_ENUM.ARSYNC_OK) {
            // the folder has been prepared, try to open a connection to the main server
            result = openConnection(MAIN_SERVER_URL, MAIN_SERVER_REQUEST_TIMEOUT);
            if (result != ARSYNC_ERROR_ENUM.ARSYNC_OK) {
                // the connection with the main server is invalid, so try the secondary server
                result = openConnection(BACKUP_SERVER_URL, BACKUP_SERVER_REQUEST_TIMEOUT);
                if (result != ARSYNC_ERROR_ENUM.ARSYNC_OK) {
                    // could not open a connection to the secondary server, so return
                    return result;
                }
            }
            // the connection has been open, so download the file
            result = downloadEphemerisFile();
            // The MD5 is computed only after an error-free download, so a new MD5 file is only
            // ever produced from the file written by this same call.
            if (result == ARSYNC_ERROR_ENUM.ARSYNC_OK) {
                // file is downloaded so compute the md5
                result = computeEphemerisMd5();
            }
        }
        return result;
    }

    /**
     * Prepare the download by creating the folder if needed
     * @return {@link ARSYNC_ERROR_ENUM#ARSYNC_OK} in case of success
     */
    private ARSYNC_ERROR_ENUM prepareDownload() {
        ARSYNC_ERROR_ENUM result;

        // mkdir creates only the last folder level, so the parent directory must already exist.
        // exists() short-circuits, so an existing folder is reused and the files in it are
        // overwritten later.
        File f = new File(ephemerisFolder);
        if (f.exists() || f.mkdir()) {
            result = ARSYNC_ERROR_ENUM.ARSYNC_OK;
        } else {
            // folder has not been created
            result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR;
        }

        return result;
    }

    /**
     * Open an http connection with given URL and timeout
     * @param urlStr server URL
     * @param timeout timeout for the request
     * @return {@link ARSYNC_ERROR_ENUM#ARSYNC_OK} in case of success
     */
    private ARSYNC_ERROR_ENUM openConnection(String urlStr, int timeout) {
        ARSYNC_ERROR_ENUM result;

        // Failures map to a status instead of throwing: a malformed URL string gives BAD_PARAMETER
        // and any I/O error while connecting gives EPHEMERIS_SERVER_ERROR. setConnectTimeout takes
        // milliseconds, here 10000 for the main server and 60000 for the backup.
        try {
            // create the url object from the string

            URL url = new URL(urlStr);

            // open the http connection with the given URL
            connection = ((HttpURLConnection) url.openConnection());
            // set the timeout
            connection.setConnectTimeout(timeout);
            // set that we have an input
            connection.setDoInput(true);
            // open the connection
            connection.connect();

            // On success the connection field holds a connected request whose body
            // downloadEphemerisFile must read and then disconnect.
            result = ARSYNC_ERROR_ENUM.ARSYNC_OK;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR_BAD_PARAMETER;
        } catch (IOException e) {
            e.printStackTrace();
            // something goes wrong while creating the connection
            result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_SERVER_ERROR;
        }
        return result;
    }

    /**
     * Download the ephemeris file from the server
     * The connection with the server must be established before calling this function
     * @return {@link ARSYNC_ERROR_ENUM#ARSYNC_OK} in case of success
     */
    private ARSYNC_ERROR_ENUM downloadEphemerisFile() {
        // Starts as OK and is replaced only by a caught exception, so an empty response body still
        // gives OK and an empty file.
        ARSYNC_ERROR_ENUM result = ARSYNC_ERROR_ENUM.ARSYNC_OK;
        InputStream input = null;
        FileOutputStream output = null;
        // The destination file is opened before the server stream, so a file that cannot be
        // created yields CANNOT_OPEN_FILE without reading anything from the server.
        // FileOutputStream truncates any previous file of the same name.
        try {
            // open the stream for the destination file
            output = new FileOutputStream(ephemerisFilePath);
            // get the stream from the server
            input = connection.getInputStream();

            // Copies in 2048-byte chunks. read returns -1 at the end of the stream, which ends the
            // loop.
            byte[] buffer = new byte[BYTE_BUFFER_SIZE];
            int count;
            // read the file
            while((count = input.read(buffer)) > 0) {
                // write in the new file
                output.write(buffer, 0, count);
            }
            // flush the stream
            output.flush();

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay above
            // the general one; the compiler rejects the reverse order.
            result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_DOWNLOADER_CANNOT_OPEN_FILE;
            e.printStackTrace();
        } catch (IOException e) {
            // Any other read or write failure, including a connection dropped mid-transfer, is
            // reported as a receive error.
            result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_SERVER_RECEIVE_ERROR;
            e.printStackTrace();
        } finally {
            // close the streams
            if (output != null) {
                // Close failures are only logged and never change result. Each close has its own
                // try, so the input stream is still closed when closing the output fails.
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After both streams are closed the connection is disconnected, on success and on
            // every failure, so any further download needs a new openConnection.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // disconnect the http connection
            connection.disconnect();
        }
        return result;
    }

    /**
     * Compute the MD5 the ephemeris file and write the file
     * @return {@link ARSYNC_ERROR_ENUM#ARSYNC_OK} in case of success
     */
    private ARSYNC_ERROR_ENUM computeEphemerisMd5() {
        // This runs only after downloadEphemerisFile returned OK, so the file at ephemerisFilePath
        // is the one just downloaded.
        ARSYNC_ERROR_ENUM result = ARSYNC_ERROR_ENUM.ARSYNC_OK;

        // Create a md5 helper instance
        ARSALMd5 md5Helper = new ARSALMd5();
        // compute the md5
        byte[] digest = md5Helper.compute(ephemerisFilePath);

        // A null digest is taken as a failure of the MD5 helper and reported as ARSAL_ERROR, and
        // no MD5 file is written.
        if (digest != null) {
            // convert the raw digest to a printable string
            String textDigest = md5Helper.getTextDigest(digest, 0, digest.length);

            FileWriter output = null;
            // FileWriter replaces any previous MD5 file and writes only the text digest, with no
            // newline and no file name.
            try {
                // open the md5 destination file
                output = new FileWriter(ephemerisMD5FilePath);
                // write the md5 string
                output.write(textDigest);
                output.flush();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_DOWNLOADER_CANNOT_OPEN_FILE;
            } catch (IOException e) {
                e.printStackTrace();
                // Other write errors share ARSAL_ERROR with a failed digest, so a caller cannot
                // tell the two apart from the status.
                result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_ARSAL_ERROR;
            } finally {
                // close the stream
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_ARSAL_ERROR;
        }

        return result;
    }
}
