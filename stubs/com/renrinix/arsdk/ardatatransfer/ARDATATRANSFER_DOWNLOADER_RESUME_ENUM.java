package com.renrinix.arsdk.ardatatransfer;

public enum ARDATATRANSFER_DOWNLOADER_RESUME_ENUM {
}
