/*
 * Loads academy user info into an observer and exposes the provider used to unregister it, both on
 * the UI thread.
 */
package com.renrinix.freeflight3.ARWelcome.academy;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.renrinix.freeflight3.model.IObserver;

public interface IAcademyStore {
    @UiThread
    void loadUserInfo(@NonNull IObserver<AcademyUserInfo> observer);

    @UiThread
    AcademyUserInfo.IProvider getAcademyUserInfoProvider();
}
