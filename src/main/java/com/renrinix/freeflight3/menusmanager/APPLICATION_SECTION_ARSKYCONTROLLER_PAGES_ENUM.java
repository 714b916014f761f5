/*
 * Numbers the sky controller section's one page, ARWIFIMANAGER at 0, with MAX at 1 and an unknown
 * entry, and converts page numbers into constants through a map getFromValue builds on first use.
 */
package com.renrinix.freeflight3.menusmanager;

import java.util.HashMap;

public enum APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM
{
    eAPPLICATION_SECTION_ARSKYCONTROLLER_PAGES_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    /** Page ARWIFIMANAGER */
    APPLICATION_SECTION_ARSKYCONTROLLER_PAGE_ARWIFIMANAGER(0),
    APPLICATION_SECTION_ARSKYCONTROLLER_PAGE_MAX(1);

    private final int value;

    private final String comment;

    /**
     * Stays null until getFromValue runs; it then holds three keys, Integer.MIN_VALUE, 0 and 1.
     */
    static HashMap<Integer, APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM> valuesList = null;

    public int getValue() {
        return value;
    }

    APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM(int value)
    {
        this.value = value;
        this.comment = null;
    }

    APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    /**
     * getFromValue(0) returns ARWIFIMANAGER; 2 is not a key, so the null from get becomes the
     * unknown entry.
     */
    public static APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM getFromValue(int value)
    {
        APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM retVal = null;
        if (valuesList == null)
        {
            APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM[] valuesArray = values();
            valuesList = new HashMap<>(valuesArray.length);
            for (APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM entry : valuesArray)
            {
                valuesList.put(entry.getValue(), entry);
            }
        }

        retVal = valuesList.get(value);
        if (retVal == null)
        {
            retVal = eAPPLICATION_SECTION_ARSKYCONTROLLER_PAGES_UNKNOWN_ENUM_VALUE;
        }
        return retVal;
    }

    /**
     * Returns the comment when one was set, otherwise the enum's own name for the constant.
     */
    @Override
    public String toString()
    {
        return comment != null ? comment : super.toString();
    }
}
