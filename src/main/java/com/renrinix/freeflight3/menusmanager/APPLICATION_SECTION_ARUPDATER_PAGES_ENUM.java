/*
 * Translates integer page values of the updater application section into enum constants, with a
 * sentinel constant returned for any integer that matches none of them. getFromValue fills a
 * static value-to-constant HashMap on its first call and answers every lookup from that map
 * afterwards. toString prints the description text when a constant was given one, and the
 * constant's own name otherwise.
 */
package com.renrinix.freeflight3.menusmanager;

import java.util.HashMap;

/**
 * Java wrapper for enum APPLICATION_SECTION_ARUPDATER_PAGES
 */
public enum APPLICATION_SECTION_ARUPDATER_PAGES_ENUM
{
    /**
     * Integer.MIN_VALUE keeps the sentinel apart from the page values 0 and 1; it is the only
     * constant built with a description, so it is the only one whose toString differs from its
     * name.
     */
    eAPPLICATION_SECTION_ARUPDATER_PAGES_UNKNOWN_ENUM_VALUE (Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    
    APPLICATION_SECTION_ARUPDATER_PAGE_ARUPDATER (0),
    APPLICATION_SECTION_ARUPDATER_PAGE_MAX (1);
    
    // private value, number associed
    private final int value;
    private final String comment;
    
    // link betwwen value, and key
    static HashMap<Integer, APPLICATION_SECTION_ARUPDATER_PAGES_ENUM> valuesList;
    
    APPLICATION_SECTION_ARUPDATER_PAGES_ENUM (final int newValue) {
        value = newValue;
        comment = null;
    }
    
    APPLICATION_SECTION_ARUPDATER_PAGES_ENUM (final int newValue, final String newComment) {
        value = newValue;
        comment = newComment;
    }
    
    public int getValue () {
        return value;
    }
    
    public static APPLICATION_SECTION_ARUPDATER_PAGES_ENUM getFromValue (final int value)
    {
        // The map is built lazily from values(), keyed by each constant's value, and then reused
        // for every later call.
        if (null == valuesList)
        {
            APPLICATION_SECTION_ARUPDATER_PAGES_ENUM [] valuesArray = APPLICATION_SECTION_ARUPDATER_PAGES_ENUM.values ();
            valuesList = new HashMap<Integer, APPLICATION_SECTION_ARUPDATER_PAGES_ENUM> (valuesArray.length);
            for (final APPLICATION_SECTION_ARUPDATER_PAGES_ENUM entry : valuesArray)
            {
                valuesList.put (entry.getValue (), entry);
            }
        }
        // Example: getFromValue(0) finds the ARUPDATER page, while getFromValue(7) finds no entry,
        // gets null and falls back to the unknown sentinel.
        APPLICATION_SECTION_ARUPDATER_PAGES_ENUM retVal = valuesList.get (value);
        if (retVal == null)
        {
            retVal = eAPPLICATION_SECTION_ARUPDATER_PAGES_UNKNOWN_ENUM_VALUE;
        }
        return retVal;
    }
    
    @Override
    public String toString () {
        return (comment != null) ? comment : super.toString ();
    }
}
