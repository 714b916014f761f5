/*
 * Runs a repeating tick on its own HandlerThread, reporting progress from the current time up to
 * totalTime in period steps to registered listeners. start, pause, resume and forceToCurrentTime
 * post or remove the single taskRunnable on the worker handler. taskRunnable reads the time under
 * mVariableLock, notifies listeners and reschedules itself only while the state is Running. State
 * changes go through updateState under mStateLock, which both the caller and the worker thread
 * take, and the save/restore pair with checkAutoStart lets a running timer start again after
 * recreation.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashSet;

public class ARTimer {

    private static final String TAG = ARTimer.class.getSimpleName();

    public interface onTimerProcessChangedListener {
        /**
         * @param progress current progress[0-1.0f]
         * @param currentTime current time of time, we can calculate string for display
         */
        public void onTimerProgressChanged(float progress, long currentTime);
    }

    private enum Timer_State_Enum {
        Init, Running, Paused, Stopped
    }

    /**
     * The state is stored as its enum ordinal, so reordering Timer_State_Enum changes what saved
     * values map back to.
     */
    private static final String Save_Instance_Current_Time_Key = "Save_Instance_Current_Time_Key";
    private static final String Save_Instance_State_Enum_Key = "Save_Instance_State_Enum_Key";


    private HandlerThread workerThred;
    private Handler workerHandle;
    private long totalTime;
    private long period;

    private long currentTime;

    // WARNING : stateEnum is shared by both threads!
    private boolean needAutoStart = false;
    /**
     * Read and changed only while holding mStateLock, and updateState is its single writer.
     */
    private Timer_State_Enum stateEnum;
    private final Object mStateLock = new Object();
    private final Object mVariableLock = new Object();


    /**
     * The state is recorded before pausing, so a timer that was Running is saved as Running.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(Save_Instance_Current_Time_Key, getCurrentTime());

        synchronized (mStateLock) {
            outState.putInt(Save_Instance_State_Enum_Key, stateEnum.ordinal());
        }

        pause();
    }

    /**
     * Only the time is restored; the saved state just sets needAutoStart while stateEnum keeps its
     * constructor value Init, so checkAutoStart goes through start's Init branch and continues
     * from the restored time.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setCurrentTime(savedInstanceState.getLong(Save_Instance_Current_Time_Key, 0));
            int stateInt = savedInstanceState.getInt(Save_Instance_State_Enum_Key, 0);
            Timer_State_Enum state = Timer_State_Enum.values()[stateInt];

            needAutoStart = (state == Timer_State_Enum.Running);
        }
    }


    /**
     * Timer initialization
     *
     * @param period Timer period in ms
     * @param totalTime The total time on ms
     */
    public ARTimer(long period, long totalTime) {
        this.period = period;
        this.totalTime = totalTime;

        listeners = new HashSet<onTimerProcessChangedListener>();

        updateState(Timer_State_Enum.Init);
    }

    /**
     * Initialization with default period: 1000ms
     * @param totalTime : The total time on ms
     */
    public ARTimer(long totalTime) {
        this(1000, totalTime);
    }

    public ARTimer() {
        this(1000, 1000);
    }

    /**
     * Builds a new thread and handler whenever none exists or the old one has quit, for example
     * after dispose.
     */
    private void initThrad() {
        if (workerThred == null || !workerThred.isAlive()) {
            workerThred = new HandlerThread("ARTimer");
            workerThred.start();
            workerHandle = new Handler(workerThred.getLooper());
        }
    }

    private HashSet<onTimerProcessChangedListener> listeners;

    /**
     * Only Running refuses a listener; Paused falls to the default branch and is accepted, and a
     * listener already in the set is not added twice.
     */
    public void addTimerTaskListerner(onTimerProcessChangedListener listener) {
        synchronized (mStateLock) {
            switch (stateEnum) {
            case Running:
                Log.e(TAG, "Can't add Time task when Running");
                return;
            case Init:
            case Stopped:
            default:
                listeners.add(listener);
                break;

            }
        }
    }

    /**
     * run is synchronized on this Runnable, which forceToCurrentTime and dispose also lock, so a
     * seek cannot interleave with a tick in progress.
     */
    private final Runnable taskRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            long mCurrentTime = getCurrentTime();
            long mTotalTime = getTotalTime();
            long mPeriod = getPeriod();

            if (listeners != null) {
                for (onTimerProcessChangedListener listener : listeners) {
                    // With period 1000 and totalTime 2500 the ticks report 0, 0.4 and 0.8, then
                    // the time is clamped to 2500 and the last tick reports 1.0 and stops.
                    listener.onTimerProgressChanged((float) mCurrentTime / (float) mTotalTime,
                            mCurrentTime);
                }
            }

            if (mCurrentTime == mTotalTime) {
                updateState(Timer_State_Enum.Stopped);
            } else {
                synchronized (mStateLock) {
                    // check if there is a pause request
                    switch (stateEnum) {
                    case Running:
                        // The time is advanced before reposting, and because the state is checked
                        // under the lock, a pause that already removed callbacks is not undone by
                        // a new post.
                        setCurrentTime(mCurrentTime + mPeriod <= mTotalTime ? mCurrentTime + mPeriod
                                : mTotalTime);
                        workerHandle.postDelayed(this, mPeriod);
                        break;
                    case Stopped:
                        // A Stopped state seen before totalTime is reached becomes Paused and the
                        // tick chain ends.
                        updateState(Timer_State_Enum.Paused);
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    };

    private void releaseThreads() {
        Log.v(TAG, "releaseThreads");
        if (workerThred != null) {
            workerThred.quit();
            workerThred = null;
        }
    }

    // Should not use it for direct change State
    private void updateState(Timer_State_Enum newState) {
        synchronized (mStateLock) {
            switch (newState) {
            case Running:
            case Stopped:
            case Paused:
            case Init:
                break;
            default:
                Log.e(TAG, "case " + newState + " not handled");
                break;
            }
            stateEnum = newState;
        }
    }

    /**
     * Paused delegates to resume, Running is ignored, and Stopped falls through into Init after
     * resetting the time to 0, so a finished timer restarts from the beginning with an immediate
     * first tick.
     */
    public void start() {
        if (listeners == null && listeners.isEmpty())
            throw new IllegalArgumentException("NO timer task to Run");
        
        synchronized (mStateLock) {

            switch (stateEnum) {
            case Running:
                Log.i(TAG, "Timer is Running, don't need start.");
                break;
            case Paused:
                resume();
                break;
            case Stopped:
                setCurrentTime(0);
            case Init:
                // Init for start---- BEGIN
                initThrad();
                // Init for start---- END
                workerHandle.removeCallbacks(taskRunnable);
                workerHandle.post(taskRunnable);
                updateState(Timer_State_Enum.Running);
                break;
            default:
                break;

            }
        }

    }

    /**
     * Removing the pending tick ends the chain; the time stays where the last tick left it.
     */
    public void pause() {
        synchronized (mStateLock) {
            switch (stateEnum) {
            case Running:
                workerHandle.removeCallbacks(taskRunnable);

                updateState(Timer_State_Enum.Paused);
                break;
            default:
                break;
            }
        }
    }

    public void resume() {
        synchronized (mStateLock) {
            switch (stateEnum) {
            case Paused:
                // The first tick after resuming waits a full period, since the time was already
                // advanced by the tick before the pause.
                workerHandle.postDelayed(taskRunnable, period);

                updateState(Timer_State_Enum.Running);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Values outside 0..totalTime are ignored; the new time is reported at once whatever the
     * state, and the tick only reschedules itself if the state is Running.
     */
    public void forceToCurrentTime(long newTime) {
        if (newTime >= 0 && newTime <= totalTime) {
            synchronized (taskRunnable) {
                initThrad();
                workerHandle.removeCallbacks(taskRunnable);
                setCurrentTime(newTime);
                workerHandle.post(taskRunnable);
            }
        }
    }

    public void checkAutoStart() {
        if (needAutoStart) {
            start();
        }
    }

    public void setCurrentTime(long newCurrentTime) {
        synchronized (mVariableLock) {
            currentTime = newCurrentTime;
        }
    }

    public long getCurrentTime() {
        synchronized (mVariableLock) {
            return currentTime;
        }
    }

    public long getPeriod() {
        synchronized (mVariableLock) {
            return this.period;
        }
    }

    public void setPeriod(long period) {
        synchronized (mVariableLock) {
            this.period = period;
        }
    }

    public long getTotalTime() {
        synchronized (mVariableLock) {
            return totalTime;
        }
    }

    public void setTotalTime(long totalTime) {
        synchronized (mVariableLock) {
            this.totalTime = totalTime;
        }
    }

    /**
     * Pending ticks are removed, then listener clearing and thread shutdown are posted so they run
     * on the worker thread after any tick in progress; nothing happens if no handler was ever
     * created.
     */
    public void dispose() {
        synchronized (taskRunnable) {
            if (workerHandle != null) {
                workerHandle.removeCallbacks(taskRunnable);

                workerHandle.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listeners != null) {
                            listeners.clear();
                        }
                        releaseThreads();
                        
                    }
                });
            }
             
        }
    }

}
