// Stand-in for the in-app billing helper's Security (the billing helper and the store are not
// available here): no purchase signature can be checked against the store key, so every purchase
// is refused.
package com.renrinix.freeflight3.ARInAppPurchase.util;

import android.util.Log;

public class Security
{
    private static final String TAG = "IABUtil/Security";
    private static boolean debugMode;

    private Security()
    {
    }

    public static void setDebugMode(boolean debug)
    {
        debugMode = debug;
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        if (debugMode)
        {
            Log.d(TAG, "purchase refused: no store key to verify the signature");
        }
        // Always refuses, where the billing helper checks the signature against the store key.
        return false;
    }
}
