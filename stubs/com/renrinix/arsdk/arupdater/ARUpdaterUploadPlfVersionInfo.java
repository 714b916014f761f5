package com.renrinix.arsdk.arupdater;

public class ARUpdaterUploadPlfVersionInfo {
}
