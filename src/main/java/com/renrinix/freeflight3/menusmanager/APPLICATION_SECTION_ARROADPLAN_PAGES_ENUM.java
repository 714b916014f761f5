/*
 * Numbers the road plan section's single page, ARROADPLAN at 0, with MAX at 1 and an unknown
 * entry, and maps numbers back through getFromValue.
 */
package com.renrinix.freeflight3.menusmanager;

import java.util.HashMap;

public enum APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM
{
    /**
     * Only entry with a comment; its Integer.MIN_VALUE key lies outside the page range 0..1.
     */
    eAPPLICATION_SECTION_ARROADPLAN_PAGES_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    /** Page ARROADPLAN */
    APPLICATION_SECTION_ARROADPLAN_PAGE_ARROADPLAN(0),
    APPLICATION_SECTION_ARROADPLAN_PAGE_MAX(1);

    private final int value;

    private final String comment;

    static HashMap<Integer, APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM> valuesList = null;

    public int getValue() {
        return value;
    }

    APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM(int value)
    {
        this.value = value;
        this.comment = null;
    }

    APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    /**
     * valuesList is filled once from values() and reused; getFromValue(1) returns MAX, and
     * getFromValue(-1) finds no key and returns the unknown entry.
     */
    public static APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM getFromValue(int value)
    {
        APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM retVal = null;
        if (valuesList == null)
        {
            APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM[] valuesArray = values();
            valuesList = new HashMap<>(valuesArray.length);
            for (APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM entry : valuesArray)
            {
                valuesList.put(entry.getValue(), entry);
            }
        }

        retVal = valuesList.get(value);
        if (retVal == null)
        {
            retVal = eAPPLICATION_SECTION_ARROADPLAN_PAGES_UNKNOWN_ENUM_VALUE;
        }
        return retVal;
    }

    /**
     * The unknown entry prints its comment and the other two their constant names.
     */
    @Override
    public String toString()
    {
        return comment != null ? comment : super.toString();
    }
}
