/*
 * Stand-in for the SDK's mavlink library (armavlink): one MAVLink mission item (command, four
 * parameters, x = latitude, y = longitude, z = altitude, frame), as a line of a QGC WPL mission
 * file holds it. The Create... methods build the items of a flight plan; navigation items use the
 * global frame with altitude relative to home (3), the others the mission frame (2).
 */
package com.renrinix.arsdk.armavlink;

public class ARMavlinkMissionItem
{
    public static final int MAV_FRAME_MISSION = 2;
    public static final int MAV_FRAME_GLOBAL_RELATIVE_ALT = 3;

    public static final int MAV_CMD_NAV_WAYPOINT = 16;
    public static final int MAV_CMD_NAV_LAND = 21;
    public static final int MAV_CMD_NAV_TAKEOFF = 22;
    public static final int MAV_CMD_CONDITION_DELAY = 112;
    public static final int MAV_CMD_DO_CHANGE_SPEED = 178;
    public static final int MAV_CMD_DO_SET_ROI = 201;
    public static final int MAV_CMD_IMAGE_START_CAPTURE = 2000;
    public static final int MAV_CMD_IMAGE_STOP_CAPTURE = 2001;
    public static final int MAV_CMD_VIDEO_START_CAPTURE = 2500;
    public static final int MAV_CMD_VIDEO_STOP_CAPTURE = 2501;
    public static final int MAV_CMD_PANORAMA_CREATE = 2800;
    public static final int MAV_CMD_SET_VIEW_MODE = 50000;

    private final int command;
    private final int frame;
    private final float param1;
    private final float param2;
    private final float param3;
    private final float param4;
    private final float x;
    private final float y;
    private final float z;
    private final int autoContinue;

    public ARMavlinkMissionItem(int command, int frame, float param1, float param2, float param3, float param4,
                                float x, float y, float z, int autoContinue)
    {
        this.command = command;
        this.frame = frame;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.x = x;
        this.y = y;
        this.z = z;
        this.autoContinue = autoContinue;
    }

    private static ARMavlinkMissionItem mission(int command, float param1, float param2, float param3, float param4)
    {
        return new ARMavlinkMissionItem(command, MAV_FRAME_MISSION, param1, param2, param3, param4, 0, 0, 0, 1);
    }

    private static ARMavlinkMissionItem navigation(int command, float param1, float param4, float latitude, float longitude, float altitude)
    {
        return new ARMavlinkMissionItem(command, MAV_FRAME_GLOBAL_RELATIVE_ALT, param1, 0, 0, param4, latitude, longitude, altitude, 1);
    }

    public static ARMavlinkMissionItem CreateMavlinkNavWaypointMissionItem(float latitude, float longitude, float altitude, float yaw)
    {
        return navigation(MAV_CMD_NAV_WAYPOINT, 0, yaw, latitude, longitude, altitude);
    }

    public static ARMavlinkMissionItem CreateMavlinkLandMissionItem(float latitude, float longitude, float altitude, float yaw)
    {
        return navigation(MAV_CMD_NAV_LAND, 0, yaw, latitude, longitude, altitude);
    }

    public static ARMavlinkMissionItem CreateMavlinkTakeoffMissionItem(float latitude, float longitude, float altitude, float yaw, float pitch)
    {
        return navigation(MAV_CMD_NAV_TAKEOFF, pitch, yaw, latitude, longitude, altitude);
    }

    /** param1 the speed's kind, param2 the speed (m/s), param3 the throttle (-1: unchanged) */
    public static ARMavlinkMissionItem CreateMavlinkChangeSpeedMissionItem(int groundSpeed, int speed, int throttle)
    {
        return mission(MAV_CMD_DO_CHANGE_SPEED, groundSpeed, speed, throttle, 0);
    }

    /** param1 the ROI mode, param2 the mission index, param3 the ROI index; x, y, z the location */
    public static ARMavlinkMissionItem CreateMavlinkSetROI(MAV_ROI mode, int missionIndex, int roiIndex, float latitude, float longitude, float altitude)
    {
        return new ARMavlinkMissionItem(MAV_CMD_DO_SET_ROI, MAV_FRAME_GLOBAL_RELATIVE_ALT, mode.getValue(), missionIndex, roiIndex, 0,
                latitude, longitude, altitude, 1);
    }

    /** param1 the delay in seconds */
    public static ARMavlinkMissionItem CreateMavlinkDelay(float seconds)
    {
        return mission(MAV_CMD_CONDITION_DELAY, seconds, 0, 0, 0);
    }

    /** param1 the period in seconds, param2 the count of pictures, param3 the resolution */
    public static ARMavlinkMissionItem CreateMavlinkImageStartCaptureMissionItem(float period, int pictureCount, float resolution)
    {
        return mission(MAV_CMD_IMAGE_START_CAPTURE, period, pictureCount, resolution, 0);
    }

    public static ARMavlinkMissionItem CreateMavlinkImageStopCaptureMissionItem()
    {
        return mission(MAV_CMD_IMAGE_STOP_CAPTURE, 0, 0, 0, 0);
    }

    /** param1 the camera, param2 the frames per second, param3 the resolution */
    public static ARMavlinkMissionItem CreateMavlinkVideoStartCaptureMissionItem(int cameraId, float framesPerSecond, float resolution)
    {
        return mission(MAV_CMD_VIDEO_START_CAPTURE, cameraId, framesPerSecond, resolution, 0);
    }

    public static ARMavlinkMissionItem CreateMavlinkVideoStopCaptureMissionItem()
    {
        return mission(MAV_CMD_VIDEO_STOP_CAPTURE, 0, 0, 0, 0);
    }

    /** param1/param2 the horizontal/vertical angles (degrees), param3/param4 their speeds */
    public static ARMavlinkMissionItem CreateMavlinkCreatePanoramaMissionItem(float horizontalAngle, float verticalAngle, float horizontalSpeed, float verticalSpeed)
    {
        return mission(MAV_CMD_PANORAMA_CREATE, horizontalAngle, verticalAngle, horizontalSpeed, verticalSpeed);
    }

    /** param1 the view mode's ordinal, param2 the point of interest's index (ROI mode) */
    public static ARMavlinkMissionItem CreateMavlinkSetViewMode(MAV_VIEW_MODE_TYPE type, int roiIndex)
    {
        return mission(MAV_CMD_SET_VIEW_MODE, type.ordinal(), roiIndex, 0, 0);
    }

    /** The fields are plain Java ones here: nothing to read back. */
    public void updateFromNative()
    {
    }

    public int getCommand()
    {
        return command;
    }

    public int getFrame()
    {
        return frame;
    }

    public float getParam1()
    {
        return param1;
    }

    public float getParam2()
    {
        return param2;
    }

    public float getParam3()
    {
        return param3;
    }

    public float getParam4()
    {
        return param4;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public float getZ()
    {
        return z;
    }

    public int getAutoContinue()
    {
        return autoContinue;
    }
}
