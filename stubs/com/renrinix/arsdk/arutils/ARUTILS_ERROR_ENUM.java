package com.renrinix.arsdk.arutils;

public enum ARUTILS_ERROR_ENUM {
}
