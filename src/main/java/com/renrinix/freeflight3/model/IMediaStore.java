/*
 * Contract for a media store that loads media lists, deletes and transfers files, and reports
 * storage size. Each long task takes one observer for its results and one for its error status.
 * Each task also has provider getters, and those providers are the objects through which the
 * observers are unregistered later.
 */
package com.renrinix.freeflight3.model;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.armedia.ARMediaObject;

public interface IMediaStore
{
    interface StorageInfoListener
    {
        /**
         * Both values are whole megabytes passed as int.
         */
        void onStorageInfoChanged(int sizeInMBytes, int usedSizeInMBytes);
    }

    /**
     * The second observer receives single media objects as they change; MassStorage uses it to
     * notify the matching MediaItem.
     */
    void loadMedias(IObserver<MediaItem[]> listObserver, IObserver<ARMediaObject> mediaObserver, IObserver<MediaStoreError> errorObserver);

    void deleteMedias(FileItem[] mediaItems, IObserver<FileOperation[]> resultObserver, IObserver<MediaStoreError> errorObserver);

    void transferMedias(FileItem[] mediaItems, IObserver<FileOperation[]> resultObserver, IObserver<MediaStoreError> errorObserver);

    void cancelMediaLoading();

    void cancelMediaDelete();

    void cancelMediaTransfer();

    /**
     * Paired with unregisterSizeInfoListener, which MassStorage.close calls with the same listener
     * instance.
     */
    void loadSizeInfo(@NonNull StorageInfoListener listener);

    void unregisterSizeInfoListener(@NonNull IMediaStore.StorageInfoListener listener);

    MediaStoreError.IProvider getMediaListErrorProvider();

    ItemList.IProvider<MediaItem[]> getMediaListProvider();

    /**
     * The delete and transfer getters are the objects that FileDeleteManager and
     * FileTransferManager use when they close.
     */
    ItemList.IProvider<FileOperation[]> getDeleteListProvider();

    MediaStoreError.IProvider getDeleteErrorProvider();

    ItemList.IProvider<FileOperation[]> getTransferListProvider();

    MediaStoreError.IProvider getTransferErrorProvider();
}
