package com.renrinix.arsdk.ardatatransfer;

public enum ARDATATRANSFER_UPLOADER_RESUME_ENUM {
}
