/*
 * Adapts an IAcademyStore to a listener that takes three counts. loadUserInfo hands the single
 * observer to the store, and each non-null AcademyUserInfo it delivers is split into product,
 * local and academy counts. close unregisters that same observer from the store's provider when
 * one exists. Null infos are ignored, and so are deliveries when there is no listener.
 */
package com.renrinix.freeflight3.ARWelcome.academy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.renrinix.freeflight3.model.IObserver;

public class AcademyStorage {
    private final IAcademyStore academyStore;
    private final AcademyStorageListener listener;
    private final IObserver<AcademyUserInfo> observer = new IObserver<AcademyUserInfo>() {
        @Override
        public void onChange(@Nullable AcademyUserInfo academyUserInfo) {
            if (academyUserInfo != null && listener != null) {
                // The argument order is product, local, academy, matching the listener interface
                // rather than the field order.
                listener.onUserInfoChanged(academyUserInfo.productFileCount, academyUserInfo.localFileCount, academyUserInfo.academyFileCount);
            }
        }
    };

    public AcademyStorage(@NonNull IAcademyStore academyStore, @Nullable AcademyStorageListener listener) {
        this.academyStore = academyStore;
        this.listener = listener;
    }

    public void loadUserInfo() {
        academyStore.loadUserInfo(observer);
    }

    public void close() {
        AcademyUserInfo.IProvider academyUserInfoProvider = academyStore.getAcademyUserInfoProvider();
        if (academyUserInfoProvider != null) {
            academyUserInfoProvider.unregisterObserver(observer);
        }
    }

    public interface AcademyStorageListener {
        @UiThread
        void onUserInfoChanged(int productCount, int localFileCount, int academyFileCount);
    }
}
