/*
 * Stand-in for the SDK's mavlink library (armavlink): how the drone looks along a flight plan,
 * written as param1 (the ordinal) of a MAV_CMD_SET_VIEW_MODE mission item.
 */
package com.renrinix.arsdk.armavlink;

public enum MAV_VIEW_MODE_TYPE
{
    /** heading of each way point */
    VIEW_MODE_TYPE_ABSOLUTE,
    /** heading along the path */
    VIEW_MODE_TYPE_CONTINUE,
    /** towards a point of interest (param2: its index) */
    VIEW_MODE_TYPE_ROI
}
