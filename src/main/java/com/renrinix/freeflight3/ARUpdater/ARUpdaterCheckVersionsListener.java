/*
 * Callback that receives the list of ProductItem entries with available update versions.
 */
package com.renrinix.freeflight3.ARUpdater;

import java.util.ArrayList;

public interface ARUpdaterCheckVersionsListener {

    void onUpdateVersionAvailable(ArrayList<ProductItem> versions);
}
