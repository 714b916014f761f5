// Stand-in for the in-app billing helper IabHelper (the billing helper and the store app are not
// available here). It answers as a store where nothing has been bought: setup succeeds, the
// inventory holds no purchase and a purchase flow ends unpaid (billing unavailable). Only a test's
// own call to addPurchaseForTest puts an item in the inventory.
package com.renrinix.freeflight3.ARInAppPurchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Set<String> TEST_PURCHASES = new LinkedHashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;

    /**
     * Context and key are ignored; the billing helper's constructor keeps them to bind the store
     * service and check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey)
    {
    }

    /** For tests only: the inventories made from now on hold a purchase of this item. */
    public static synchronized void addPurchaseForTest(String sku)
    {
        TEST_PURCHASES.add(sku);
    }

    /** For tests only: drops the purchases added by addPurchaseForTest. */
    public static synchronized void clearPurchasesForTest()
    {
        TEST_PURCHASES.clear();
    }

    private static synchronized Inventory currentInventory()
    {
        Inventory inventory = new Inventory();
        for (String sku : TEST_PURCHASES)
        {
            inventory.addPurchase(new Purchase(sku));
        }
        return inventory;
    }

    /**
     * Always reports success without binding any store service, unlike the billing helper, whose
     * setup fails when billing is unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        setupDone = true;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener)
    {
        if (!setupDone)
        {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: queryInventory");
        }
        final Inventory inventory = currentInventory();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** No store can take payment here: the flow ends unpaid, or "already owned" for an owned item. */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
    {
        // Unlike the billing helper, no setup check is made and no store purchase screen is
        // started.
        final IabResult result = currentInventory().hasPurchase(sku)
                ? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku)
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: no store on this device");
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    public void dispose()
    {
        setupDone = false;
    }

    /** No purchase activity is ever started, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }
}
