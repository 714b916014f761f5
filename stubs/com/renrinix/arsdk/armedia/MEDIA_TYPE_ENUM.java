/*
 * Stand-in for the SDK's media library (armedia): the kinds of media. MEDIA_TYPE_MAX stands for
 * "any kind" (or none).
 */
package com.renrinix.arsdk.armedia;

public enum MEDIA_TYPE_ENUM
{
    MEDIA_TYPE_VIDEO(0),
    MEDIA_TYPE_PHOTO(1),
    MEDIA_TYPE_MAX(2);

    private final int value;

    MEDIA_TYPE_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** @return the kind with that value, MEDIA_TYPE_MAX when there is none */
    public static MEDIA_TYPE_ENUM getFromValue(int value)
    {
        for (MEDIA_TYPE_ENUM type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return MEDIA_TYPE_MAX;
    }

    /** @return the kind of a file from its extension, MEDIA_TYPE_MAX when it is no media */
    public static MEDIA_TYPE_ENUM fromFileName(String name)
    {
        String lower = (name != null) ? name.toLowerCase(java.util.Locale.US) : "";
        if (lower.matches(".*\\.(mp4|mov)"))
        {
            return MEDIA_TYPE_VIDEO;
        }
        return lower.matches(".*\\.(jpe?g|png|dng)") ? MEDIA_TYPE_PHOTO : MEDIA_TYPE_MAX;
    }
}
