/*
 * Maps mavlink command codes to named constants, with a catch-all constant for any code not
 * listed.
 */
package com.renrinix.freeflight3.ARFlightPlan.mavlink;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;

public enum ARMavlinkCommandEnum {
    Mavlink_Command_UNKNOWN(-1),
    MAV_CMD_NAV_WAYPOINT(16),
    MAV_CMD_NAV_LAND(21),
    MAV_CMD_DO_CHANGE_SPEED(178),
    MAV_CMD_NAV_TAKEOFF(22),
    MAV_CMD_DO_SET_ROI(201),
    MAV_CMD_VIDEO_START_CAPTURE(2500),
    MAV_CMD_VIDEO_STOP_CAPTURE(2501),
    MAV_CMD_IMAGE_START_CAPTURE(2000),
    MAV_CMD_IMAGE_STOP_CAPTURE(2001),
    MAV_CMD_PANORAMA_CREATE(2800),
    MAV_CMD_CONDITION_DELAY(112),
    MAV_CMD_SET_VIEW_MODE(50000);

    private int code;

    public int getCommandCode() {
        return code;
    }

    ARMavlinkCommandEnum(int code) {
        this.code = code;
    }

    /**
     * Linear search over values() in declaration order. A code not listed returns
     * Mavlink_Command_UNKNOWN: 16 gives MAV_CMD_NAV_WAYPOINT, while 17 gives UNKNOWN. Passing -1
     * matches UNKNOWN directly.
     */
    public static ARMavlinkCommandEnum getEnum(int value) {
        ARMavlinkCommandEnum retVal = Mavlink_Command_UNKNOWN;
        for (ARMavlinkCommandEnum command : values()) {
            if (value == command.getCommandCode()) {
                retVal = command;
                break;
            }
        }
        return retVal;
    }

    /**
     * Converts a mission item's command code through the same lookup.
     */
    public static ARMavlinkCommandEnum getMissionItemCommandType(ARMavlinkMissionItem missionItem) {
        return getEnum(missionItem.getCommand());
    }
}
