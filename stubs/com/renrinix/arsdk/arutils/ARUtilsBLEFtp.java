/*
 * Stand-in for the SDK's utilities library (arutils): the FTP over Bluetooth LE of the mini
 * drones, as far as the updater checks and cleans a pushed file. It works on the stand-in device's
 * storage folder (see ARUtilsManager).
 */
package com.renrinix.arsdk.arutils;

import android.content.Context;

import java.io.File;

public class ARUtilsBLEFtp
{
    private static ARUtilsBLEFtp instance;

    private ARUtilsBLEFtp()
    {
    }

    public static synchronized ARUtilsBLEFtp getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ARUtilsBLEFtp();
        }
        return instance;
    }

    /** @return whether the remote file exists; its size in bytes is put in size[0] */
    public boolean sizeFileAL(String remotePath, double[] size)
    {
        File file = ARUtilsManager.resolve(ARUtilsManager.getDeviceStorageFolder(), remotePath);
        if (file == null || !file.isFile())
        {
            return false;
        }
        size[0] = file.length();
        return true;
    }

    public boolean deleteFileAL(String remotePath)
    {
        File file = ARUtilsManager.resolve(ARUtilsManager.getDeviceStorageFolder(), remotePath);
        return file != null && file.isFile() && file.delete();
    }
}
