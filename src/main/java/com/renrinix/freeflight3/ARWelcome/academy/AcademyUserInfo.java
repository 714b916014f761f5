/*
 * Holds three file counts in which -1 means unknown; the reset methods return a count to that
 * state. IProvider lets an observer be unregistered.
 */
package com.renrinix.freeflight3.ARWelcome.academy;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.renrinix.freeflight3.model.IObserver;

public class AcademyUserInfo {
    public int productFileCount = -1;
    public int academyFileCount = -1;
    public int localFileCount = -1;

    /**
     * The parameter order is product, local, academy, which differs from the field declaration
     * order.
     */
    public AcademyUserInfo(int productFileCount, int localFileCount, int academyFileCount) {
        this.localFileCount = localFileCount;
        this.academyFileCount = academyFileCount;
        this.productFileCount = productFileCount;
    }

    public void resetProductFileCount() {
        productFileCount = -1;
    }

    public void resetAcademyFileCount() {
        academyFileCount = -1;
    }

    public interface IProvider {
        @UiThread
        void unregisterObserver(@NonNull IObserver<AcademyUserInfo> observer);
    }
}
