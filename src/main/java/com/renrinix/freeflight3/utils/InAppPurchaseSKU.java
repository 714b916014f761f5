/*
 * Holds the product identifier string for the flight plan purchase.
 */
package com.renrinix.freeflight3.utils;

public class InAppPurchaseSKU
{
    public final static String FLIGHTPLAN_SKU = "com.renrinix.freeflight3.flightplan";
}
