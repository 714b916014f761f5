/*
 * Stand-in for the SDK's updater library (arupdater): sends the plf file kept on the phone for a
 * product (<root folder>/plfFolder/<product ID hex>/, the newest) to the device through an FTP
 * client (ARUtilsManager), as <plf name> at the root of the device's FTP.
 *
 * The stand-in device then runs that version: getDeviceVersion(product) answers it for the rest of
 * the process. Before any upload a device runs the version named by the Java system property
 * "arupdater.device.version" (DEVICE_VERSION_PROPERTY), by default 4.0.6; the stand-in device
 * reports getDeviceVersion as its software version.
 */
package com.renrinix.arsdk.arupdater;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.arsdk.arutils.ARUTILS_ERROR_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class ARUpdaterUploader
{
    public static final String DEVICE_VERSION_PROPERTY = "arupdater.device.version";
    public static final String DEFAULT_DEVICE_VERSION = "4.0.6";

    private static final Map<ARDISCOVERY_PRODUCT_ENUM, String> deviceVersions = new EnumMap<>(ARDISCOVERY_PRODUCT_ENUM.class);

    private String rootFolder;
    private ARUtilsManager utilsManager;
    private ARDISCOVERY_PRODUCT_ENUM product;
    private ARUpdaterPlfUploadProgressListener progressListener;
    private Object progressArg;
    private ARUpdaterPlfUploadCompletionListener completionListener;
    private Object completionArg;
    private volatile boolean canceled;

    private final Runnable uploaderRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ARUPDATER_ERROR_ENUM result = upload();
            if (completionListener != null)
            {
                completionListener.onPlfUploadComplete(completionArg, result);
            }
        }
    };

    ARUpdaterUploader()
    {
    }

    /** @return the version the stand-in device of that product runs */
    public static String getDeviceVersion(ARDISCOVERY_PRODUCT_ENUM product)
    {
        synchronized (deviceVersions)
        {
            String version = deviceVersions.get(product);
            return (version != null) ? version : System.getProperty(DEVICE_VERSION_PROPERTY, DEFAULT_DEVICE_VERSION);
        }
    }

    /**
     * @param isAndroidApp not used by the stand-in
     * @param md5Manager   not used by the stand-in (the file is checked when downloaded)
     */
    public void createUpdaterUploader(String rootFolder, ARUtilsManager utilsManager, ARSALMd5Manager md5Manager, boolean isAndroidApp,
                                      ARDISCOVERY_PRODUCT_ENUM product,
                                      ARUpdaterPlfUploadProgressListener progressListener, Object progressArg,
                                      ARUpdaterPlfUploadCompletionListener completionListener, Object completionArg) throws ARUpdaterException
    {
        if (this.utilsManager != null)
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_ALREADY_INITIALIZED);
        }
        if (rootFolder == null || utilsManager == null || product == null)
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_BAD_PARAMETER);
        }
        this.rootFolder = rootFolder;
        this.utilsManager = utilsManager;
        this.product = product;
        this.progressListener = progressListener;
        this.progressArg = progressArg;
        this.completionListener = completionListener;
        this.completionArg = completionArg;
    }

    private ARUPDATER_ERROR_ENUM upload()
    {
        ARUtilsManager ftp = utilsManager;
        if (ftp == null)
        {
            return ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_CANCELED;
        }
        File plf = ARUpdaterManager.newestPlf(ARUpdaterManager.localPlfFolder(rootFolder, product), product);
        if (plf == null)
        {
            return ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_PLF_FILE_NOT_FOUND;
        }
        try
        {
            ftp.put(plf.getPath(), plf.getName(), false, new ARUtilsManager.Transfer()
            {
                @Override
                public boolean isCanceled()
                {
                    return canceled;
                }

                @Override
                public void onProgress(float percent)
                {
                    if (progressListener != null)
                    {
                        progressListener.onPlfUploadProgress(progressArg, percent);
                    }
                }
            });
        }
        catch (ARUtilsException e)
        {
            return (e.getError() == ARUTILS_ERROR_ENUM.ARUTILS_ERROR_FTP_CANCELED) ? ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_CANCELED
                    : ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_UPLOADER_ARUTILS_ERROR;
        }
        synchronized (deviceVersions)
        {
            deviceVersions.put(product, ARUpdaterManager.versionOf(plf));
        }
        return ARUPDATER_ERROR_ENUM.ARUPDATER_OK;
    }

    /** @return the runnable doing the upload, null before createUpdaterUploader */
    public Runnable getUploaderRunnable()
    {
        return (utilsManager != null) ? uploaderRunnable : null;
    }

    public void cancel()
    {
        canceled = true;
    }

    public void dispose()
    {
        canceled = true;
        utilsManager = null;
    }
}
