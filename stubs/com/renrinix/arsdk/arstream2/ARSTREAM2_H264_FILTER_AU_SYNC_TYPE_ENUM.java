/*
 * Stand-in for the SDK's second-generation video stream library (arstream2): the kind of
 * synchronisation point an H.264 access unit carries. Plain stand-in: the stand-in devices send no
 * video, so no access unit is ever delivered.
 */
package com.renrinix.arsdk.arstream2;

import java.util.HashMap;

public enum ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM
{
    eARSTREAM2_H264_FILTER_AU_SYNC_TYPE_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_NONE(0, "Not a synchronisation point"),
    ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_IDR(1, "Instantaneous decoder refresh picture"),
    ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_IFRAME(2, "Intra picture"),
    ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_MAX(3, "Max of the enum");

    private final int value;
    private final String comment;

    private static HashMap<Integer, ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM> valuesList;

    ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    public int getValue()
    {
        return value;
    }

    public static synchronized ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM getFromValue(int value)
    {
        if (valuesList == null)
        {
            valuesList = new HashMap<>();
            for (ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM entry : values())
            {
                valuesList.put(entry.getValue(), entry);
            }
        }
        ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM retVal = valuesList.get(value);
        return (retVal != null) ? retVal : eARSTREAM2_H264_FILTER_AU_SYNC_TYPE_UNKNOWN_ENUM_VALUE;
    }

    @Override
    public String toString()
    {
        return comment;
    }
}
