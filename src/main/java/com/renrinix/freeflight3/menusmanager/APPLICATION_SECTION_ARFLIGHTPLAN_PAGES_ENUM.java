/*
 * Numbers the flight plan section's one page, ARFLIGHTPLAN at 0, with MAX at 1 and an unknown
 * entry for anything else, and maps numbers back to constants through getFromValue.
 */
package com.renrinix.freeflight3.menusmanager;

import java.util.HashMap;

public enum APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM
{
    eAPPLICATION_SECTION_ARFLIGHTPLAN_PAGES_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    /** Page ARFLIGHTPLAN */
    APPLICATION_SECTION_ARFLIGHTPLAN_PAGE_ARFLIGHTPLAN(0),
    APPLICATION_SECTION_ARFLIGHTPLAN_PAGE_MAX(1);

    private final int value;

    private final String comment;

    static HashMap<Integer, APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM> valuesList = null;

    public int getValue() {
        return value;
    }

    APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM(int value)
    {
        this.value = value;
        this.comment = null;
    }

    /**
     * Two-argument form, used only by the unknown entry, stores the text toString prints in place
     * of the name.
     */
    APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    /**
     * The lookup map is built once, on the first call, from values(); after that 0 returns
     * ARFLIGHTPLAN, 1 returns MAX and Integer.MIN_VALUE returns the unknown entry itself.
     */
    public static APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM getFromValue(int value)
    {
        APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM retVal = null;
        if (valuesList == null)
        {
            APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM[] valuesArray = values();
            valuesList = new HashMap<>(valuesArray.length);
            for (APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM entry : valuesArray)
            {
                valuesList.put(entry.getValue(), entry);
            }
        }

        retVal = valuesList.get(value);
        if (retVal == null)
        {
            retVal = eAPPLICATION_SECTION_ARFLIGHTPLAN_PAGES_UNKNOWN_ENUM_VALUE;
        }
        return retVal;
    }

    @Override
    public String toString()
    {
        return comment != null ? comment : super.toString();
    }
}
