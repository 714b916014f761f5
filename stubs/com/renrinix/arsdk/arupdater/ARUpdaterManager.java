/*
 * Stand-in for the SDK's updater library (arupdater): holds the plf downloader and uploader and
 * compares a device's version with the phone's plf file.
 *
 * A plf file is named <product ID as 4 lowercase hex digits>_<major.minor.build>.plf, e.g.
 * 0901_4.1.0.plf; its version is read from that name. The phone keeps the plf of a product in
 * <root folder>/plfFolder/<product ID hex>/ (the newest version counts). The firmware server is
 * a folder on this machine named by the Java system property "arupdater.server.folder"
 * (SERVER_FOLDER_PROPERTY), by default <java.io.tmpdir>/arupdater-server; see ARUpdaterDownloader.
 */
package com.renrinix.arsdk.arupdater;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;

import java.io.File;

public class ARUpdaterManager
{
    public static final String SERVER_FOLDER_PROPERTY = "arupdater.server.folder";
    public static final String PLF_FOLDER = "plfFolder";

    private ARUpdaterDownloader downloader;
    private ARUpdaterUploader uploader;

    public ARUpdaterManager() throws ARUpdaterException
    {
    }

    public synchronized ARUpdaterDownloader getARUpdaterDownloader()
    {
        if (downloader == null)
        {
            downloader = new ARUpdaterDownloader();
        }
        return downloader;
    }

    public synchronized ARUpdaterUploader getARUpdaterUploader()
    {
        if (uploader == null)
        {
            uploader = new ARUpdaterUploader();
        }
        return uploader;
    }

    /**
     * @return how the device version major.minor.build compares with the plf file kept in
     * rootFolder for the product
     * @throws ARUpdaterException ARUPDATER_ERROR_PLF_FILE_NOT_FOUND when there is none
     */
    public ARUpdaterUploadPlfVersionInfo isPlfVersionUpToDate(String rootFolder, ARDISCOVERY_PRODUCT_ENUM product, int major, int minor, int build) throws ARUpdaterException
    {
        File plf = newestPlf(localPlfFolder(rootFolder, product), product);
        if (plf == null)
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_PLF_FILE_NOT_FOUND);
        }
        String localVersion = versionOf(plf);
        boolean upToDate = compare(new int[] {major, minor, build}, parseVersion(localVersion)) >= 0;
        return new ARUpdaterUploadPlfVersionInfo(product, upToDate, localVersion);
    }

    public synchronized void dispose()
    {
        if (downloader != null)
        {
            downloader.dispose();
            downloader = null;
        }
        if (uploader != null)
        {
            uploader.dispose();
            uploader = null;
        }
    }

    /* plf files and versions */

    static File serverFolder()
    {
        return new File(System.getProperty(SERVER_FOLDER_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "arupdater-server").getPath()));
    }

    static String productHex(ARDISCOVERY_PRODUCT_ENUM product)
    {
        return String.format("%04x", ARDiscoveryService.getProductID(product));
    }

    static File localPlfFolder(String rootFolder, ARDISCOVERY_PRODUCT_ENUM product)
    {
        return new File(new File(rootFolder, PLF_FOLDER), productHex(product));
    }

    /** @return the version in a plf file's name, null when it is not named as a plf file */
    static String versionOf(File plf)
    {
        String name = plf.getName();
        return name.matches("[0-9a-fA-F]{4}_\\d+\\.\\d+\\.\\d+\\.plf") ? name.substring(5, name.length() - 4) : null;
    }

    /** @return major, minor and build of "major.minor.build", null when it is not one */
    static int[] parseVersion(String version)
    {
        if (version == null || !version.trim().matches("\\d+\\.\\d+\\.\\d+"))
        {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    static int compare(int[] a, int[] b)
    {
        for (int i = 0; i < 3; i++)
        {
            if (a[i] != b[i])
            {
                return (a[i] < b[i]) ? -1 : 1;
            }
        }
        return 0;
    }

    /** @return the plf file of the product with the highest version in folder, null when none */
    static File newestPlf(File folder, ARDISCOVERY_PRODUCT_ENUM product)
    {
        File newest = null;
        File[] files = folder.listFiles();
        if (files != null && ARDiscoveryService.getProductID(product) != 0)
        {
            for (File file : files)
            {
                String version = versionOf(file);
                if (version != null && file.isFile() && file.getName().toLowerCase().startsWith(productHex(product) + "_")
                        && (newest == null || compare(parseVersion(version), parseVersion(versionOf(newest))) > 0))
                {
                    newest = file;
                }
            }
        }
        return newest;
    }
}
