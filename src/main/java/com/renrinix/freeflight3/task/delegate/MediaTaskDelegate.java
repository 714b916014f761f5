/*
 * MediaTask calls execute on its background thread with a downloader that is null after failed
 * setup, then postUpdate with published progress and postResult with the outcome, both on the UI
 * thread.
 */
package com.renrinix.freeflight3.task.delegate;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.freeflight3.task.MediaTask;

public interface MediaTaskDelegate {
    ARDATATRANSFER_ERROR_ENUM execute(MediaTask.MediaTaskActionListener task, ARDataTransferMediasDownloader downloader);
    void postUpdate(MediaTask.ProgressResult... values);
    void postResult(ARDATATRANSFER_ERROR_ENUM result, boolean cancelled);
}
