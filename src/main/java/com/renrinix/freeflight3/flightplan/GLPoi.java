package com.renrinix.freeflight3.flightplan;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.objects.GLTextObject;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.utils.ARBitmapText;

/**
 * POI Representation in the OpenGL scene.
 */
public class GLPoi extends GLTextObject implements IGLFlightPlanObject {

    private final FlightPlanPoi mPoi;

    private final float mInitialScale;

    private float mYCorrection;

    public GLPoi(FlightPlanPoi poi, float initialScale, boolean isSelected, GLShader shader, @Nullable Bitmap bitmap) {
        // The bitmap must be non-null despite the annotation, as its size places the altitude text
        // below center.
        super(shader, bitmap, new ARBitmapText(ARFlightPlanUtils.buildTextFromAltitude(poi.getAltitude()),
                FlightPlanConstants.WAYPOINT_ALTITUDE_TEXT_SIZE, FlightPlanConstants.OBJECT_TEXT_COLOR, bitmap.getWidth() / 2,
                bitmap.getHeight() / 2 + (int)(bitmap.getHeight() / 3.9), true));

        mPoi = poi;
        mInitialScale = initialScale;

        setBackColor(getPoiGlColor(mPoi));

        setFrontColor(new float[]{1.0f, 1.0f, 1.0f, 1.0f});

        setSelected(isSelected);
    }

    /**
     * Sets if the POI is selected or not.
     *
     * @param selected Indicates whether the POI is selected or not.
     */
    public void setSelected(boolean selected) {
        // Selection scales by 1.2 from the initial scale, never compounding.
        setScale(selected ? mInitialScale * FlightPlanConstants.SELECTED_SCALE_FACTOR : mInitialScale);
    }

    @Override
    public void setPosition(float x, float y) {
        setPosition(x, mYCorrection + y, posZ, true);
    }

    @Override
    public void setPosition(float x, float y, float z) {
        setPosition(x, mYCorrection + y, z, true);
    }

    public FlightPlanPoi getPoi() {
        return mPoi;
    }

    @Override
    public float getYCorrection() {
        return mYCorrection;
    }

    @Override
    public void setYCorrection(float YCorrection) {
        mYCorrection = YCorrection;
    }

    public float getScale() {
        // Returns the initial scale, not the selected one, so hit testing ignores selection.
        return mInitialScale;
    }

    /**
     * Gets the POI's color.
     * This color will be used to draw the background of 2D representation of the POI.
     *
     * @param poi POI for which we want to get the color.
     * @return The color corresponding to the given POI.
     */
    public static float[] getPoiGlColor(@NonNull FlightPlanPoi poi) {

        int color = poi.getColor();
        // Alpha from the int color is dropped; POI backgrounds are always opaque.
        return new float[]{Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f, 1.0f};
    }
}
