/*
 * Stand-in for the SDK's device discovery library (ardiscovery): the product families, each
 * grouping the products one kind of device controller drives (see ARDISCOVERY_PRODUCT_ENUM).
 */
package com.renrinix.arsdk.ardiscovery;

import java.util.HashMap;

public enum ARDISCOVERY_PRODUCT_FAMILY_ENUM
{
    eARDISCOVERY_PRODUCT_FAMILY_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    ARDISCOVERY_PRODUCT_FAMILY_ARDRONE(0, "Quadcopters"),
    ARDISCOVERY_PRODUCT_FAMILY_JS(1, "Jumping robots"),
    ARDISCOVERY_PRODUCT_FAMILY_SKYCONTROLLER(2, "Remote controllers"),
    ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE(3, "Mini drones"),
    ARDISCOVERY_PRODUCT_FAMILY_FIXED_WING(4, "Fixed wings"),
    ARDISCOVERY_PRODUCT_FAMILY_MAX(5, "Max of the enum, no family");

    private final int value;
    private final String comment;

    private static HashMap<Integer, ARDISCOVERY_PRODUCT_FAMILY_ENUM> valuesList;

    ARDISCOVERY_PRODUCT_FAMILY_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    public int getValue()
    {
        return value;
    }

    public static synchronized ARDISCOVERY_PRODUCT_FAMILY_ENUM getFromValue(int value)
    {
        if (valuesList == null)
        {
            valuesList = new HashMap<>();
            for (ARDISCOVERY_PRODUCT_FAMILY_ENUM entry : values())
            {
                valuesList.put(entry.getValue(), entry);
            }
        }
        ARDISCOVERY_PRODUCT_FAMILY_ENUM retVal = valuesList.get(value);
        return (retVal != null) ? retVal : eARDISCOVERY_PRODUCT_FAMILY_UNKNOWN_ENUM_VALUE;
    }

    @Override
    public String toString()
    {
        return comment;
    }
}
