/*
 * Declares what a product-specific settings page manager must supply: adding its page classes for
 * a product, setting up the fragment at a page index, reporting which page indexes are
 * transparent, resetting settings and handling a device disconnection.
 */
package com.renrinix.freeflight3.settings.generic;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import java.util.List;

public interface GenericSettingsPageManager {

    void addPages(@NonNull List<Class<? extends ARFragment>> pagesList, ARDISCOVERY_PRODUCT_ENUM product);

    boolean onPageInit(@NonNull List<Class<? extends ARFragment>> pages, int index, @NonNull ARFragment fragment, @NonNull Bundle savedInstanceState);

    List<Integer> getTransparentPageIndexes();

    void resetSettings(@NonNull Context activity);

    void handleDeviceDisconnection(@NonNull MainARActivity activity);
}
