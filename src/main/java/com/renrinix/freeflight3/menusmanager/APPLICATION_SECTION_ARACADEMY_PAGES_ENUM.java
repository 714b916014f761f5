/*
 * Numbers the six academy pages 0 to 5, with a MAX entry at 6 and an unknown entry, and converts
 * page numbers back to constants; getFromValue fills valuesList from values() the first time it
 * runs and later calls reuse it.
 */
package com.renrinix.freeflight3.menusmanager;

import java.util.HashMap;

public enum APPLICATION_SECTION_ARACADEMY_PAGES_ENUM
{
    eAPPLICATION_SECTION_ARACADEMY_PAGES_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY(0),
    APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMYPROFILE(1),
    APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMYMYPILOTINGS(2),
    APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMYMYDRONES(3),
    APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMYMAP(4),
    /** Page ARACADEMYINVITEFRIENDS */
    APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMYINVITEFRIENDS(5),
    /**
     * MAX also gets a map slot, so getFromValue(6) returns it rather than the unknown entry.
     */
    APPLICATION_SECTION_ARACADEMY_PAGE_MAX(6);

    private final int value;

    private final String comment;

    static HashMap<Integer, APPLICATION_SECTION_ARACADEMY_PAGES_ENUM> valuesList = null;

    public int getValue() {
        return value;
    }

    APPLICATION_SECTION_ARACADEMY_PAGES_ENUM(int value)
    {
        this.value = value;
        this.comment = null;
    }

    APPLICATION_SECTION_ARACADEMY_PAGES_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    /**
     * Example: 4 maps to the ARACADEMYMAP page; 7 is absent from valuesList, so the null from get
     * is replaced by the unknown entry and no null is returned.
     */
    public static APPLICATION_SECTION_ARACADEMY_PAGES_ENUM getFromValue(int value)
    {
        APPLICATION_SECTION_ARACADEMY_PAGES_ENUM retVal = null;
        if (valuesList == null)
        {
            APPLICATION_SECTION_ARACADEMY_PAGES_ENUM[] valuesArray = values();
            valuesList = new HashMap<>(valuesArray.length);
            for (APPLICATION_SECTION_ARACADEMY_PAGES_ENUM entry : valuesArray)
            {
                valuesList.put(entry.getValue(), entry);
            }
        }

        retVal = valuesList.get(value);
        if (retVal == null)
        {
            retVal = eAPPLICATION_SECTION_ARACADEMY_PAGES_UNKNOWN_ENUM_VALUE;
        }
        return retVal;
    }

    /**
     * Only entries built with the two-argument constructor have a comment, so every page entry
     * here prints its constant name.
     */
    @Override
    public String toString()
    {
        return comment != null ? comment : super.toString();
    }
}
