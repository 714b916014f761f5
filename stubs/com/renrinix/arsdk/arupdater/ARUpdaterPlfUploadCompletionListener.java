package com.renrinix.arsdk.arupdater;

public interface ARUpdaterPlfUploadCompletionListener {
}
