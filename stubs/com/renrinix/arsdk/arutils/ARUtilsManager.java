/*
 * Stand-in for the SDK's utilities library (arutils): the FTP client that the data transfer,
 * updater and sync libraries use to reach a device (over Wi-Fi, BLE or RFComm).
 *
 * The stand-in device's FTP server is a folder on this machine, its storage: the Java system
 * property "ardatatransfer.device.storage" (STORAGE_PROPERTY), by default
 * <java.io.tmpdir>/ardevice-storage. It is the FTP root for every port and transport; remote
 * paths are relative to it (a leading '/' or "./" is allowed, nothing may lead out of it).
 * A Wi-Fi host given as an IP address or "localhost" reaches it; a host name (an outside server,
 * which is not reachable here) fails as offline with ARUTILS_ERROR_FTP_CONNECT.
 */
package com.renrinix.arsdk.arutils;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ARUtilsManager
{
    public static final String STORAGE_PROPERTY = "ardatatransfer.device.storage";

    private static final int BUFFER_SIZE = 64 * 1024;

    /** What a transfer reports and asks while it runs. */
    public interface Transfer
    {
        boolean isCanceled();

        void onProgress(float percent);
    }

    private File root;
    private volatile boolean connectionCanceled;

    public ARUtilsManager() throws ARUtilsException
    {
    }

    /** @return the stand-in device's storage folder (created when missing) */
    public static File getDeviceStorageFolder()
    {
        File folder = new File(System.getProperty(STORAGE_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "ardevice-storage").getPath()));
        folder.mkdirs();
        return folder;
    }

    /** @return the file of remotePath under root, or null when the path leads out of it */
    static File resolve(File root, String remotePath)
    {
        if (root == null || remotePath == null)
        {
            return null;
        }
        try
        {
            String rootPath = root.getCanonicalPath();
            File file = new File(root, remotePath).getCanonicalFile();
            return (file.getPath().equals(rootPath) || file.getPath().startsWith(rootPath + File.separator)) ? file : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public boolean isCorrectlyInitialized()
    {
        return root != null;
    }

    public ARUTILS_ERROR_ENUM initWifiFtp(String host, int port, String username, String password)
    {
        if (host == null || host.isEmpty() || port <= 0 || port > 0xffff)
        {
            return ARUTILS_ERROR_ENUM.ARUTILS_ERROR_BAD_PARAMETER;
        }
        if (!host.equals("localhost") && !host.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !host.contains(":"))
        {
            return ARUTILS_ERROR_ENUM.ARUTILS_ERROR_FTP_CONNECT;
        }
        return open();
    }

    public ARUTILS_ERROR_ENUM initBLEFtp(Context context, BluetoothGatt gatt, int port)
    {
        return (context == null) ? ARUTILS_ERROR_ENUM.ARUTILS_ERROR_BAD_PARAMETER : open();
    }

    public ARUTILS_ERROR_ENUM initRFCommFtp(Context context, BluetoothGatt gatt, int port)
    {
        return (context == null) ? ARUTILS_ERROR_ENUM.ARUTILS_ERROR_BAD_PARAMETER : open();
    }

    private ARUTILS_ERROR_ENUM open()
    {
        connectionCanceled = false;
        root = getDeviceStorageFolder();
        return root.isDirectory() ? ARUTILS_ERROR_ENUM.ARUTILS_OK : ARUTILS_ERROR_ENUM.ARUTILS_ERROR_FTP_CONNECT;
    }

    public void closeWifiFtp()
    {
        root = null;
    }

    public void closeBLEFtp(Context context)
    {
        root = null;
    }

    public void closeRFCommFtp(Context context)
    {
        root = null;
    }

    /** Makes the transfers running on this connection stop as canceled. */
    public void RFCommFtpConnectionCancel()
    {
        connectionCanceled = true;
    }

    public void dispose()
    {
        root = null;
    }

    /* The FTP operations of the transfer libraries. */

    public File remoteFile(String remotePath) throws ARUtilsException
    {
        if (root == null)
        {
            throw new ARUtilsException(ARUTILS_ERROR_ENUM.ARUTILS_ERROR_FTP_CONNECT);
        }
        File file = resolve(root, remotePath);
        if (file == null)
        {
            throw new ARUtilsException(ARUTILS_ERROR_ENUM.ARUTILS_ERROR_BAD_PARAMETER);
        }
        return file;
    }

    /** @return the remote paths of the files under remoteDirectory, all levels down, sorted */
    public List<String> listFiles(String remoteDirectory) throws ARUtilsException
    {
        File directory = remoteFile(remoteDirectory == null ? "" : remoteDirectory);
        List<String> paths = new ArrayList<>();
        try
        {
            addFiles(directory, root.getCanonicalFile().toURI(), paths);
        }
        catch (IOException e)
        {
            throw new ARUtilsException(ARUTILS_ERROR_ENUM.ARUTILS_ERROR_SYSTEM);
        }
        Collections.sort(paths);
        return paths;
    }

    private static void addFiles(File directory, URI rootUri, List<String> paths)
    {
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    addFiles(file, rootUri, paths);
                }
                else
                {
                    paths.add(rootUri.relativize(file.toURI()).getPath());
                }
            }
        }
    }

    public void put(String localPath, String remotePath, boolean resume, Transfer transfer) throws ARUtilsException
    {
        File local = new File(localPath);
        if (!local.isFile())
        {
            throw new ARUtilsException(ARUTILS_ERROR_ENUM.ARUTILS_ERROR_SYSTEM);
        }
        copy(local, remoteFile(remotePath), resume, transfer);
    }

    public void get(String remotePath, String localPath, boolean resume, Transfer transfer) throws ARUtilsException
    {
        File remote = remoteFile(remotePath);
        if (!remote.isFile())
        {
            throw new ARUtilsException(ARUTILS_ERROR_ENUM.ARUTILS_ERROR_FTP_FILE);
        }
        copy(remote, new File(localPath), resume, transfer);
    }

    public void delete(String remotePath) throws ARUtilsException
    {
        File remote = remoteFile(remotePath);
        if (!remote.isFile() || !remote.delete())
        {
            throw new ARUtilsException(ARUTILS_ERROR_ENUM.ARUTILS_ERROR_FTP_FILE);
        }
    }

    /**
     * Copies from to to in chunks, telling the progress in percent after each; with resume, a
     * shorter to is continued from its end.
     */
    private void copy(File from, File to, boolean resume, Transfer transfer) throws ARUtilsException
    {
        long total = from.length();
        long done = (resume && to.isFile() && to.length() <= total) ? to.length() : 0;
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to, done > 0))
        {
            long skipped = 0;
            while (skipped < done)
            {
                skipped += in.skip(done - skipped);
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            do
            {
                if (connectionCanceled || (transfer != null && transfer.isCanceled()))
                {
                    throw new ARUtilsException(ARUTILS_ERROR_ENUM.ARUTILS_ERROR_FTP_CANCELED);
                }
                read = in.read(buffer);
                if (read > 0)
                {
                    out.write(buffer, 0, read);
                    done += read;
                }
                if (transfer != null)
                {
                    transfer.onProgress(total > 0 ? (100.f * done) / total : 100.f);
                }
            }
            while (read > 0);
        }
        catch (IOException e)
        {
            throw new ARUtilsException(ARUTILS_ERROR_ENUM.ARUTILS_ERROR_SYSTEM);
        }
    }
}
