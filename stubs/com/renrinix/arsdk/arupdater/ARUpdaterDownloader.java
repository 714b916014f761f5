/*
 * Stand-in for the SDK's updater library (arupdater): checks the firmware server for plf files
 * newer than the phone's and downloads them into <root folder>/plfFolder/<product ID hex>/.
 *
 * The server is the folder ARUpdaterManager.serverFolder() (system property
 * "arupdater.server.folder"). It holds:
 * - the plf files, named <product ID hex>_<major.minor.build>.plf, the newest counting for a
 *   product; a file <plf name>.md5 beside one holds its MD5 (hex), checked after the download;
 * - optionally "blacklist.txt": one "<product ID hex> <version>" a line, the versions a device
 *   must not keep ('#' starts a comment);
 * - optionally "app_min_version.txt": the oldest app version (major.minor.build) the server
 *   serves; an older app's check fails with ARUPDATER_ERROR_DOWNLOADER_PHP_APP_OUT_TO_DATE_ERROR.
 * A missing server folder is a server that cannot be reached (ARUPDATER_ERROR_DOWNLOADER_SERVER_NOT_FOUND).
 * The blacklist last read from the server is kept for this process: it is what a check without
 * the server (getBlacklistedVersionSync(false)) answers.
 */
package com.renrinix.arsdk.arupdater;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.arsdk.arsal.ARSAL_ERROR_ENUM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ARUpdaterDownloader
{
    public static final String BLACKLIST_FILE = "blacklist.txt";
    public static final String APP_MIN_VERSION_FILE = "app_min_version.txt";

    private static final Map<ARDISCOVERY_PRODUCT_ENUM, Set<String>> lastBlacklist = new EnumMap<>(ARDISCOVERY_PRODUCT_ENUM.class);

    private boolean created;
    private String rootFolder;
    private ARSALMd5Manager md5Manager;
    private String appVersion;
    private ARUpdaterShouldDownloadPlfListener shouldDownloadListener;
    private Object shouldDownloadArg;
    private ARUpdaterWillDownloadPlfListener willDownloadListener;
    private Object willDownloadArg;
    private ARUpdaterPlfDownloadProgressListener progressListener;
    private Object progressArg;
    private ARUpdaterPlfDownloadCompletionListener completionListener;
    private Object completionArg;
    private volatile ARDISCOVERY_PRODUCT_ENUM[] products;
    private volatile boolean canceled;

    private final Runnable downloaderRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ARUPDATER_ERROR_ENUM result = ARUPDATER_ERROR_ENUM.ARUPDATER_OK;
            try
            {
                for (Map.Entry<ARDISCOVERY_PRODUCT_ENUM, File> entry : plfToDownload().entrySet())
                {
                    download(entry.getKey(), entry.getValue());
                }
            }
            catch (ARUpdaterException e)
            {
                result = e.getError();
            }
            if (completionListener != null)
            {
                completionListener.onPlfDownloadComplete(completionArg, result);
            }
        }
    };

    ARUpdaterDownloader()
    {
    }

    public void createUpdaterDownloader(String rootFolder, ARSALMd5Manager md5Manager, String appVersion,
                                        ARUpdaterShouldDownloadPlfListener shouldDownloadListener, Object shouldDownloadArg,
                                        ARUpdaterWillDownloadPlfListener willDownloadListener, Object willDownloadArg,
                                        ARUpdaterPlfDownloadProgressListener progressListener, Object progressArg,
                                        ARUpdaterPlfDownloadCompletionListener completionListener, Object completionArg) throws ARUpdaterException
    {
        if (created)
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_ALREADY_INITIALIZED);
        }
        if (rootFolder == null)
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_BAD_PARAMETER);
        }
        this.rootFolder = rootFolder;
        this.md5Manager = md5Manager;
        this.appVersion = appVersion;
        this.shouldDownloadListener = shouldDownloadListener;
        this.shouldDownloadArg = shouldDownloadArg;
        this.willDownloadListener = willDownloadListener;
        this.willDownloadArg = willDownloadArg;
        this.progressListener = progressListener;
        this.progressArg = progressArg;
        this.completionListener = completionListener;
        this.completionArg = completionArg;
        this.created = true;
    }

    /** Sets the products checked and downloaded (all of them when never set). */
    public void setUpdatesProductList(ARDISCOVERY_PRODUCT_ENUM[] products)
    {
        this.products = (products != null) ? products.clone() : null;
    }

    private List<ARDISCOVERY_PRODUCT_ENUM> products()
    {
        List<ARDISCOVERY_PRODUCT_ENUM> list = new ArrayList<>();
        ARDISCOVERY_PRODUCT_ENUM[] chosen = products;
        for (ARDISCOVERY_PRODUCT_ENUM product : (chosen != null) ? chosen : ARDISCOVERY_PRODUCT_ENUM.values())
        {
            if (ARDiscoveryService.getProductID(product) != 0 && !list.contains(product))
            {
                list.add(product);
            }
        }
        return list;
    }

    private File server() throws ARUpdaterException
    {
        if (!created)
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_NOT_INITIALIZED);
        }
        File server = ARUpdaterManager.serverFolder();
        if (!server.isDirectory())
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_DOWNLOADER_SERVER_NOT_FOUND);
        }
        return server;
    }

    /** @return the server's plf file of each product that is newer than the phone's */
    private Map<ARDISCOVERY_PRODUCT_ENUM, File> plfToDownload() throws ARUpdaterException
    {
        File server = server();
        int[] minimum = ARUpdaterManager.parseVersion(readText(new File(server, APP_MIN_VERSION_FILE)));
        int[] app = ARUpdaterManager.parseVersion(appVersion);
        if (minimum != null && app != null && ARUpdaterManager.compare(app, minimum) < 0)
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_DOWNLOADER_PHP_APP_OUT_TO_DATE_ERROR);
        }
        Map<ARDISCOVERY_PRODUCT_ENUM, File> plfs = new LinkedHashMap<>();
        for (ARDISCOVERY_PRODUCT_ENUM product : products())
        {
            File remote = ARUpdaterManager.newestPlf(server, product);
            File local = ARUpdaterManager.newestPlf(ARUpdaterManager.localPlfFolder(rootFolder, product), product);
            if (remote != null && (local == null || ARUpdaterManager.compare(ARUpdaterManager.parseVersion(ARUpdaterManager.versionOf(remote)),
                    ARUpdaterManager.parseVersion(ARUpdaterManager.versionOf(local))) > 0))
            {
                plfs.put(product, remote);
            }
        }
        return plfs;
    }

    private static String readText(File file)
    {
        try
        {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Tells the should-download listener, from a thread of its own, how many plf files are newer. */
    public void checkUpdatesAsync()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int count = 0;
                ARUPDATER_ERROR_ENUM error = ARUPDATER_ERROR_ENUM.ARUPDATER_OK;
                try
                {
                    count = plfToDownload().size();
                }
                catch (ARUpdaterException e)
                {
                    error = e.getError();
                }
                if (shouldDownloadListener != null)
                {
                    shouldDownloadListener.downloadPlf(shouldDownloadArg, count, error);
                }
            }
        }, "ARUpdaterCheck").start();
    }

    /** @return the newest plf file the server holds for each product that has one */
    public ARUpdaterDownloadInfo[] getUpdatesInfoSync() throws ARUpdaterException
    {
        File server = server();
        List<ARUpdaterDownloadInfo> infos = new ArrayList<>();
        for (ARDISCOVERY_PRODUCT_ENUM product : products())
        {
            File plf = ARUpdaterManager.newestPlf(server, product);
            if (plf != null)
            {
                infos.add(new ARUpdaterDownloadInfo(product, ARUpdaterManager.versionOf(plf), plf.getPath(), plf.length()));
            }
        }
        return infos.toArray(new ARUpdaterDownloadInfo[0]);
    }

    /**
     * @param alsoCheckRemote read the server's blacklist (else answer the one last read)
     * @return the blacklisted versions of each product (an empty set for none, when read from the
     * server)
     */
    public HashMap<ARDISCOVERY_PRODUCT_ENUM, Set<String>> getBlacklistedVersionSync(boolean alsoCheckRemote) throws ARUpdaterException
    {
        HashMap<ARDISCOVERY_PRODUCT_ENUM, Set<String>> blacklist = new HashMap<>();
        if (alsoCheckRemote)
        {
            String text = readText(new File(server(), BLACKLIST_FILE));
            for (ARDISCOVERY_PRODUCT_ENUM product : products())
            {
                Set<String> versions = new HashSet<>();
                for (String line : (text != null) ? text.split("\n") : new String[0])
                {
                    String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
                    if (fields.length == 2 && fields[0].equalsIgnoreCase(ARUpdaterManager.productHex(product)))
                    {
                        versions.add(fields[1]);
                    }
                }
                blacklist.put(product, versions);
            }
            synchronized (lastBlacklist)
            {
                lastBlacklist.putAll(blacklist);
            }
        }
        else
        {
            synchronized (lastBlacklist)
            {
                for (ARDISCOVERY_PRODUCT_ENUM product : products())
                {
                    if (lastBlacklist.containsKey(product))
                    {
                        blacklist.put(product, new HashSet<>(lastBlacklist.get(product)));
                    }
                }
            }
        }
        return blacklist;
    }

    private void download(ARDISCOVERY_PRODUCT_ENUM product, File remote) throws ARUpdaterException
    {
        if (canceled)
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_CANCELED);
        }
        if (willDownloadListener != null)
        {
            willDownloadListener.onWillDownloadPlf(willDownloadArg, product, ARUpdaterManager.versionOf(remote));
        }
        File folder = ARUpdaterManager.localPlfFolder(rootFolder, product);
        folder.mkdirs();
        File partial = new File(folder, remote.getName() + ".download");
        long total = remote.length();
        long done = 0;
        try (InputStream in = new FileInputStream(remote); OutputStream out = new FileOutputStream(partial))
        {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                if (canceled)
                {
                    throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_CANCELED);
                }
                out.write(buffer, 0, read);
                done += read;
                if (progressListener != null)
                {
                    progressListener.onPlfDownloadProgress(progressArg, (100.f * done) / total);
                }
            }
        }
        catch (IOException e)
        {
            partial.delete();
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_DOWNLOADER_DOWNLOAD);
        }
        catch (ARUpdaterException e)
        {
            partial.delete();
            throw e;
        }
        String md5 = readText(new File(remote.getPath() + ".md5"));
        if (md5 != null && md5Manager != null && md5Manager.check(partial.getPath(), md5.split("\\s+")[0]) != ARSAL_ERROR_ENUM.ARSAL_OK)
        {
            partial.delete();
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_DOWNLOADER_MD5_DONT_MATCH);
        }
        File[] olds = folder.listFiles();
        for (File old : (olds != null) ? olds : new File[0])
        {
            if (old.getName().endsWith(".plf"))
            {
                old.delete();
            }
        }
        if (!partial.renameTo(new File(folder, remote.getName())))
        {
            throw new ARUpdaterException(ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_DOWNLOADER_DOWNLOAD);
        }
    }

    /** @return the runnable downloading every newer plf file, null before createUpdaterDownloader */
    public Runnable getDownloaderRunnable()
    {
        return created ? downloaderRunnable : null;
    }

    public void cancel()
    {
        canceled = true;
    }

    public void dispose()
    {
        canceled = true;
        created = false;
    }
}
