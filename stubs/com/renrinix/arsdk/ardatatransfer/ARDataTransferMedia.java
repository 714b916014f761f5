package com.renrinix.arsdk.ardatatransfer;

public class ARDataTransferMedia {
}
