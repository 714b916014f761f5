package com.renrinix.arsdk.ardatatransfer;

public class ARDataTransferUploader {
}
