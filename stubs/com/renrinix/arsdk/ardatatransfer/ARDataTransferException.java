package com.renrinix.arsdk.ardatatransfer;

public class ARDataTransferException extends Exception {
}
