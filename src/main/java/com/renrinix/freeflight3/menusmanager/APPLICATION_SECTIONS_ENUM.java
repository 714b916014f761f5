/*
 * Maps the application's section numbers 0 through 10 to enum constants and back; getValue gives
 * the number, getFromValue turns a number into a constant via a map built on its first call, and
 * any number without a constant yields the unknown entry.
 */
package com.renrinix.freeflight3.menusmanager;

import java.util.HashMap;

public enum APPLICATION_SECTIONS_ENUM
{
    /**
     * Integer.MIN_VALUE keeps this entry off the 0..10 range; it is the only one given a comment,
     * so toString returns that text here.
     */
    eAPPLICATION_SECTIONS_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    APPLICATION_SECTION_ARDEVICES(0),
    APPLICATION_SECTION_ARWELCOME(1),
    APPLICATION_SECTION_ARUPDATER(2),
    APPLICATION_SECTION_ARPILOTING(3),
    APPLICATION_SECTION_ARFLIGHTPLAN(4),
    APPLICATION_SECTION_ARROADPLAN(5),
    APPLICATION_SECTION_ARMEDIA(6),
    APPLICATION_SECTION_ARACADEMY(7),
    APPLICATION_SECTION_ARSKYCONTROLLER(8),
    /** Application section ARINFORMATIONS */
    APPLICATION_SECTION_ARINFORMATIONS(9),
    APPLICATION_SECTION_MAX(10);

    private final int value;

    private final String comment;

    static HashMap<Integer, APPLICATION_SECTIONS_ENUM> valuesList = null;

    public int getValue() {
        return value;
    }

    APPLICATION_SECTIONS_ENUM(int value)
    {
        this.value = value;
        this.comment = null;
    }

    APPLICATION_SECTIONS_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    /**
     * For example getFromValue(3) returns APPLICATION_SECTION_ARPILOTING, getFromValue(10) returns
     * APPLICATION_SECTION_MAX, and getFromValue(11) or -1 returns the unknown entry.
     */
    public static APPLICATION_SECTIONS_ENUM getFromValue(int value)
    {
        APPLICATION_SECTIONS_ENUM retVal = null;
        if (valuesList == null)
        {
            APPLICATION_SECTIONS_ENUM[] valuesArray = values();
            valuesList = new HashMap<>(valuesArray.length);
            for (APPLICATION_SECTIONS_ENUM entry : valuesArray)
            {
                valuesList.put(entry.getValue(), entry);
            }
        }

        retVal = valuesList.get(value);
        if (retVal == null)
        {
            retVal = eAPPLICATION_SECTIONS_UNKNOWN_ENUM_VALUE;
        }
        return retVal;
    }

    @Override
    public String toString()
    {
        return comment != null ? comment : super.toString();
    }
}
