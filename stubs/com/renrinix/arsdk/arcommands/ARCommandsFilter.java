// Stand-in for the SDK's ARCommandsFilter: tells whether a command is allowed, from behaviours set
// for a whole project, a class or one command (the most precise one wins) and a default.
package com.renrinix.arsdk.arcommands;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ARCommandsFilter
{
    private final ARCOMMANDS_FILTER_STATUS_ENUM defaultBehavior;
    private final Map<String, ARCOMMANDS_FILTER_STATUS_ENUM> behaviors = new ConcurrentHashMap<String, ARCOMMANDS_FILTER_STATUS_ENUM>();

    public ARCommandsFilter(ARCOMMANDS_FILTER_STATUS_ENUM defaultBehavior)
    {
        this.defaultBehavior = defaultBehavior;
    }

    public ARCOMMANDS_FILTER_STATUS_ENUM filterCommand(ARCommand command)
    {
        ARCommandsTable.Entry e = command.getCommandEntry();
        if (e == null)
        {
            return ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_UNKNOWN;
        }
        for (String key : new String[] { e.name, e.project + "." + e.className, e.project })
        {
            ARCOMMANDS_FILTER_STATUS_ENUM status = behaviors.get(key);
            if (status != null)
            {
                return status;
            }
        }
        return defaultBehavior;
    }

    private void set(String key, ARCOMMANDS_FILTER_STATUS_ENUM behavior)
    {
        behaviors.put(key, behavior);
    }

    public void setSkyControllerBehavior(ARCOMMANDS_FILTER_STATUS_ENUM behavior)
    {
        set("SkyController", behavior);
    }

    public void setCommonNetworkDisconnectBehavior(ARCOMMANDS_FILTER_STATUS_ENUM behavior)
    {
        set("Common.Network.Disconnect", behavior);
    }

    public void setCommonSettingsCountryBehavior(ARCOMMANDS_FILTER_STATUS_ENUM behavior)
    {
        set("Common.Settings.Country", behavior);
    }

    public void setCommonCommonStateAllStatesChangedBehavior(ARCOMMANDS_FILTER_STATUS_ENUM behavior)
    {
        set("Common.CommonState.AllStatesChanged", behavior);
    }

    public void setARDrone3PilotingPCMDBehavior(ARCOMMANDS_FILTER_STATUS_ENUM behavior)
    {
        set("ARDrone3.Piloting.PCMD", behavior);
    }

    public void setJumpingSumoPilotingPCMDBehavior(ARCOMMANDS_FILTER_STATUS_ENUM behavior)
    {
        set("JumpingSumo.Piloting.PCMD", behavior);
    }
}
