package com.renrinix.arsdk.arsync;

public class ARSyncEphemerisUploader {
}
