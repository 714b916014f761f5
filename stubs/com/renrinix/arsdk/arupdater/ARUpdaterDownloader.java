package com.renrinix.arsdk.arupdater;

public class ARUpdaterDownloader {
}
