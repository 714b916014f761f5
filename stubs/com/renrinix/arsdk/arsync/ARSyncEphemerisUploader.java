/*
 * Stand-in for the SDK's sync library (arsync): sends a GPS ephemeris file to a device (over
 * Wi-Fi or BLE) through an FTP client (ARUtilsManager), as ephemeris/<file name> on the device,
 * after checking it against the MD5 (hex) in its md5 file.
 */
package com.renrinix.arsdk.arsync;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.renrinix.arsdk.arsal.ARSALException;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.arsdk.arsal.ARSAL_ERROR_ENUM;
import com.renrinix.arsdk.arutils.ARUTILS_ERROR_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ARSyncEphemerisUploader
{
    public static final String REMOTE_FOLDER = "ephemeris/";

    private static final int FTP_PORT = 21;

    public static ARSYNC_ERROR_ENUM uploadEphemerisWifiSync(String deviceIp, String folder, String fileName, String md5FileName)
    {
        return upload(null, null, deviceIp, folder, fileName, md5FileName);
    }

    public static ARSYNC_ERROR_ENUM uploadEphemerisBLESync(Context context, BluetoothGatt gatt, String folder, String fileName, String md5FileName)
    {
        return (context == null) ? ARSYNC_ERROR_ENUM.ARSYNC_ERROR_BAD_PARAMETER : upload(context, gatt, null, folder, fileName, md5FileName);
    }

    private static ARSYNC_ERROR_ENUM upload(Context context, BluetoothGatt gatt, String deviceIp, String folder, String fileName, String md5FileName)
    {
        if (folder == null || fileName == null || md5FileName == null)
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_BAD_PARAMETER;
        }
        File file = new File(folder, fileName);
        try
        {
            String md5 = new String(Files.readAllBytes(new File(folder, md5FileName).toPath()), StandardCharsets.US_ASCII).trim();
            ARSALMd5Manager md5Manager = new ARSALMd5Manager();
            md5Manager.init();
            ARSAL_ERROR_ENUM check = md5Manager.check(file.getPath(), md5);
            md5Manager.dispose();
            if (check != ARSAL_ERROR_ENUM.ARSAL_OK)
            {
                return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_ARSAL_ERROR;
            }
        }
        catch (IOException | ARSALException e)
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_ARSAL_ERROR;
        }
        ARSYNC_ERROR_ENUM result = ARSYNC_ERROR_ENUM.ARSYNC_OK;
        ARUtilsManager ftp = null;
        try
        {
            ftp = new ARUtilsManager();
            ARUTILS_ERROR_ENUM error = (context != null) ? ftp.initBLEFtp(context, gatt, FTP_PORT) : ftp.initWifiFtp(deviceIp, FTP_PORT, "anonymous", "");
            if (error != ARUTILS_ERROR_ENUM.ARUTILS_OK)
            {
                result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_UPLOADER_FTP;
            }
            else
            {
                ftp.put(file.getPath(), REMOTE_FOLDER + fileName, false, null);
            }
        }
        catch (ARUtilsException e)
        {
            result = ARSYNC_ERROR_ENUM.ARSYNC_ERROR_EPHEMERIS_UPLOADER_FTP;
        }
        if (ftp != null)
        {
            ftp.dispose();
        }
        return result;
    }
}
