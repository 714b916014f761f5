package com.renrinix.arsdk.arupdater;

public class ARUpdaterException extends Exception {
}
