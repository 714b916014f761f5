package com.renrinix.arsdk.arupdater;

public interface ARUpdaterPlfUploadProgressListener {
}
