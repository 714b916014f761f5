/*
 * Draws one flight-plan waypoint in the 3D view as up to two child objects: a textured center that
 * shows the altitude and the 1-based index, and an arrow turned by the camera angles plus the
 * waypoint's yaw. Both children are built only when their bitmap is given, and the position,
 * scale, shader, drawing and GL resource calls are passed on to whichever children exist. Colors
 * come either from the waypoint's POI or from its altitude, blended across the plan's min/max
 * range. Selection enlarges the object and swaps the front and back colors of the center.
 */
package com.renrinix.freeflight3.flightplan;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.GLTexture;
import com.renrinix.freeflight3.engine3d.GLTexture2D;
import com.renrinix.freeflight3.engine3d.IGLResources;
import com.renrinix.freeflight3.engine3d.objects.GLMesh;
import com.renrinix.freeflight3.engine3d.objects.GLObject3D;
import com.renrinix.freeflight3.engine3d.objects.GLRect3D;
import com.renrinix.freeflight3.engine3d.objects.GLTextObject;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.utils.ARBitmapText;
import com.renrinix.freeflight3.utils.ARLimitUtils;

/* waypoint object */

public class GLWayPoint extends GLObject3D implements IGLResources, IGLFlightPlanObject
{
    /**
     * Main color of minimal height or out of limits low
     */
    public static final int COLOR_MIN = Color.rgb(51, 189, 60);

    /**
     * Main color of middle height
     */
    public static final int COLOR_MIDDLE = Color.rgb(246, 166, 43);

    /**
     * Main color of maximal height or out of limits high
     */
    public static final int COLOR_MAX = Color.rgb(235, 10, 15);

    private final static String TAG = GLWayPoint.class.getSimpleName();
    /**
     * Indexes into the center's text list. They must match the order the constructor hands the
     * texts to GLTextObject: altitude first, then index.
     */
    private final static int POSITION_TEXT_ALTITUDE = 0;
    private final static int POSITION_TEXT_INDEX = 1;

    /**
     * The waypoint's altitude, index, yaw and POI are read from this model at each update, so
     * later changes to the model show on the next update call.
     */
    private FlightPlanWayPoint mWayPoint;
    /**
     * The base scale. setSelected derives the applied scale from it, and getScale and
     * getArrowScale report from it rather than from the last setScale call.
     */
    private float mInitialScale;
    @Nullable
    private GLMesh arrow;
    @Nullable
    private GLTextObject center;
    /**
     * Altitude bounds for the color blend. They are fixed at construction, so a changed plan range
     * needs a new object to recolor.
     */
    private float mWpMinAltitude;
    private float mWpMaxAltitude;
    /**
     * Added to y by both setPosition overloads. Setting it does not move anything until the next
     * setPosition call.
     */
    private float yCorrection;

    /**
     * Kept so updateRotation can re-apply the camera angles when only the waypoint yaw has
     * changed.
     */
    private float cameraTilt;
    private float cameraBearing;


    private boolean mIsSelected;


    public GLWayPoint(FlightPlanWayPoint wayPoint, float scale, boolean isSelected, GLShader shader, @Nullable Bitmap btWayPoint, @Nullable Bitmap btArrow,
                      float wpMinAltitude, float wpMaxAltitude)
    {
        mWayPoint = wayPoint;
        mInitialScale = scale;
        mIsSelected = isSelected;
        mWpMinAltitude = wpMinAltitude;
        mWpMaxAltitude = wpMaxAltitude;

        if (btWayPoint != null)
        {
            //Center of the waypoint (background with text inside)
            ARBitmapText altitudeText = new ARBitmapText(ARFlightPlanUtils.buildTextFromAltitude(wayPoint.getAltitude()),FlightPlanConstants.WAYPOINT_ALTITUDE_TEXT_SIZE , Color.BLACK,
                    btWayPoint.getWidth()/2, btWayPoint.getHeight() /2, true);
            // The index is shown 1-based. Its anchor is a fixed fraction of the bitmap size, the
            // same one updateBitmap and updateBitmaps use. It is hidden when the waypoint is
            // selected.
            ARBitmapText indexText = new ARBitmapText(Integer.toString(wayPoint.getIndex() + 1), FlightPlanConstants.WAYPOINT_INDEX_TEXT_SIZE, Color.WHITE,
                    (int) (FlightPlanConstants.WAYPOINT_INDEX_POSITION_PERCENT_X * btWayPoint.getWidth()), (int) (FlightPlanConstants.WAYPOINT_INDEX_POSITION_PERCENT_Y * btWayPoint.getHeight()), !isSelected);
            center = new GLTextObject(shader,btWayPoint,altitudeText,indexText);
        }
        if (btArrow != null)
        {
            // The arrow is a textured rectangle. It is created only when an arrow bitmap was
            // given, so every later arrow call is skipped otherwise.
            arrow = new GLRect3D(shader, new GLTexture2D(btArrow, 0));
        }


        // Colors are applied after both children exist, because they are written into the
        // children. Passing false means a waypoint without a POI starts in its altitude colors.
        updateColorsAccordingToSituation(isSelected,false);
        // Scaling here, after the children are built, passes the initial scale on to them. The
        // arrow gets ARROW_SIZE times that value.
        setScale(scale);
    }

    /**
     * With isUpdatingPoi true the selected flag is ignored: a POI gives white on the POI color,
     * and no POI resets to black on white rather than altitude colors. With isUpdatingPoi false a
     * POI's color swaps sides with selection, and no POI falls back to the altitude colors.
     */
    public void updateColorsAccordingToSituation(boolean selected,boolean isUpdatingPoi)
    {
        FlightPlanPoi poi = mWayPoint.getPoi();
        if(isUpdatingPoi)
        {
            if(poi!=null)
            {
                float[] poiColor = GLPoi.getPoiGlColor(poi);

                if(center!=null)
                {
                    //The center must be white in that case
                    center.setFrontColor(FlightPlanConstants.GL_WHITE_COLOR);
                    center.setBackColor(poiColor);
                }
                if(arrow !=null)
                {
                    //The arrow must take the poi color and no background
                    arrow.setFrontColor(poiColor);
                    arrow.setBackColor(FlightPlanConstants.GL_WHITE_COLOR);
                }
            }
            else
            {
                // reset texture background to black/white
                if(center != null)
                {
                    center.setFrontColor(FlightPlanConstants.GL_BLACK_COLOR);
                    center.setBackColor(FlightPlanConstants.GL_WHITE_COLOR);
                }
                if(arrow!=null)
                {
                    arrow.setFrontColor(FlightPlanConstants.GL_WHITE_COLOR);
                    arrow.setBackColor(FlightPlanConstants.GL_WHITE_COLOR);
                }
            }
        }
        else if(poi!=null)
        {
            //The center must take the poi colors with no background on front and background color to front if it is selected
            //The arrow must take the poi colors with no background
            float[] poiColor = GLPoi.getPoiGlColor(poi);
            if(center!=null)
            {
                if(selected)
                {
                    center.setFrontColor(FlightPlanConstants.GL_WHITE_COLOR);
                    center.setBackColor(poiColor);
                }
                else
                {
                    center.setFrontColor(poiColor);
                    center.setBackColor(FlightPlanConstants.GL_WHITE_COLOR);
                }
            }
            if(arrow!=null)
            {
                arrow.setFrontColor(poiColor);
                arrow.setBackColor(FlightPlanConstants.GL_WHITE_COLOR);
            }
        }
        else //The waypoint has no Poi, the default colors per altitude must be taken
        {
            setColorFromAltitude(selected);
        }
    }

    /**
     * Set the waypoint color according to altitude
     */
    public void setColorFromAltitude(boolean selected)
    {
        // Selected gives white on the altitude color, unselected gives the altitude color on
        // white. The arrow stays white in both cases.
        if(center != null)
        {
            float altitude = mWayPoint.getAltitude();
            center.setFrontColor(GLWayPoint.getWayPointFrontColor(altitude,mWpMinAltitude,mWpMaxAltitude, selected));
            center.setBackColor(GLWayPoint.getWayPointBackColor(altitude,mWpMinAltitude,mWpMaxAltitude, selected));
        }
        if (arrow != null)
        {
            arrow.setFrontColor(FlightPlanConstants.GL_WHITE_COLOR);
            arrow.setBackColor(FlightPlanConstants.GL_WHITE_COLOR);
        }
    }

    /**
     * Only the children receive the shader; the waypoint object itself draws nothing of its own.
     */
    public void setShader(GLShader gl)
    {
        if (center != null)
        {
            center.setShader(gl);
        }

        if (arrow != null)
        {
            arrow.setShader(gl);
        }
    }

    public void setSelected(boolean selected, boolean isUpdatingPoi)
    {
        // Stored first, because getScale and getArrowScale read it to report the applied scale.
        mIsSelected = selected;

        // Selection enlarges the waypoint by 20%. getScale and getArrowScale use the same factor
        // to report the scale actually applied.
        float scale = (selected) ? mInitialScale * FlightPlanConstants.SELECTED_SCALE_FACTOR  : mInitialScale;
        setScale(scale);

        updateColorsAccordingToSituation(selected, isUpdatingPoi);
    }

    public FlightPlanWayPoint getWayPoint()
    {
        return mWayPoint;
    }

    @Override
    public void setYCorrection(float yCorrection)
    {
        this.yCorrection = yCorrection;
    }

    @Override
    public float getYCorrection()
    {
        return yCorrection;
    }

    /**
     * Keeps the current posZ and passes true as the fourth argument. The arrow sits 0.1 above the
     * center in z. Example: x=2, y=3, yCorrection=0.5, posZ=1 puts the center at (2, 3.5, 1) and
     * the arrow at (2, 3.5, 1.1).
     */
    @Override
    public void setPosition(float x, float y)
    {
        // waypoint does not move on z update
        setPosition(x, y + yCorrection, posZ, true);

        if (center != null)
        {
            center.setPosition(x, y + yCorrection, posZ, true);
        }

        if (arrow != null)
        {
            arrow.setPosition(x, y + yCorrection, posZ+0.1f, true);
        }
    }

    /**
     * Unlike the two-argument form, this passes false to the parent and uses the children's
     * three-argument setPosition. The same yCorrection and 0.1 z offset for the arrow apply.
     */
    @Override
    public void setPosition(float x, float y, float z)
    {
        // keep surface correction
        super.setPosition(x, y + yCorrection, z, false);

        if (center != null)
        {
            center.setPosition(x, y + yCorrection, z);
        }

        if (arrow != null)
        {
            arrow.setPosition(x, y + yCorrection, z+0.1f);
        }
    }

    /**
     * The arrow is re-rotated right away, so callers need no separate updateRotation call here.
     */
    public void setCameraRotationInfo(float tilt, float bearing)
    {
        cameraTilt = tilt;
        cameraBearing = bearing;

        updateRotation();
    }

    public float getCameraBearing()
    {
        return cameraBearing;
    }

    public float getCameraTilt()
    {
        return cameraTilt;
    }

    /**
     * Only the arrow turns; the center keeps its rotation. Example: bearing 30 and yaw 45 give a z
     * rotation of 75, and tilt 20 gives an x rotation of -20. Call this again after the model's
     * yaw changes.
     */
    public void updateRotation()
    {
        if (arrow != null)
        {
            arrow.setRotation(-cameraTilt, 0, cameraBearing + mWayPoint.getYaw());
        }
    }

    /**
     * The waypoint and its center get the scale as given, while the arrow gets it multiplied by
     * ARROW_SIZE. mInitialScale is left unchanged.
     */
    @Override
    public void setScale(float scale)
    {
        super.setScale(scale);

        if (center != null)
        {
            center.setScale(scale);
        }

        if (arrow != null)
        {
            arrow.setScale(FlightPlanConstants.ARROW_SIZE * scale);
        }
    }

    /**
     * Computed from the base scale and the selection flag, so a direct setScale call is not
     * reflected here.
     */
    public float getScale()
    {
        return mIsSelected ? mInitialScale * FlightPlanConstants.SELECTED_SCALE_FACTOR : mInitialScale;
    }

    /**
     * Equals the value setSelected passes to the arrow through setScale: base scale times
     * ARROW_SIZE, times the selection factor when selected.
     */
    public float getArrowScale()
    {
        float scale = mInitialScale * FlightPlanConstants.ARROW_SIZE;

        if (mIsSelected)
        {
            scale *= FlightPlanConstants.SELECTED_SCALE_FACTOR;
        }

        return scale;
    }

    /**
     * The center is drawn before the arrow, so the arrow is drawn last.
     */
    @Override
    public void draw(float vpMatrix[], float vMatrix[], float pMatrix[])
    {
        if (center != null)
        {
            center.draw(vpMatrix, vMatrix, pMatrix);
        }

        if (arrow != null)
        {
            arrow.draw(vpMatrix, vMatrix, pMatrix);
        }
    }

    @WorkerThread
    @Override
    public boolean createGLResources(Resources res)
    {
        if (center != null)
        {
            center.createGLResources(res);
        }

        if (arrow != null)
        {
            arrow.createGLResources(res);
        }
        // Returns true whatever the children's calls did; their results are not checked.
        return true;
    }

    @WorkerThread
    @Override
    public void updateResources(Resources res)
    {
        if (center != null)
        {
            center.updateResources(res);
        }

        if (arrow != null)
        {
            arrow.updateResources(res);
        }
    }

    /**
     * Releases the children in the opposite order to createGLResources.
     */
    @WorkerThread
    @Override
    public void deleteGLResources()
    {
        if (arrow != null)
        {
            arrow.deleteGLResources();
        }

        if (center != null)
        {
            center.deleteGLResources();
        }
    }

    /**
     * Reports only the center's state and returns true when there is no center; the arrow is not
     * consulted.
     */
    @Override
    public boolean areResourcesCreated()
    {
        return (center == null || center.areResourcesCreated());
    }

    /**
     * Only the center's flag is set.
     */
    @Override
    public void markResourcesCreated(boolean created)
    {
        if (center != null)
        {
            center.markResourcesCreated(created);
        }
    }

    /**
     * Returns null when there is no center.
     */
    public GLTexture getTexture()
    {
        if (center != null)
        {
            return center.getTexture();
        }
        return null;
    }

    /**
     * The text is shown as given. The constructor formats it with
     * ARFlightPlanUtils.buildTextFromAltitude, so callers should pass the same format.
     */
    public void updateAltitude(String text)
    {
        if (center != null)
        {
            center.updateText(POSITION_TEXT_ALTITUDE, text);
        }
    }

    /**
     * Both text anchors are recomputed from the new bitmap size before its texture is swapped in.
     * Example: a 200x100 bitmap puts the altitude at (100, 50). The index is hidden while
     * selected, as in the constructor.
     */
    public void updateBitmap(Bitmap bitmap, boolean selected)
    {
        if (center != null)
        {
            center.updateTextPosition(POSITION_TEXT_INDEX, (int) (FlightPlanConstants.WAYPOINT_INDEX_POSITION_PERCENT_X * bitmap.getWidth()), (int) (FlightPlanConstants.WAYPOINT_INDEX_POSITION_PERCENT_Y * bitmap.getHeight()));
            center.updateTextPosition(POSITION_TEXT_ALTITUDE, bitmap.getWidth()/2, bitmap.getHeight()/2);
            center.setTextVisibility(POSITION_TEXT_INDEX, !selected);
            center.updateTextureBitmap(bitmap);
        }
    }

    /**
     * Takes the 0-based index and shows it 1-based, so 0 displays "1".
     */
    public void updateIndex(int index)
    {
        if (center != null)
        {
            center.updateText(POSITION_TEXT_INDEX, Integer.toString(index + 1));
        }
    }

    /**
     * Like updateBitmap but also swaps the arrow texture and leaves the index visibility
     * unchanged. bitmap is read whenever a center exists, and arrowBitmap whenever an arrow
     * exists.
     */
    public void updateBitmaps(Bitmap bitmap,Bitmap arrowBitmap)
    {
        if (center != null)
        {
            center.updateTextPosition(POSITION_TEXT_INDEX, (int) (FlightPlanConstants.WAYPOINT_INDEX_POSITION_PERCENT_X * bitmap.getWidth()), (int) (FlightPlanConstants.WAYPOINT_INDEX_POSITION_PERCENT_Y * bitmap.getHeight()));
            center.updateTextPosition(POSITION_TEXT_ALTITUDE, bitmap.getWidth()/2, bitmap.getHeight()/2);
            center.updateTextureBitmap(bitmap);
        }
        if (arrow != null)
        {
            arrow.updateTextureBitmap(arrowBitmap);
        }
    }

    /**
     * Selected gives opaque white. Otherwise the altitude color is used, so the front and back
     * helpers are mirror images.
     */
    public static float[] getWayPointFrontColor(float wayPointAltitude, float wpMinAltitude, float wpMaxAltitude, boolean isSelected)
    {
        float[] color;

        if (isSelected)
        {
            color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        }
        else
        {
            color = getColorComposantOfWayPoint(wayPointAltitude,wpMinAltitude, wpMaxAltitude);
        }

        return color;
    }

    /**
     * The mirror of getWayPointFrontColor: the altitude color when selected, white otherwise.
     */
    public static float[] getWayPointBackColor(float wayPointAltitude, float wpMinAltitude, float wpMaxAltitude, boolean isSelected)
    {
        float[] color;

        if (isSelected)
        {
            color = getColorComposantOfWayPoint(wayPointAltitude,wpMinAltitude, wpMaxAltitude);
        }
        else
        {
            color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        }

        return color;
    }

    /**
     * Get the GL color component according to the altitude limits
     * @return a 1.0f based color
     */
    public static float[] getColorComposantOfWayPoint(float height, float altitudeMin, float altitudeMax)
    {
        // Converts the packed color to RGBA floats in 0..1 with alpha fixed at 1. Example:
        // COLOR_MIN (51, 189, 60) becomes about {0.2, 0.741, 0.235, 1}.
        int color = getWayPointColor(height, altitudeMin, altitudeMax);

        return new float[]{
                (float) Color.red(color)   / 255.0f,
                (float) Color.green(color) / 255.0f,
                (float) Color.blue(color)  / 255.0f, 1.0f };
    }

    /**
     * Get the waypoint color according to altitude bounds
     * @param altitude : altitude of the waypoint
     * @param wayPointMinAltitude : minimum altitude in plan
     * @param wayPointMaxAltitude : maximum altitude in plan
     * @return the color int according to altitude based on a min/middle/max manner
     */
    public static int getWayPointColor(float altitude, float wayPointMinAltitude,float wayPointMaxAltitude)
    {
        int wayPointColor;
        // The blend below works on this limited value, not on the raw altitude.
        float height = ARLimitUtils.getLimitedValue(altitude, wayPointMinAltitude, wayPointMaxAltitude);

        // The midpoint of the range. Example: bounds 10 and 50 give 30.
        float middleAltitude = ((wayPointMaxAltitude - wayPointMinAltitude) / 2F) + wayPointMinAltitude;
        // An exact middle takes COLOR_MIDDLE directly. When min equals max and height equals them,
        // this branch returns before either division by the zero-width range.
        if(height == middleAltitude)
        {
            wayPointColor = GLWayPoint.COLOR_MIDDLE;
        }
        else
        {
            int colorA; //lower color
            int colorB; //upper color
            float percent;

            // Below the middle the blend runs from COLOR_MIN at the minimum to COLOR_MIDDLE at the
            // midpoint. Example: height 20 with bounds 10 and 50 gives percent (20-10)/20 = 0.5.
            if(height < middleAltitude)
            {
                colorA = GLWayPoint.COLOR_MIN;
                colorB = GLWayPoint.COLOR_MIDDLE;
                percent = (height - wayPointMinAltitude) /((wayPointMaxAltitude - wayPointMinAltitude)/2F);
            }
            else
            {
                // Above the middle the blend runs from COLOR_MIDDLE to COLOR_MAX. Example: height
                // 50 with bounds 10 and 50 gives percent 1, which is exactly COLOR_MAX.
                colorA = GLWayPoint.COLOR_MIDDLE;
                colorB = GLWayPoint.COLOR_MAX;
                percent = (height - middleAltitude) / ((wayPointMaxAltitude - wayPointMinAltitude)/2F);
            }
            // Each channel is the lower color plus the scaled difference, and the int cast
            // truncates toward zero. Example at percent 0.5 below the middle: red (int)97.5+51 =
            // 148, green (int)-11.5+189 = 178, blue (int)-8.5+60 = 52, which gives rgb(148, 178,
            // 52).
            int b = (int) ((Color.blue(colorB) - Color.blue(colorA)) * percent) + Color.blue(colorA);
            int g = (int) ((Color.green(colorB) - Color.green(colorA)) * percent) + Color.green(colorA);
            int r = (int) ((Color.red(colorB) - Color.red(colorA)) * percent) + Color.red(colorA);

            wayPointColor = Color.rgb(r, g, b);
        }

        return wayPointColor;
    }

}
