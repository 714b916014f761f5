package com.renrinix.arsdk.arupdater;

public enum ARUPDATER_ERROR_ENUM {
}
