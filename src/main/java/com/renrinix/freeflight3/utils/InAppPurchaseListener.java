/*
 * Callback fired after in-app purchase state has been updated.
 */
package com.renrinix.freeflight3.utils;

public interface InAppPurchaseListener
{
    public void onInAppPurchaseUpdated();
}
