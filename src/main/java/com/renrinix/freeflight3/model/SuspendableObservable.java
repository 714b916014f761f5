/*
 * Keeps an insertion-ordered set of observers, guarded by a lock, and notifies them either with a
 * value or with null. Notifications can be suspended; while suspended, each notify call only
 * records that one is pending, and resuming sends a single null notification in its place. Each
 * notify copies the set under its lock and calls the observers outside it, so an observer may
 * register or unregister during its callback without disturbing the loop.
 */
package com.renrinix.freeflight3.model;

import android.support.annotation.NonNull;

import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Set;

public class SuspendableObservable<T>
{
    /**
     * LinkedHashSet keeps notification order equal to registration order and ignores a second
     * registration of the same observer.
     */
    @NonNull
    private final Set<IObserver<T>> mObservers = new LinkedHashSet<>();

    private boolean mNotifySuspended;
    private boolean mNotifyPending;

    public void registerObserver(@NonNull IObserver<T> observer)
    {
        synchronized (mObservers)
        {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(@NonNull IObserver<T> observer)
    {
        synchronized (mObservers)
        {
            mObservers.remove(observer);
        }
    }

    public boolean hasObservers()
    {
        synchronized (mObservers)
        {
            return !mObservers.isEmpty();
        }
    }

    public void clearObservers()
    {
        synchronized (mObservers)
        {
            mObservers.clear();
        }
    }

    public void notifyChange()
    {
        IObserver[] snapshot = null;
        synchronized (mObservers)
        {
            if (mNotifySuspended)
            {
                mNotifyPending = true;
            }
            else
            {
                // Copying under the lock and calling outside it means an observer removed during
                // this round may still receive this one call.
                snapshot = mObservers.toArray(new IObserver[mObservers.size()]);

            }
        }

        if (snapshot != null)
        {
            for (IObserver observer : snapshot)
            {
                observer.onChange(null);
            }
        }
    }

    /**
     * A call made while suspended loses its value, because resumeNotification replays with
     * notifyChange(), so observers get null instead.
     */
    public void notifyChange(T object)
    {
        IObserver[] snapshot = null;
        synchronized (mObservers)
        {
            if (mNotifySuspended)
            {
                mNotifyPending = true;
            }
            else
            {
                snapshot = mObservers.toArray(new IObserver[mObservers.size()]);

            }
        }

        if (snapshot != null)
        {
            for (IObserver<T> observer : snapshot)
            {
                observer.onChange(object);
            }
        }
    }

    public void suspendNotification()
    {
        mNotifySuspended = true;
    }

    /**
     * Several notifications made during one suspension collapse into one; for example, three
     * notify calls while suspended give one null callback on resume.
     */
    public void resumeNotification()
    {
        mNotifySuspended = false;
        if (mNotifyPending)
        {
            mNotifyPending = false;
            notifyChange();
        }
    }

    public void dumpObservers(@NonNull PrintWriter writer, @NonNull String prefix, @NonNull Set<String> args)
    {
        // Output appears only when args contains "o" and at least one observer is registered; each
        // observer is written using its toString.
        if (args.contains("o"))
        {
            if (!mObservers.isEmpty())
            {
                writer.write(prefix + "Observers (" + mObservers.size() + "):\n");
                for (IObserver observer : mObservers)
                {
                    writer.write(prefix + "\t" + observer + "\n");
                }
            }
        }
    }
}
