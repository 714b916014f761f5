/*
 * Stand-in for the SDK's sync library (arsync): fetches a GPS ephemeris file from the ephemeris
 * server and writes its MD5 (hex) beside it.
 *
 * The server is a folder on this machine named by the Java system property
 * "arsync.ephemeris.server.folder" (SERVER_FOLDER_PROPERTY), by default
 * <java.io.tmpdir>/arsync-ephemeris-server, holding the ephemeris files under their names; a
 * missing folder or file is a server that cannot be reached (ARSYNC_ERROR_EPHEMERIS_SERVER_ERROR).
 */
package com.renrinix.arsdk.arsync;

import com.renrinix.arsdk.arsal.ARSALMd5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ARSyncEphemerisDownloader
{
    public static final String SERVER_FOLDER_PROPERTY = "arsync.ephemeris.server.folder";

    public static ARSYNC_ERROR_ENUM downloadEphemerisSync(String folder, String fileName, String md5FileName)
    {
        if (folder == null || fileName == null || md5FileName == null)
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_BAD_PARAMETER;
        }
        File localFolder = new File(folder);
        if (!localFolder.isDirectory() && !localFolder.mkdirs())
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_DOWNLOADER_CANNOT_OPEN_FILE;
        }
        File server = new File(System.getProperty(SERVER_FOLDER_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "arsync-ephemeris-server").getPath()));
        File remote = new File(server, fileName);
        if (!remote.isFile())
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_SERVER_ERROR;
        }
        File local = new File(localFolder, fileName);
        try
        {
            Files.copy(remote.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_SERVER_RECEIVE_ERROR;
        }
        ARSALMd5 md5 = new ARSALMd5();
        byte[] digest = md5.compute(local.getPath());
        if (digest == null)
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_ARSAL_ERROR;
        }
        try (OutputStream out = new FileOutputStream(new File(localFolder, md5FileName)))
        {
            out.write(md5.getTextDigest(digest, 0, digest.length).getBytes(StandardCharsets.US_ASCII));
        }
        catch (IOException e)
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_DOWNLOADER_CANNOT_OPEN_FILE;
        }
        return ARSYNC_ERROR_ENUM.ARSYNC_OK;
    }
}
