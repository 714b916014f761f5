/*
 * Stand-in for the SDK's device discovery library (ardiscovery): results of the connection
 * handshake (ARDiscoveryConnection). The value travels in the handshake's status key.
 */
package com.renrinix.arsdk.ardiscovery;

import java.util.HashMap;

public enum ARDISCOVERY_ERROR_ENUM
{
    eARDISCOVERY_ERROR_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    ARDISCOVERY_OK(0, "No error"),
    ARDISCOVERY_ERROR(-1, "Unknown generic error, or no answer"),
    ARDISCOVERY_ERROR_CONNECTION_BUSY(-2, "The device already has a controller"),
    ARDISCOVERY_ERROR_CONNECTION_BAD_ID(-3, "The device refuses this controller's id");

    private final int value;
    private final String comment;

    private static HashMap<Integer, ARDISCOVERY_ERROR_ENUM> valuesList;

    ARDISCOVERY_ERROR_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    public int getValue()
    {
        return value;
    }

    public static synchronized ARDISCOVERY_ERROR_ENUM getFromValue(int value)
    {
        if (valuesList == null)
        {
            valuesList = new HashMap<>();
            for (ARDISCOVERY_ERROR_ENUM entry : values())
            {
                valuesList.put(entry.getValue(), entry);
            }
        }
        ARDISCOVERY_ERROR_ENUM retVal = valuesList.get(value);
        return (retVal != null) ? retVal : eARDISCOVERY_ERROR_UNKNOWN_ENUM_VALUE;
    }

    @Override
    public String toString()
    {
        return comment;
    }
}
