/*
 * Stand-in for the SDK's mavlink library (armavlink): the mission items read from a mission file.
 */
package com.renrinix.arsdk.armavlink;

import java.util.ArrayList;
import java.util.List;

public class ARMavlinkMissionItemList
{
    private final List<ARMavlinkMissionItem> items = new ArrayList<>();

    void add(ARMavlinkMissionItem item)
    {
        items.add(item);
    }

    public int getSize()
    {
        return items.size();
    }

    /** @return the item at index, null when out of range */
    public ARMavlinkMissionItem getMissionItem(int index)
    {
        return (index >= 0 && index < items.size()) ? items.get(index) : null;
    }

    public void dispose()
    {
        items.clear();
    }
}
