/*
 * Stand-in for the SDK's video codecs library (arcodecs): the codec types the video view can ask
 * for. Plain stand-in: see ARCodecsManager.
 */
package com.renrinix.arsdk.arcodecs;

import java.util.HashMap;

public enum ARCODECS_TYPE_ENUM
{
    eARCODECS_TYPE_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE, "Dummy value for all unknown cases"),
    ARCODECS_TYPE_VIDEO_H264_FFMPEG(0, "H264 video"),
    ARCODECS_TYPE_VIDEO_MJPEG_LIBJPEGTURBO(1, "MJPEG video"),
    ARCODECS_TYPE_MAX(2, "Max of the enum");

    private final int value;
    private final String comment;

    private static HashMap<Integer, ARCODECS_TYPE_ENUM> valuesList;

    ARCODECS_TYPE_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    public int getValue()
    {
        return value;
    }

    public static synchronized ARCODECS_TYPE_ENUM getFromValue(int value)
    {
        if (valuesList == null)
        {
            valuesList = new HashMap<>();
            for (ARCODECS_TYPE_ENUM entry : values())
            {
                valuesList.put(entry.getValue(), entry);
            }
        }
        ARCODECS_TYPE_ENUM retVal = valuesList.get(value);
        return (retVal != null) ? retVal : eARCODECS_TYPE_UNKNOWN_ENUM_VALUE;
    }

    @Override
    public String toString()
    {
        return comment;
    }
}
