/*
 * Numbers the six information pages, from the video demo at 0 to the legal mentions at 5, with MAX
 * at 6 and an unknown entry, and converts a page number into its constant; getFromValue builds
 * valuesList on first use and answers later calls from it.
 */
package com.renrinix.freeflight3.menusmanager;

import java.util.HashMap;

public enum APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM
{
    /**
     * Integer.MIN_VALUE sits outside 0..6, so it never collides with a page key in valuesList.
     */
    eAPPLICATION_SECTION_ARINFORMATIONS_PAGES_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARINFORMATIONSVIDEODEMO(0),
    APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARINFORMATIONSSETTINGS(1),
    APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARBUYADRONE(2),
    APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARHELP(3),
    /** Page ARSTAYTUNED */
    APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARSTAYTUNED(4),
    /** Page ARLEGALSMENTIONS */
    APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARLEGALSMENTIONS(5),
    APPLICATION_SECTION_ARINFORMATIONS_PAGE_MAX(6);

    private final int value;

    private final String comment;

    static HashMap<Integer, APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM> valuesList = null;

    public int getValue() {
        return value;
    }

    APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM(int value)
    {
        this.value = value;
        this.comment = null;
    }

    APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    /**
     * Example: 3 returns ARHELP and 5 returns ARLEGALSMENTIONS; 9 has no key, so get yields null
     * and the unknown entry is returned instead.
     */
    public static APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM getFromValue(int value)
    {
        APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM retVal = null;
        if (valuesList == null)
        {
            APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM[] valuesArray = values();
            valuesList = new HashMap<>(valuesArray.length);
            for (APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM entry : valuesArray)
            {
                valuesList.put(entry.getValue(), entry);
            }
        }

        retVal = valuesList.get(value);
        if (retVal == null)
        {
            retVal = eAPPLICATION_SECTION_ARINFORMATIONS_PAGES_UNKNOWN_ENUM_VALUE;
        }
        return retVal;
    }

    /**
     * Prints the stored comment for the unknown entry and the constant name for every other.
     */
    @Override
    public String toString()
    {
        return comment != null ? comment : super.toString();
    }
}
