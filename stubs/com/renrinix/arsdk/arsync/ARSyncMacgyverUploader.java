/*
 * Stand-in for the SDK's sync library (arsync): sends the usage reports kept by the app to the
 * report server, then deletes them.
 *
 * The reports are the files in <data cache folder>/reports/. The server is a folder on this
 * machine named by the Java system property "arsync.macgyver.server.folder"
 * (SERVER_FOLDER_PROPERTY), by default <java.io.tmpdir>/arsync-macgyver-server; a missing folder is
 * a server that cannot be reached (ARSYNC_ERROR_MACGYVER_SERVER_ERROR). Each report is written
 * there under its name, with <name>.json beside it telling the app version, the controller's
 * model and type and its location.
 */
package com.renrinix.arsdk.arsync;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ARSyncMacgyverUploader
{
    public static final String SERVER_FOLDER_PROPERTY = "arsync.macgyver.server.folder";
    public static final String REPORTS_FOLDER = "reports";

    private final File reportsFolder;
    private final JSONObject info = new JSONObject();
    private final ARSyncMacgyverListener listener;
    private volatile boolean canceled;

    private final Runnable uploaderRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ARSYNC_ERROR_ENUM status = upload();
            if (listener != null)
            {
                listener.onFinishReports(status.getValue());
            }
        }
    };

    public ARSyncMacgyverUploader(String dataCacheFolder, String appVersion, String controllerModel, String controllerType,
                                  double latitude, double longitude, ARSyncMacgyverListener listener) throws ARSyncException
    {
        if (dataCacheFolder == null)
        {
            throw new ARSyncException(ARSYNC_ERROR_ENUM.ARSYNC_ERROR_BAD_PARAMETER);
        }
        this.reportsFolder = new File(dataCacheFolder, REPORTS_FOLDER);
        this.listener = listener;
        try
        {
            info.put("app_version", appVersion);
            info.put("controller_model", controllerModel);
            info.put("controller_type", controllerType);
            info.put("latitude", latitude);
            info.put("longitude", longitude);
        }
        catch (JSONException e)
        {
            throw new ARSyncException(ARSYNC_ERROR_ENUM.ARSYNC_ERROR_BAD_PARAMETER);
        }
    }

    private ARSYNC_ERROR_ENUM upload()
    {
        File[] reports = reportsFolder.listFiles();
        if (reports == null || reports.length == 0)
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_OK;
        }
        File server = new File(System.getProperty(SERVER_FOLDER_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "arsync-macgyver-server").getPath()));
        if (!server.isDirectory())
        {
            return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_MACGYVER_SERVER_ERROR;
        }
        for (File report : reports)
        {
            if (canceled)
            {
                return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_CANCELED;
            }
            if (report.isFile())
            {
                try
                {
                    Files.copy(report.toPath(), new File(server, report.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.write(new File(server, report.getName() + ".json").toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
                }
                catch (IOException e)
                {
                    return ARSYNC_ERROR_ENUM.ARSYNC_ERROR_MACGYVER_SERVER_ERROR;
                }
                report.delete();
            }
        }
        return ARSYNC_ERROR_ENUM.ARSYNC_OK;
    }

    /** @return the runnable sending every report; it returns once the listener has been told */
    public Runnable getUploaderRunnable()
    {
        return uploaderRunnable;
    }

    public void cancelThread()
    {
        canceled = true;
    }

    public void dispose()
    {
        canceled = true;
    }
}
