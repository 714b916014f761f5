/*
 * Numbers the two media pages, gallery at 0 and storage at 1, with MAX at 2 and an unknown entry,
 * and maps page numbers to constants through getFromValue.
 */
package com.renrinix.freeflight3.menusmanager;

import java.util.HashMap;

public enum APPLICATION_SECTION_ARMEDIA_PAGES_ENUM
{
    eAPPLICATION_SECTION_ARMEDIA_PAGES_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    /** Page ARMEDIAGALLERY */
    APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY(0),
    /** Page ARMEDIASTORAGE */
    APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIASTORAGE(1),
    APPLICATION_SECTION_ARMEDIA_PAGE_MAX(2);

    private final int value;

    private final String comment;

    /**
     * Built lazily from values() by the first getFromValue call, sized to the constant count, and
     * reused after that.
     */
    static HashMap<Integer, APPLICATION_SECTION_ARMEDIA_PAGES_ENUM> valuesList = null;

    public int getValue() {
        return value;
    }

    APPLICATION_SECTION_ARMEDIA_PAGES_ENUM(int value)
    {
        this.value = value;
        this.comment = null;
    }

    APPLICATION_SECTION_ARMEDIA_PAGES_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    /**
     * getFromValue(1) returns ARMEDIASTORAGE; getFromValue(2) returns MAX because MAX is mapped
     * too; a negative number such as -5 returns the unknown entry.
     */
    public static APPLICATION_SECTION_ARMEDIA_PAGES_ENUM getFromValue(int value)
    {
        APPLICATION_SECTION_ARMEDIA_PAGES_ENUM retVal = null;
        if (valuesList == null)
        {
            APPLICATION_SECTION_ARMEDIA_PAGES_ENUM[] valuesArray = values();
            valuesList = new HashMap<>(valuesArray.length);
            for (APPLICATION_SECTION_ARMEDIA_PAGES_ENUM entry : valuesArray)
            {
                valuesList.put(entry.getValue(), entry);
            }
        }

        retVal = valuesList.get(value);
        if (retVal == null)
        {
            retVal = eAPPLICATION_SECTION_ARMEDIA_PAGES_UNKNOWN_ENUM_VALUE;
        }
        return retVal;
    }

    /**
     * Falls back to the enum name, such as APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY, when
     * no comment was given.
     */
    @Override
    public String toString()
    {
        return comment != null ? comment : super.toString();
    }
}
