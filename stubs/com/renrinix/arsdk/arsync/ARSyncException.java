package com.renrinix.arsdk.arsync;

public class ARSyncException extends Exception {
}
