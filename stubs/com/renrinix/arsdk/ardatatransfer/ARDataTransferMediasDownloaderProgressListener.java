package com.renrinix.arsdk.ardatatransfer;

public interface ARDataTransferMediasDownloaderProgressListener {
}
