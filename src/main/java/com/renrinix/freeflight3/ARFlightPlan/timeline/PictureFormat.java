package com.renrinix.freeflight3.ARFlightPlan.timeline;

import android.support.annotation.StringRes;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.flightplan.R;

/**
 * Picture formats with their display name, max fps and estimated resolution.
 */
public enum PictureFormat
{
    FORMAT_UNKNOWN(android.R.string.unknownName, 0, 0),
    /**
     * RAW example: 1f / 8 gives 0.125 max fps and 112f / 8 gives a resolution of 14.
     */
    FORMAT_RAW(R.string.FL005003, 1f / 8, 112f / 8),
    FORMAT_JPEG(R.string.FL005004, 0.16129033f, 12.582912f),
    FORMAT_SNAPSHOT(R.string.FL005005, 1f / 1, 0.000108f),
    FORMAT_RAW_JPEG(R.string.UT040000, 0.16129033f, 13.6f);

    /**
     * Resolutions closer than this count as the same format; the nonzero values are far more than
     * this apart, so at most one matches.
     */
    private static final float SIMILAR_RESOLUTION_DELTA = 0.001f;

    /** upper-cased format name from the string resource */
    private String mFormatName;
    /** the max fps allowed when taking pictures with this format */
    private float mMaxFps;
    /** the estimated picture resolution for the format */
    private float mResolution;

    /**
     * Content constructor, it sets the picture name, the max fps and the resolution.
     *
     * @param name the string resource of the format name
     * @param maxFps the max fps allowed for the picture
     * @param resolution the picture resolution
     */
    PictureFormat(@StringRes int name, float maxFps, float resolution)
    {
        // The name is read from the application resources when the enum class loads, so the
        // application context must exist before first use; it is upper-cased and fixed for the
        // life of the process.
        this.mFormatName = ARApplication.getAppContext().getResources().getString(name).toUpperCase();
        this.mMaxFps = maxFps;
        this.mResolution = resolution;
    }

    /**
     * Get the max allowed fps for a photo.
     *
     * @return the max allowed fps
     */
    public float getMaxFps()
    {
        return mMaxFps;
    }

    /**
     * Get the associate format name.
     *
     * @return the associate format name
     */
    public String getFormatName()
    {
        return mFormatName;
    }

    /**
     * Get the picture approximate resolution for the format.
     *
     * @return the picture approximate resolution
     */
    public float getResolution()
    {
        return mResolution;
    }

    /**
     * Get the picture format that match the given associate format name.
     *
     * @param name the associate format name
     * @return the picture format
     */
    public static PictureFormat getFormat(String name)
    {
        // Any name with no exact match, null included, gives FORMAT_UNKNOWN; the compare is case
        // sensitive against the upper-cased names.
        PictureFormat retVal = FORMAT_UNKNOWN;

        for (PictureFormat format : values()) {
            if (format.getFormatName().equals(name)) {
                retVal = format;
                break;
            }
        }

        return retVal;
    }

    /**
     * Get the picture format that match the given associate resolution.
     *
     * @param resolution the associate picture resolution
     * @return the picture format
     */
    public static PictureFormat getFormat(float resolution)
    {
        PictureFormat retVal = FORMAT_UNKNOWN;

        for (PictureFormat format : values()) {
            // UNKNOWN is skipped, so a resolution near 0 gives UNKNOWN by falling through, not by
            // matching.
            if (format != FORMAT_UNKNOWN &&
                Math.abs(resolution - format.mResolution) < SIMILAR_RESOLUTION_DELTA &&
                Math.abs(resolution - format.mResolution) < Math.abs(resolution)) {
                retVal = format;
                break;
            }
        }

        return retVal;
    }
}
