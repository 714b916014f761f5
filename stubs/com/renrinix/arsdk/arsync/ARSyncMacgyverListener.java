package com.renrinix.arsdk.arsync;

public interface ARSyncMacgyverListener {
}
