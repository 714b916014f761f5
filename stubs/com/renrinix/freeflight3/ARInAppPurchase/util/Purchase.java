// Stand-in for the in-app billing helper's Purchase (the billing helper is not available here):
// an item the user owns.
package com.renrinix.freeflight3.ARInAppPurchase.util;

public class Purchase
{
    private final String sku;

    /**
     * Keeps only the item, no token or signature.
     */
    Purchase(String sku)
    {
        this.sku = sku;
    }

    public String getSku()
    {
        return sku;
    }

    @Override
    public String toString()
    {
        return "Purchase: " + sku;
    }
}
