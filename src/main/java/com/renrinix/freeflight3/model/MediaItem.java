/*
 * Observable wrapper around one ARMediaObject that exposes its name, type, size, dates, path and
 * thumbnail. Observers registered while the thumbnail is still missing are notified later through
 * the observable base, as MassStorage does when the store reports a change to the matching media
 * object. Closing happens once: it runs doClose, sends a last null notification and drops every
 * observer.
 */
package com.renrinix.freeflight3.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;

public class MediaItem extends SuspendableObservable<MediaItem>
{
    protected final ARMediaObject mediaObject;

    private boolean mClosed;

    public MediaItem(@NonNull ARMediaObject mediaObject)
    {
        this.mediaObject = mediaObject;
    }

    /**
     * Repeat calls do nothing; doClose runs before the final notification, and the observers are
     * cleared only after it.
     */
    public final void close()
    {
        if (!mClosed)
        {
            mClosed = true;
            doClose();
            notifyChange();
            clearObservers();
        }
    }

    /**
     * Empty hook for subclasses, run inside close before observers are notified.
     */
    protected void doClose()
    {

    }

    public boolean isClosed()
    {
        return mClosed;
    }

    /**
     * Registers the observer only while the thumbnail is null, so the caller gets null now and a
     * notification once the item is notified of a change; once the thumbnail is set, it is
     * returned with no registration.
     */
    public Drawable getThumbnail(IObserver observer)
    {
        if (mediaObject.thumbnail == null)
        {
            registerObserver(observer);
        }

        return mediaObject.thumbnail;
    }

    /**
     * Reads the thumbnail without registering anything, so a null result brings no later
     * notification.
     */
    public Drawable getThumbnail()
    {
        return mediaObject.thumbnail;
    }

    public boolean isVideo()
    {
        return mediaObject.getMediaType() == MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO;
    }

    public boolean isPhoto()
    {
        return mediaObject.getMediaType() == MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO;
    }

    public boolean contains(ARMediaObject mediaObject)
    {
        // MediaItemList.getItem relies on this equality test to match store updates to items.
        return this.mediaObject.equals(mediaObject);
    }

    public String getName()
    {
        return mediaObject.name;
    }

    public String getProductId()
    {
        return mediaObject.productId;
    }

    public ARDISCOVERY_PRODUCT_ENUM getProduct()
    {
        return mediaObject.product;
    }

    public double getSize()
    {
        return mediaObject.getSize();
    }

    public String getRunDate()
    {
        return mediaObject.getRunDate();
    }

    public String getDate()
    {
        return mediaObject.getDate();
    }

    public String getPath()
    {
        return mediaObject.getFilePath();
    }

    public ARMediaObject getMediaObject()
    {
        return mediaObject;
    }
}
