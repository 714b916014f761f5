package com.renrinix.freeflight3.flightplan.model;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;

/**
 * Objects that convert to and from a Mavlink mission item; the two methods are meant to
 * round-trip.
 */
public interface IMavlinkAble
{
    /**
     * Create Mavlink mission item
     *
     * @return mission item
     */
    @NonNull
    ARMavlinkMissionItem createMissionItem();

    /**
     * Init with mavlink mission item
     *
     * @param missionItem mission item to read from
     */
    void initWithMissionItem(@NonNull ARMavlinkMissionItem missionItem);

}
