package com.renrinix.arsdk.ardatatransfer;

public class ARDataTransferMediasDownloader {
}
