/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): the manager that holds one of
 * each transfer (single-file uploader and downloader, media downloader, data downloader).
 */
package com.renrinix.arsdk.ardatatransfer;

public class ARDataTransferManager
{
    private ARDataTransferUploader uploader;
    private ARDataTransferDownloader downloader;
    private ARDataTransferMediasDownloader mediasDownloader;
    private ARDataTransferDataDownloader dataDownloader;

    public ARDataTransferManager() throws ARDataTransferException
    {
    }

    public synchronized ARDataTransferUploader getARDataTransferUploader()
    {
        if (uploader == null)
        {
            uploader = new ARDataTransferUploader();
        }
        return uploader;
    }

    public synchronized ARDataTransferDownloader getARDataTransferDownloader()
    {
        if (downloader == null)
        {
            downloader = new ARDataTransferDownloader();
        }
        return downloader;
    }

    public synchronized ARDataTransferMediasDownloader getARDataTransferMediasDownloader()
    {
        if (mediasDownloader == null)
        {
            mediasDownloader = new ARDataTransferMediasDownloader();
        }
        return mediasDownloader;
    }

    public synchronized ARDataTransferDataDownloader getARDataTransferDataDownloader()
    {
        if (dataDownloader == null)
        {
            dataDownloader = new ARDataTransferDataDownloader();
        }
        return dataDownloader;
    }

    public synchronized void dispose()
    {
        if (uploader != null)
        {
            uploader.dispose();
        }
        if (downloader != null)
        {
            downloader.dispose();
        }
        if (mediasDownloader != null)
        {
            mediasDownloader.dispose();
        }
        if (dataDownloader != null)
        {
            dataDownloader.dispose();
        }
        uploader = null;
        downloader = null;
        mediasDownloader = null;
        dataDownloader = null;
    }
}
