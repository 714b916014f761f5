/*
 * Stand-in for the SDK's media library (armedia): the app's local media library. The media
 * folder is LOCAL_MEDIA_MASS_STORAGE_PATH: the Java system property "armedia.local.folder"
 * (LOCAL_FOLDER_PROPERTY) when set, else <external storage>/Media/ (java.io.tmpdir where there is
 * no external storage); it holds one folder a project, named after a product's name, holding that
 * product's photos and videos. Partial downloads (downloading_*) are no media.
 */
package com.renrinix.arsdk.armedia;

import android.content.Context;
import android.os.Environment;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ARMediaManager
{
    public static final String LOCAL_FOLDER_PROPERTY = "armedia.local.folder";

    /** The media folder, ending with a separator; a project's folder is this joined with its name. */
    public static final String LOCAL_MEDIA_MASS_STORAGE_PATH = localMediaFolder();

    private static ARMediaManager instance;

    private final Context context;
    /** project name -> (file path -> media) */
    private final Map<String, Map<String, ARMediaObject>> projects = new LinkedHashMap<>();

    private static String localMediaFolder()
    {
        String folder = System.getProperty(LOCAL_FOLDER_PROPERTY);
        if (folder == null)
        {
            File external = null;
            try
            {
                external = Environment.getExternalStorageDirectory();
            }
            catch (RuntimeException | LinkageError e)
            {
                // no Android storage here
            }
            folder = new File((external != null) ? external : new File(System.getProperty("java.io.tmpdir")), "Media").getPath();
        }
        return folder.endsWith(File.separator) ? folder : folder + File.separator;
    }

    private ARMediaManager(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ARMediaManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ARMediaManager(context);
        }
        return instance;
    }

    /** Sets the projects (product names) whose folders the library holds. */
    public synchronized void initWithProjectIDs(List<String> projectIDs)
    {
        for (String project : projectIDs)
        {
            if (project != null && !project.isEmpty() && !projects.containsKey(project))
            {
                projects.put(project, new LinkedHashMap<String, ARMediaObject>());
            }
        }
    }

    /** Reads every project's folder again: new files are added, gone ones dropped. */
    public void update()
    {
        String[] names;
        synchronized (this)
        {
            names = projects.keySet().toArray(new String[0]);
        }
        for (String project : names)
        {
            Map<String, ARMediaObject> medias = new LinkedHashMap<>();
            File[] files = new File(LOCAL_MEDIA_MASS_STORAGE_PATH + project).listFiles();
            if (files != null)
            {
                java.util.Arrays.sort(files);
                for (File file : files)
                {
                    ARMediaObject media;
                    synchronized (this)
                    {
                        media = projects.get(project).get(file.getAbsolutePath());
                    }
                    if (media == null || media.size != file.length())
                    {
                        media = mediaOf(file, project);
                    }
                    if (media != null)
                    {
                        medias.put(file.getAbsolutePath(), media);
                    }
                }
            }
            synchronized (this)
            {
                projects.put(project, medias);
            }
        }
    }

    private ARMediaObject mediaOf(File file, String project)
    {
        if (!file.isFile() || file.getName().startsWith("downloading_") || MEDIA_TYPE_ENUM.fromFileName(file.getName()) == MEDIA_TYPE_ENUM.MEDIA_TYPE_MAX)
        {
            return null;
        }
        ARMediaObject media = new ARMediaObject();
        media.updateWithFile(context.getResources(), file, ARDiscoveryService.getProductFromName(project));
        return media;
    }

    /**
     * Adds a media file of a project's folder (the project is added when new).
     *
     * @return whether the file is a media now in the library
     */
    public boolean addMedia(File file)
    {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder == null)
        {
            return false;
        }
        String project = folder.getName();
        ARMediaObject media = mediaOf(file, project);
        if (media != null)
        {
            synchronized (this)
            {
                if (!projects.containsKey(project))
                {
                    projects.put(project, new LinkedHashMap<String, ARMediaObject>());
                }
                projects.get(project).put(file.getAbsolutePath(), media);
            }
        }
        return media != null;
    }

    /**
     * @param project a project's name, or null for all
     * @return project name -> (file path -> ARMediaObject), a copy
     */
    public synchronized Map<String, Object> retrieveProjectsDictionary(String project)
    {
        Map<String, Object> dictionary = new HashMap<>();
        for (Map.Entry<String, Map<String, ARMediaObject>> entry : projects.entrySet())
        {
            if (project == null || project.equals(entry.getKey()))
            {
                dictionary.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
        }
        return dictionary;
    }
}
