// Stand-in for the in-app billing helper's Inventory (the billing helper is not available here):
// the items the user owns, as answered by the stand-in IabHelper.
package com.renrinix.freeflight3.ARInAppPurchase.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
    /**
     * Holds only purchases; the billing helper's Inventory also keeps each item's store details.
     */
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory()
    {
    }

    void addPurchase(Purchase purchase)
    {
        purchases.put(purchase.getSku(), purchase);
    }

    /** The purchase of this item, or null when the user does not own it. */
    public Purchase getPurchase(String sku)
    {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return purchases.containsKey(sku);
    }
}
