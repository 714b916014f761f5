// Stand-in for the in-app billing helper's Base64 (the billing helper is not available here). It
// decodes nothing: the only text decoded with it is the app's hidden store key, which stays
// hidden, so decode always fails with Base64DecoderException. Encoding is plain Base64.
package com.renrinix.freeflight3.ARInAppPurchase.util;

public class Base64
{
    private Base64()
    {
    }

    /**
     * Always throws, where the billing helper's Base64 decodes the text.
     */
    public static byte[] decode(String source) throws Base64DecoderException
    {
        throw new Base64DecoderException("decoding is not available in the billing stand-in");
    }

    public static String encode(byte[] source)
    {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
