/*
 * Connects a media store's list loading and storage size reporting to one listener. loadMediaList
 * registers three observers. The list observer rebuilds the cached MediaItemList on each update.
 * The per-object observer finds the matching item in that cache and notifies the item's own
 * observers. The error observer sends an OK status to onMediaNamesLoaded and any other status to
 * onError. close unregisters the list and error observers through the store's providers, skipping
 * null ones, and removes the size listener.
 */
package com.renrinix.freeflight3.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.armedia.ARMediaObject;

public class MassStorage
{

    /**
     * Latest list from the store, replaced on every update; mediaObjectObserver reads it, so
     * object changes that arrive before the first list are dropped.
     */
    private MediaItemList mediaItemList;

    private final IObserver<MediaItem[]> mediaListObserver = new IObserver<MediaItem[]>()
    {
        @Override
        public void onChange(MediaItem[] medias)
        {
            // A null array clears the cache, and the listener is then told with null, which
            // matches the Nullable parameter of onMediaListLoaded.
            if (medias == null)
            {
                mediaItemList = null;
            }
            else
            {
                // The new list carries this observer and the media list provider, so closing it
                // unregisters list updates.
                mediaItemList = new MediaItemList(mediaStore.getMediaListProvider(), mediaListObserver, medias);
            }

            if (listener != null)
            {
                listener.onMediaListLoaded(mediaItemList);
            }
        }
    };

    private final IMediaStore.StorageInfoListener storageInfoListener = new IMediaStore.StorageInfoListener()
    {
        @Override
        public void onStorageInfoChanged(int sizeInMBytes, int usedSizeInMBytes)
        {
            if (listener != null)
            {
                listener.onSizeInfoChanged(sizeInMBytes, usedSizeInMBytes);
            }
        }
    };

    private final IObserver<ARMediaObject> mediaObjectObserver = new IObserver<ARMediaObject>()
    {
        @Override
        public void onChange(ARMediaObject mediaObject)
        {
            if (mediaItemList != null)
            {
                // Lookup goes through ARMediaObject.equals; an object that is not in the cached
                // list is ignored.
                MediaItem mediaItem = mediaItemList.getItem(mediaObject);

                if (mediaItem != null)
                {
                    // The item is passed as the value, so observers registered through
                    // MediaItem.getThumbnail receive the updated item rather than null.
                    mediaItem.notifyChange(mediaItem);
                }
            }
        }
    };

    private final IObserver<MediaStoreError> mediaListErrorObserver = new IObserver<MediaStoreError>()
    {
        @Override
        public void onChange(MediaStoreError error)
        {
            if (listener != null)
            {
                // An OK status is reported as names loaded, not as an error.
                if (error.isSuccess())
                {
                    listener.onMediaNamesLoaded();
                }
                else
                {
                    listener.onError(error);
                }
            }
        }
    };

    private final IMediaStore mediaStore;
    private final MassStorageListener listener;

    public MassStorage(@NonNull IMediaStore controller, MassStorageListener listener)
    {
        this.mediaStore = controller;
        this.listener = listener;
    }

    public void loadMediaList()
    {
        mediaStore.loadMedias(mediaListObserver, mediaObjectObserver, mediaListErrorObserver);
    }

    public void cancelLoading()
    {
        mediaStore.cancelMediaLoading();
    }

    public void loadStorageSizeInfo()
    {
        // Size updates keep reaching the listener until close removes storageInfoListener.
        mediaStore.loadSizeInfo(storageInfoListener);
    }

    public void close()
    {
        ItemList.IProvider<MediaItem[]> mediaListProvider = mediaStore.getMediaListProvider();
        if (mediaListProvider != null)
        {
            mediaListProvider.unregisterItemListObserver(mediaListObserver);
        }

        MediaStoreError.IProvider mediaListErrorProvider = mediaStore.getMediaListErrorProvider();
        if (mediaListErrorProvider != null)
        {
            mediaListErrorProvider.unregisterErrorObserver(mediaListErrorObserver);
        }

        mediaStore.unregisterSizeInfoListener(storageInfoListener);
    }

    public interface MassStorageListener
    {
        void onMediaListLoaded(@Nullable MediaItemList mediaItemList);

        void onError(MediaStoreError error);

        void onMediaNamesLoaded();

        void onSizeInfoChanged(int totalSize, int usedSizeInMBytes);
    }
}
