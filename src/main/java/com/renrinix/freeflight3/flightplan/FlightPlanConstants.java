package com.renrinix.freeflight3.flightplan;

import android.graphics.Color;

/**
 * This static class have some global constants for FlightPlan OpenGL scene
 */
public class FlightPlanConstants {


    /**
     * The id representing the last item in the flight plan
     */
    public static final int LAST_ITEM = -1;

    /**
     * Scale factor of a waypoint arrow relative to the waypoint
     */
    public static final int ARROW_SIZE = 2;

    /**
     * Constant used to enhance the size of the Drone
     */
    public static final int DRONE_SIZE = 130;

    /**
     * Constant used to enhance the size of the Waypoint
     */
    public static final int WAYPOINT_SIZE = 90;

    /**
     * Constant used to enhance the size of the Intermediate point
     */
    public static final int INTERMEDIATE_POINT_SIZE = 30;

    /**
     * Constant used to enhance the size of the Waypoint HUD
     */
    public static final int HUD_WAYPOINT_SIZE = 25;

    /**
     * Constant used to enhance the size of the Drone HUD
     */
    public static final int HUD_DRONE_SIZE = 50;

    /**
     * Constant used to set the drone takeoff height (in meters)
     */
    public static final float TAKEOFF_HEIGHT = 1.5f;

    /**
     * Constant used to enhance the size of the line
     */
    public static final int LINE_SIZE = 10;

    /**
     * RGB color used to set the background of flight plan objects
     */
    public static final float[] GL_WHITE_COLOR = {1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * RGB color used to set the color of flight plan objects' text
     */
    public static final float[] GL_BLACK_COLOR = {0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * Integer color used in Bitmap to set the color of flight plan objects' text
     */
    public static final int OBJECT_TEXT_COLOR = Color.BLACK;

    /**
     * Integer color used in Bitmap to set the color of waypoints' indexes
     */
    public static final int INDEX_TEXT_COLOR = Color.WHITE;

    /**
     * Constant used to set the size of waypoints' indexes
     */
    public static final int WAYPOINT_INDEX_TEXT_SIZE = 16;

    /**
     * Constant used to set the vertical position of waypoints' indexes inside their circle
     * Value represent a proportion of the size of the circle
     */
    public static final float WAYPOINT_INDEX_POSITION_PERCENT_Y = 0.1765f;

    /**
     * Constant used to set the horizontal position of waypoints' indexes inside their circle
     * Value represent a proportion of the size of the circle
     */
    public static final float WAYPOINT_INDEX_POSITION_PERCENT_X = 0.8333f;

    /**
     * Constant used to give the radius of the circle of waypoints' indexes
     */
    public static final float INDEX_CIRCLE_RADIUS_RATIO = 2.5f;

    /**
     * Constant used to customize the size of the altitude's text of a waypoint
     */
    public static final int WAYPOINT_ALTITUDE_TEXT_SIZE = 34;

    /**
     * Constant used to customize the size of the default POI text
     */
    public static final int INFORMATION_OBJECT_TEXT_SIZE = 18;

    /**
     * Constant used to customize the size of the default POI Bitmap size
     */
    public static final int INFORMATION_OBJECT_SIZE = 80;

    /**
     * Constant used to customize the size of the POI Bitmap size
     */
    public static final int POI_SIZE = 90;

    /**
     * Constant used to customize the scale factor when the flight plan objects are selected
     */
    public static final float SELECTED_SCALE_FACTOR = 1.2f;

    /**
     * Used to set the speed of the drone during the flight
     */
    public static final int PRODUCT_MAX_HORIZONTAL_SPEED = 10;

    /**
     * The maximum altitude of the drone
     */
    public static final float PRODUCT_MAX_ALTITUDE = 150.0f;

    /**
     * Default map type. 1 = Normal, 2 = Satellite, 3 = Terrain, 4 = Hybrid... We choose Satellite mode by default
     */
    public static final int DEFAULT_MAP_TYPE = 2;

    /**
     * These values are derived from one another: UNLOCK evaluates to 2 and ENABLED_UNLOCK to 3.
     */
    public static final int EDITION_DISABLED_LOCK = 0;
    public static final int EDITION_ENABLED = 1;
    public static final int EDITION_UNLOCK = EDITION_ENABLED - EDITION_DISABLED_LOCK + EDITION_ENABLED;
    public static final int EDITION_ENABLED_UNLOCK = EDITION_UNLOCK + EDITION_ENABLED - EDITION_DISABLED_LOCK;

}
