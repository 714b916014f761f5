package com.renrinix.arsdk.armedia;

public enum MEDIA_TYPE_ENUM {
}
