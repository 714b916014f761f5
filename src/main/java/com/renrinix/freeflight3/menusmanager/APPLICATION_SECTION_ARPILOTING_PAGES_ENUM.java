/*
 * Numbers the piloting section's single page, ARPILOTING at 0, with MAX at 1 and an unknown entry,
 * and converts a page number into its constant through a lazily built map.
 */
package com.renrinix.freeflight3.menusmanager;

import java.util.HashMap;

public enum APPLICATION_SECTION_ARPILOTING_PAGES_ENUM
{
    eAPPLICATION_SECTION_ARPILOTING_PAGES_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    /** Page ARPILOTING */
    APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING(0),
    APPLICATION_SECTION_ARPILOTING_PAGE_MAX(1);

    private final int value;

    private final String comment;

    static HashMap<Integer, APPLICATION_SECTION_ARPILOTING_PAGES_ENUM> valuesList = null;

    public int getValue() {
        return value;
    }

    /**
     * One-argument form, used by every entry but the unknown one, leaves comment null so toString
     * uses the name.
     */
    APPLICATION_SECTION_ARPILOTING_PAGES_ENUM(int value)
    {
        this.value = value;
        this.comment = null;
    }

    APPLICATION_SECTION_ARPILOTING_PAGES_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    /**
     * The first call fills valuesList from values(); 0 then returns ARPILOTING, while 5, with no
     * key, is replaced by the unknown entry, so the result is never null.
     */
    public static APPLICATION_SECTION_ARPILOTING_PAGES_ENUM getFromValue(int value)
    {
        APPLICATION_SECTION_ARPILOTING_PAGES_ENUM retVal = null;
        if (valuesList == null)
        {
            APPLICATION_SECTION_ARPILOTING_PAGES_ENUM[] valuesArray = values();
            valuesList = new HashMap<>(valuesArray.length);
            for (APPLICATION_SECTION_ARPILOTING_PAGES_ENUM entry : valuesArray)
            {
                valuesList.put(entry.getValue(), entry);
            }
        }

        retVal = valuesList.get(value);
        if (retVal == null)
        {
            retVal = eAPPLICATION_SECTION_ARPILOTING_PAGES_UNKNOWN_ENUM_VALUE;
        }
        return retVal;
    }

    @Override
    public String toString()
    {
        return comment != null ? comment : super.toString();
    }
}
