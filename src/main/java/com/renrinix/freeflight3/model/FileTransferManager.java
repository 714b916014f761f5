/*
 * Connects an IMediaStore transfer run to a listener. transferMedias gives the store two
 * observers: one receives each updated array of file operations, the other receives the outcome as
 * a MediaStoreError. Every array is wrapped in a FileOperationList that carries the store's
 * transfer list provider and this same observer, so closing that list unregisters the observer.
 * close unregisters both observers from the providers the store returns when it is called, and
 * skips a provider that is null.
 */
package com.renrinix.freeflight3.model;

import android.support.annotation.NonNull;

public class FileTransferManager
{
    private final IObserver<FileOperation[]> fileOperationsObserver = new IObserver<FileOperation[]>()
    {
        @Override
        public void onChange(FileOperation[] object)
        {
            // The same observer instance is passed in so that FileOperationList.close can later
            // remove it from the transfer list provider.
            FileOperationList fileOperationList = new FileOperationList(mediaStore.getTransferListProvider(), fileOperationsObserver, object);

            // With a null listener, updates are still wrapped but reach no one.
            if (listener != null)
            {
                listener.onTransferListLoaded(fileOperationList);
            }
        }
    };

    private final IObserver<MediaStoreError> resultObserver = new IObserver<MediaStoreError>()
    {
        @Override
        public void onChange(MediaStoreError object)
        {
            if (listener != null)
            {
                // Success and failure arrive on the same callback; the listener has to tell them
                // apart with isSuccess.
                listener.onResult(object);
            }
        }
    };

    private final IMediaStore mediaStore;
    private final FileManagerListener listener;

    public FileTransferManager(@NonNull IMediaStore store, FileManagerListener listener)
    {
        this.mediaStore = store;
        this.listener = listener;
    }

    public void transferMedias(FileItem[] mediaItems)
    {
        mediaStore.transferMedias(mediaItems, fileOperationsObserver, resultObserver);
    }

    public void cancelTransfer()
    {
        mediaStore.cancelMediaTransfer();
    }

    /**
     * Providers are looked up at call time rather than kept, so close works on whatever the store
     * currently exposes.
     */
    public void close()
    {
        ItemList.IProvider<FileOperation[]> transferListProvider = mediaStore.getTransferListProvider();
        if (transferListProvider != null)
        {
            transferListProvider.unregisterItemListObserver(fileOperationsObserver);
        }

        MediaStoreError.IProvider transferErrorProvider = mediaStore.getTransferErrorProvider();
        if (transferErrorProvider != null)
        {
            transferErrorProvider.unregisterErrorObserver(resultObserver);
        }
    }

    public interface FileManagerListener
    {
        void onTransferListLoaded(FileOperationList transferFileOperations);

        void onResult(MediaStoreError mediaStoreError);
    }
}
