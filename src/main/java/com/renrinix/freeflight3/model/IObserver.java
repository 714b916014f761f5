package com.renrinix.freeflight3.model;

/**
 * Simple interface to notify about certain events. It can be registered by {@link SuspendableObservable#registerObserver(IObserver)}
 * in order to be notified about changes. Notification is done by the means of the {@link #onChange(Object)} callback.
 *
 * @param <T> The type of observed entity.
 */
public interface IObserver<T>
{
    /**
     * Callback notifying an instance's the change.
     *
     * @param object An instance of the observed entity.
     */
    void onChange(T object);
}
