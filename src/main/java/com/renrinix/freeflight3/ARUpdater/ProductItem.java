/*
 * Holds one product's update entry: the product, the server and last user version strings, a fixed
 * ready flag, and a checked flag.
 */
package com.renrinix.freeflight3.ARUpdater;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

public class ProductItem {

    public final boolean readyToUpdate;
    public final ARDISCOVERY_PRODUCT_ENUM product;
    /**
     * The only mutable field; it starts true for every new item.
     */
    public boolean isChecked;
    public final String serverVersion;
    public final String lastUserVersion;

    /**
     * Construct the item using the Parrot product
     * @param product the product to store
     */
    public ProductItem(final ARDISCOVERY_PRODUCT_ENUM product, final String serverVersion, final String lastUserVersion, final boolean ready) {
        this.product = product;
        isChecked = true;
        this.serverVersion = serverVersion;
        this.lastUserVersion = lastUserVersion;
        this.readyToUpdate = ready;
    }
}
