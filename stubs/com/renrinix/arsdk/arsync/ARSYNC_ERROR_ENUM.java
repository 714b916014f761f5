package com.renrinix.arsdk.arsync;

public enum ARSYNC_ERROR_ENUM {
}
