/*
 * Keeps the listeners that want a remote's events. Registering the same listener twice keeps only
 * one entry.
 */
package com.renrinix.freeflight3;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A handheld remote paired with the phone: the piloting screens register here to hear its buttons
 * and sticks. A remote is a device; the app holds none until one is paired, and screens then take
 * their no-remote path.
 */
public class RemoteController
{
    /**
     * A copy-on-write list can be changed from any thread, and each reader sees a snapshot of it.
     */
    private final CopyOnWriteArrayList<OnRemoteListener> listeners = new CopyOnWriteArrayList<>();

    public void register(OnRemoteListener listener)
    {
        // A listener already in the list is not added again.
        listeners.addIfAbsent(listener);
    }

    public void unregister(OnRemoteListener listener)
    {
        // Removing a listener that is not in the list does nothing.
        listeners.remove(listener);
    }
}
