/*
 * Stand-in for the SDK's device discovery library (ardiscovery): the products. The values of the
 * real products run from 0 to ARDISCOVERY_PRODUCT_MAX - 1 (callers index arrays and bit masks
 * with them); NSNETSERVICE and BLESERVICE, after MAX, stand for the network a product is reached
 * through (see ARDiscoveryService.getProductNetworkFromProduct). Each product carries its product
 * ID (the numbers the app's resources are named after, e.g. 0x0901 for the quadcopter), its
 * displayed name and its family.
 */
package com.renrinix.arsdk.ardiscovery;

import java.util.HashMap;

public enum ARDISCOVERY_PRODUCT_ENUM
{
    eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, 0, "", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MAX),
    ARDISCOVERY_PRODUCT_ARDRONE(0, 0x0901, "Quadcopter", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_ARDRONE),
    ARDISCOVERY_PRODUCT_JS(1, 0x0902, "Jumping Robot", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_JS),
    ARDISCOVERY_PRODUCT_SKYCONTROLLER(2, 0x0903, "Remote Controller", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_SKYCONTROLLER),
    ARDISCOVERY_PRODUCT_JS_EVO_LIGHT(3, 0x0905, "Jumping Robot Night", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_JS),
    ARDISCOVERY_PRODUCT_JS_EVO_RACE(4, 0x0906, "Jumping Robot Race", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_JS),
    ARDISCOVERY_PRODUCT_BEBOP_2(5, 0x090c, "Quadcopter 2", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_ARDRONE),
    ARDISCOVERY_PRODUCT_EVINRUDE(6, 0x090e, "Fixed Wing", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_FIXED_WING),
    ARDISCOVERY_PRODUCT_MINIDRONE(7, 0x0900, "Mini Drone", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE),
    ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT(8, 0x0907, "Mini Drone Light", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE),
    ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK(9, 0x0909, "Mini Drone Brick", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE),
    ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL(10, 0x090a, "Mini Drone Hydrofoil", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE),
    /** Count of the products; also stands for "no product". */
    ARDISCOVERY_PRODUCT_MAX(11, 0, "", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MAX),
    /** Products reached over the IP network (Wi-Fi). */
    ARDISCOVERY_PRODUCT_NSNETSERVICE(12, 0, "", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MAX),
    /** Products reached over Bluetooth LE. */
    ARDISCOVERY_PRODUCT_BLESERVICE(13, 0, "", ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_MAX);

    private final int value;
    private final int productID;
    private final String productName;
    private final ARDISCOVERY_PRODUCT_FAMILY_ENUM family;

    private static HashMap<Integer, ARDISCOVERY_PRODUCT_ENUM> valuesList;

    ARDISCOVERY_PRODUCT_ENUM(int value, int productID, String productName, ARDISCOVERY_PRODUCT_FAMILY_ENUM family)
    {
        this.value = value;
        this.productID = productID;
        this.productName = productName;
        this.family = family;
    }

    public int getValue()
    {
        return value;
    }

    /** 0 for the entries that are no product. */
    int getProductID()
    {
        return productID;
    }

    /** Empty for the entries that are no product. */
    String getProductName()
    {
        return productName;
    }

    ARDISCOVERY_PRODUCT_FAMILY_ENUM getFamily()
    {
        return family;
    }

    public static synchronized ARDISCOVERY_PRODUCT_ENUM getFromValue(int value)
    {
        if (valuesList == null)
        {
            valuesList = new HashMap<>();
            for (ARDISCOVERY_PRODUCT_ENUM entry : values())
            {
                valuesList.put(entry.getValue(), entry);
            }
        }
        ARDISCOVERY_PRODUCT_ENUM retVal = valuesList.get(value);
        return (retVal != null) ? retVal : eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE;
    }
}
