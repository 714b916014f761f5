package com.renrinix.arsdk.ardatatransfer;

public enum ARDATATRANSFER_ERROR_ENUM {
}
