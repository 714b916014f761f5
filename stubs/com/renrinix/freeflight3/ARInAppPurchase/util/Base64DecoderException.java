// Stand-in for the in-app billing helper's Base64DecoderException (the billing helper is not
// available here).
package com.renrinix.freeflight3.ARInAppPurchase.util;

public class Base64DecoderException extends Exception
{
    public Base64DecoderException(String message)
    {
        super(message);
    }
}
