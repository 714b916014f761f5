/*
 * Connects an IMediaStore delete run to a listener. deleteMedias hands the store two observers:
 * one gets the current array of file operations, the other gets the final error status. Each array
 * is wrapped in a FileOperationList that is bound to the store's delete list provider and to this
 * same observer, so closing that list detaches the observer. close detaches both observers from
 * whatever providers the store returns at that moment, and skips any null provider.
 */
package com.renrinix.freeflight3.model;

import android.support.annotation.NonNull;

public class FileDeleteManager
{
    private final IObserver<FileOperation[]> fileOperationsObserver = new IObserver<FileOperation[]>()
    {
        @Override
        public void onChange(FileOperation[] object)
        {
            // Giving the list this same observer is what lets FileOperationList.close unregister
            // it from the delete list provider later.
            FileOperationList fileOperationList = new FileOperationList(mediaStore.getDeleteListProvider(), fileOperationsObserver, object);

            // A null listener is accepted; list updates are then wrapped but not delivered
            // anywhere.
            if (listener != null)
            {
                listener.onDeleteListLoaded(fileOperationList);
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
                // The status object is passed on as received; success or failure is left to the
                // listener to check through MediaStoreError.isSuccess.
                listener.onResult(object);
            }
        }
    };

    private final IMediaStore mediaStore;
    private final FileDeleteManagerListener listener;

    public FileDeleteManager(@NonNull IMediaStore store, FileDeleteManagerListener listener)
    {
        this.mediaStore = store;
        this.listener = listener;
    }

    public void deleteMedias(FileItem[] mediaItems)
    {
        mediaStore.deleteMedias(mediaItems, fileOperationsObserver, resultObserver);
    }

    public void cancelDelete()
    {
        mediaStore.cancelMediaDelete();
    }

    /**
     * The providers are fetched again here rather than stored, so a store that returns null for
     * either one simply gets nothing unregistered for it.
     */
    public void close()
    {
        ItemList.IProvider<FileOperation[]> deleteListProvider = mediaStore.getDeleteListProvider();
        if (deleteListProvider != null)
        {
            deleteListProvider.unregisterItemListObserver(fileOperationsObserver);
        }

        MediaStoreError.IProvider deleteErrorProvider = mediaStore.getDeleteErrorProvider();
        if (deleteErrorProvider != null)
        {
            deleteErrorProvider.unregisterErrorObserver(resultObserver);
        }
    }

    public interface FileDeleteManagerListener
    {
        void onDeleteListLoaded(FileOperationList downloadFileOperations);

        void onResult(MediaStoreError mediaStoreError);
    }
}
