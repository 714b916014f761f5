package com.renrinix.arsdk.arsync;

public class ARSyncMacgyverUploader {
}
