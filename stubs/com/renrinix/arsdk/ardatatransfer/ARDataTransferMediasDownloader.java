/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): the device's media, listed,
 * fetched (thumbnails and whole files, through a download queue) and deleted through two FTP
 * clients (ARUtilsManager), one for the listing and one for the queue.
 *
 * The media are the photo and video files (MEDIA_EXTENSIONS) found at any depth under the remote
 * directory given to createMediasDownloader (the mass storage, e.g. "internal_000", whose media
 * a device keeps in <Product_Name>/media/); a folder named "thumb" holds thumbnails: the thumbnail
 * of <dir>/media/X is <dir>/thumb/X or <dir>/thumb/X.jpg, else a JPEG photo is its own thumbnail.
 * A download is written as downloading_<name> in the local directory, then renamed to <name>.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ARDataTransferMediasDownloader
{
    public static final String[] MEDIA_EXTENSIONS = {"jpg", "jpeg", "png", "dng", "mp4", "mov"};

    private static final long MAX_OWN_THUMBNAIL_SIZE = 4 * 1024 * 1024;

    private ARUtilsManager listManager;
    private ARUtilsManager queueManager;
    private String remoteDirectory;
    private File localDirectory;
    private final List<ARDataTransferMedia> medias = new ArrayList<>();
    private final LinkedBlockingQueue<QueuedMedia> queue = new LinkedBlockingQueue<>();
    private volatile boolean listingCanceled;
    private volatile boolean queueCanceled;

    private static class QueuedMedia
    {
        ARDataTransferMedia media;
        ARDataTransferMediasDownloaderProgressListener progressListener;
        Object progressArg;
        ARDataTransferMediasDownloaderCompletionListener completionListener;
        Object completionArg;
    }

    private final Runnable queueRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            while (!queueCanceled)
            {
                QueuedMedia item;
                try
                {
                    item = queue.poll(100, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    break;
                }
                if (item != null)
                {
                    ARDATATRANSFER_ERROR_ENUM error = download(item);
                    if (item.completionListener != null)
                    {
                        item.completionListener.didMediaComplete(item.completionArg, item.media, error);
                    }
                }
            }
        }
    };

    ARDataTransferMediasDownloader()
    {
    }

    public void createMediasDownloader(ARUtilsManager ftpListManager, ARUtilsManager ftpQueueManager, String remoteDirectory, String localDirectory) throws ARDataTransferException
    {
        if (listManager != null)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_ALREADY_INITIALIZED);
        }
        if (ftpListManager == null || ftpQueueManager == null || localDirectory == null)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER);
        }
        File local = new File(localDirectory);
        if (!local.isDirectory() && !local.mkdirs())
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FILE);
        }
        this.listManager = ftpListManager;
        this.queueManager = ftpQueueManager;
        this.remoteDirectory = (remoteDirectory != null) ? remoteDirectory : "";
        this.localDirectory = local;
    }

    private void checkInitialized() throws ARDataTransferException
    {
        if (listManager == null)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_NOT_INITIALIZED);
        }
    }

    private static boolean isMedia(String remotePath)
    {
        String lower = remotePath.toLowerCase(Locale.US);
        if (lower.startsWith("thumb/") || lower.contains("/thumb/"))
        {
            return false;
        }
        for (String extension : MEDIA_EXTENSIONS)
        {
            if (lower.endsWith("." + extension))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the device's media; blocks until done or cancelGetAvailableMedias.
     *
     * @param withThumbnail also read each media's thumbnail
     * @return the count of media
     */
    public int getAvailableMediasSync(boolean withThumbnail) throws ARDataTransferException
    {
        checkInitialized();
        List<ARDataTransferMedia> found = new ArrayList<>();
        try
        {
            for (String path : listManager.listFiles(remoteDirectory))
            {
                if (listingCanceled)
                {
                    throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_CANCELED);
                }
                if (isMedia(path))
                {
                    File file = listManager.remoteFile(path);
                    ARDataTransferMedia media = new ARDataTransferMedia(path, file.length(), file.lastModified());
                    found.add(media);
                    if (withThumbnail)
                    {
                        getMediaThumbnail(media);
                    }
                }
            }
        }
        catch (ARUtilsException e)
        {
            throw new ARDataTransferException(ARDataTransferException.errorOf(e));
        }
        synchronized (medias)
        {
            medias.clear();
            medias.addAll(found);
            return medias.size();
        }
    }

    public ARDataTransferMedia getAvailableMediaAtIndex(int index) throws ARDataTransferException
    {
        checkInitialized();
        synchronized (medias)
        {
            if (index < 0 || index >= medias.size())
            {
                throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER);
            }
            return medias.get(index);
        }
    }

    public void cancelGetAvailableMedias()
    {
        listingCanceled = true;
    }

    /** @return the media's thumbnail (also kept in the media), null when it has none */
    public byte[] getMediaThumbnail(ARDataTransferMedia media)
    {
        if (listManager == null || media == null)
        {
            return null;
        }
        String path = media.getRemotePath();
        int slash = path.lastIndexOf('/');
        String folder = (slash >= 0) ? path.substring(0, slash) : "";
        String parent = folder.contains("/") ? folder.substring(0, folder.lastIndexOf('/') + 1) : "";
        List<String> candidates = new ArrayList<>();
        candidates.add(parent + "thumb/" + media.getName());
        candidates.add(parent + "thumb/" + media.getName() + ".jpg");
        if (media.getName().toLowerCase(Locale.US).matches(".*\\.jpe?g"))
        {
            candidates.add(path);
        }
        for (String candidate : candidates)
        {
            try
            {
                File file = listManager.remoteFile(candidate);
                if (file.isFile() && file.length() <= MAX_OWN_THUMBNAIL_SIZE)
                {
                    media.setThumbnail(Files.readAllBytes(file.toPath()));
                    return media.getThumbnail();
                }
            }
            catch (ARUtilsException | IOException e)
            {
                // no thumbnail there
            }
        }
        return null;
    }

    public ARDATATRANSFER_ERROR_ENUM deleteMedia(ARDataTransferMedia media)
    {
        if (queueManager == null)
        {
            return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_NOT_INITIALIZED;
        }
        if (media == null)
        {
            return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER;
        }
        try
        {
            queueManager.delete(media.getRemotePath());
        }
        catch (ARUtilsException e)
        {
            return ARDataTransferException.errorOf(e);
        }
        synchronized (medias)
        {
            medias.remove(media);
        }
        return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
    }

    public void addMediaToQueue(ARDataTransferMedia media, ARDataTransferMediasDownloaderProgressListener progressListener, Object progressArg,
                                ARDataTransferMediasDownloaderCompletionListener completionListener, Object completionArg) throws ARDataTransferException
    {
        checkInitialized();
        if (media == null)
        {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER);
        }
        QueuedMedia item = new QueuedMedia();
        item.media = media;
        item.progressListener = progressListener;
        item.progressArg = progressArg;
        item.completionListener = completionListener;
        item.completionArg = completionArg;
        queue.add(item);
    }

    /** @return the runnable serving the queue: it downloads queued media until cancelQueueThread */
    public Runnable getDownloaderQueueRunnable()
    {
        return (listManager != null) ? queueRunnable : null;
    }

    public void cancelQueueThread()
    {
        queueCanceled = true;
    }

    private ARDATATRANSFER_ERROR_ENUM download(final QueuedMedia item)
    {
        File target = new File(localDirectory, item.media.getName());
        File partial = new File(localDirectory, "downloading_" + item.media.getName());
        try
        {
            queueManager.get(item.media.getRemotePath(), partial.getPath(), true, new ARUtilsManager.Transfer()
            {
                @Override
                public boolean isCanceled()
                {
                    return queueCanceled;
                }

                @Override
                public void onProgress(float percent)
                {
                    if (item.progressListener != null)
                    {
                        item.progressListener.didMediaProgress(item.progressArg, item.media, percent);
                    }
                }
            });
        }
        catch (ARUtilsException e)
        {
            return ARDataTransferException.errorOf(e);
        }
        target.delete();
        if (!partial.renameTo(target))
        {
            return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FILE;
        }
        item.media.setFilePath(target.getPath());
        return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
    }

    public void dispose()
    {
        listingCanceled = true;
        queueCanceled = true;
        queue.clear();
    }
}
