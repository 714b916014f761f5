/*
 * Wraps an Android Bundle so that every read, write, removal and dump runs while holding the lock
 * on the inner bundle, which lets several threads share one instance. The inner bundle is created
 * once and never replaced, so it can serve as the lock.
 */
package com.renrinix.controller.devicecontrollers;

import android.os.Bundle;

import java.io.PrintWriter;

public class ARBundle {

    private final Bundle mBundle;

    public ARBundle()
    {
        mBundle = new Bundle();
    }

    public ARBundle(ARBundle b)
    {
        // Locks the source while copying so that no other thread can change it partway through the
        // copy.
        synchronized (b.mBundle)
        {
            mBundle = new Bundle(b.mBundle);
        }
    }

    public void putBundle(String key, Bundle b)
    {
        synchronized (mBundle)
        {
            mBundle.putBundle(key, b);
        }
    }

    public Bundle getBundle(String key)
    {
        synchronized (mBundle)
        {
            return mBundle.getBundle(key);
        }
    }

    public boolean containsKey(String key)
    {
        synchronized (mBundle)
        {
            return mBundle.containsKey(key);
        }
    }

    public void remove(String key)
    {
        synchronized (mBundle)
        {
            mBundle.remove(key);
        }
    }

    public boolean getBoolean(String key)
    {
        synchronized (mBundle)
        {
            return mBundle.getBoolean(key);
        }
    }

    public void clear()
    {
        synchronized (mBundle)
        {
            mBundle.clear();
        }
    }

    public void dump(PrintWriter writer)
    {
        synchronized (mBundle)
        {
            // Iteration runs under the lock so that puts or removals from other threads cannot
            // change the key set during the dump.
            for (String key : mBundle.keySet())
            {
                writer.print("key:"+ key +" value:" + mBundle.get(key) + "\n");
            }
        }
    }

}
