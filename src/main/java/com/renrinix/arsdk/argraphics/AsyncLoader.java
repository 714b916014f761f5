package com.renrinix.arsdk.argraphics;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Class defining an asynchronous loader.<br>
 */
public class AsyncLoader {

    private static final String TAG = "AsyncLoader";

    private static AsyncLoader mInstance = null;

    /**
     * The serial executor for background tasks.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Handler used to post runnables on the UI thread.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * AsyncLoader task request pending for each tag.
     */
    private final SimpleArrayMap<String, Future> mPendingRequests = new SimpleArrayMap<>();

    /**
     * Get the instance of the loader.
     * If the instance didn't exist, it will perform initialization.
     * @return the instance.
     */
    public static synchronized AsyncLoader getInstance() {
        if (mInstance == null) {
            mInstance = new AsyncLoader();
        }
        return mInstance;
    }

    /**
     * Default private constructor.
     * Used for singleton.
     */
    private AsyncLoader() {
    }

    /**
     * Shortcut method to post a runnable on the ui thread.
     * Useful for "callbacks".
     * @param uiTask the runnable to call.
     */
    public static void runOnUIThread(@NonNull Runnable uiTask) {
        getInstance().mUIHandler.post(uiTask);
    }

    /**
     * Shortcut method to submit a background task.
     * Using a task token, the old tasks with the same token are canceled.
     * @param loadingTask the new task to submit.
     * @param taskToken a unique token to describe this task.
     */
    public static void runOnBackgroundThread(@NonNull final Runnable loadingTask, @NonNull final String taskToken) {
        // store the instance
        final AsyncLoader instance_ = getInstance();

        // The executor is single-threaded, so tasks run one at a time in submission order.
        Future requestToCall = instance_.mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // run the task
                loadingTask.run();

                // onPost process, remove the associated request from the pending list
                synchronized (instance_.mPendingRequests) {
                    // This can remove a newer future stored under the same token after this task
                    // was submitted, so that newer task can no longer be cancelled by token.
                    instance_.mPendingRequests.remove(taskToken);
                }
            }
        });

        // cancel pending request, if any
        synchronized (instance_.mPendingRequests) {
            // The future is stored only after submit returns, so a fast task may run its removal
            // first and leave its finished future in the map; cancelling that later has no effect.
            Future oldRequest = instance_.mPendingRequests.put(taskToken, requestToCall);
            if (oldRequest != null) {
                // cancel but doesn't interrupt the thread
                oldRequest.cancel(false);
            }
        }
    }

    /**
     * Cancel a background task identified by its token.
     * A task that has already started is not interrupted.
     * @param taskToken the token used to find the task to cancel.
     */
    public static void cancelBackgroundTask(@NonNull final String taskToken) {
        // store the instance
        final AsyncLoader instance_ = getInstance();

        synchronized (instance_.mPendingRequests) {
            // look up the pending request
            Future oldRequest = instance_.mPendingRequests.get(taskToken);

            // An unknown token does nothing; the entry stays in the map until the old task's
            // wrapper would have removed it, and a cancelled task never runs that removal.
            if (oldRequest != null) {
                // cancel but doesn't interrupt the thread
                oldRequest.cancel(false);
            }
        }
    }
}
