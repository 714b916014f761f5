/*
 * Keeps the status of five flight-plan components, recomputes it from a device notification
 * dictionary, and builds an error message from the ones that failed. updateComponentsState first
 * resets every component to ok, then marks failures only when the device reports flight plan as
 * unavailable. The order of the list fixes the order of the fragments in createErrorMessage.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.freeflight3.flightplan.R;

import java.util.ArrayList;
import java.util.List;

public class FlightPlanComponentsStateContainer
{
    /**
     * Capacity for the five entries added by initComponentsStateList.
     */
    private static final int MAX_COMPONENT_STATES = 5;

    private final List<FlightPlanComponentState> mComponentsState = new ArrayList<>(MAX_COMPONENT_STATES);

    public FlightPlanComponentsStateContainer()
    {
        initComponentsStateList(mComponentsState);
    }

    /**
     * Every entry starts ok; this order is the order of the message fragments. The
     * UNKNOWN_ENUM_VALUE entry serves as the generic failure when no component list is reported.
     */
    private void initComponentsStateList(List<FlightPlanComponentState> componentsStatesOuts)
    {
        componentsStatesOuts.add(new FlightPlanComponentState(ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_GPS, R.string.FL006000, true));
        componentsStatesOuts.add(new FlightPlanComponentState(ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_CALIBRATION, R.string.FL006001, true));
        componentsStatesOuts.add(new FlightPlanComponentState(ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_MAVLINK_FILE, R.string.FL006005, true));
        componentsStatesOuts.add(new FlightPlanComponentState(ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_TAKEOFF, R.string.FL006007, true));
        componentsStatesOuts.add(new FlightPlanComponentState(ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM.eARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_UNKNOWN_ENUM_VALUE, R.string.FL006006, true));
    }

    public void updateComponentsState(@NonNull ARBundle notificationDictionary)
    {
        // Resetting first matters: without it, a component marked failed by an earlier dictionary
        // would stay failed. If the availability key or its value is missing, or the value is 1,
        // all components stay ok.
        resetComponentsState();

        if (notificationDictionary.containsKey("DeviceControllerFlightPlanStateAvailabilityStateChangedNotification"))
        {
            boolean isFlightPlanAvailable;
            Bundle availabilityBundle = notificationDictionary.getBundle("DeviceControllerFlightPlanStateAvailabilityStateChangedNotification");
            if (availabilityBundle.containsKey("DeviceControllerFlightPlanStateAvailabilityStateChangedNotificationAvailabilityStateKey"))
            {
                // Any byte other than 1 means unavailable, which is the only case that marks
                // components as failed.
                isFlightPlanAvailable = availabilityBundle.getByte("DeviceControllerFlightPlanStateAvailabilityStateChangedNotificationAvailabilityStateKey") == 1;
                if (!isFlightPlanAvailable)
                {
                    if (notificationDictionary.containsKey("DeviceControllerFlightPlanStateComponentStateListChangedNotification"))
                    {
                        Bundle componentStateListBundle = notificationDictionary.getBundle("DeviceControllerFlightPlanStateComponentStateListChangedNotification");
                        if (componentStateListBundle != null)
                        {
                            for (FlightPlanComponentState componentState : mComponentsState)
                            {
                                // Each component's sub-bundle is keyed by the enum constant's
                                // toString; a component missing from the list keeps its reset
                                // value of true.
                                Bundle componentBundle = componentStateListBundle.getBundle(componentState.getComponent().toString());
                                if (componentBundle != null)
                                {
                                    // A state byte of 1 means ok; any other value, including a
                                    // missing key read as 0, marks the component failed.
                                    boolean isOk = componentBundle.getByte("DeviceControllerFlightPlanStateComponentStateListChangedNotificationStateKey") == 1;
                                    componentState.setIsOk(isOk);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Unavailable with no component list: only the generic unknown entry is
                        // marked failed, so the message still has a fragment.
                        FlightPlanComponentState componentState = getComponentState(ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM.eARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_UNKNOWN_ENUM_VALUE);
                        if (componentState != null)
                        {
                            componentState.setIsOk(false);
                        }
                    }
                }
            }
        }
    }

    private void resetComponentsState()
    {
        for (FlightPlanComponentState flightPlanComponentState : mComponentsState)
        {
            flightPlanComponentState.setIsOk(true);
        }
    }

    /**
     * Linear search returning the first entry with that component, or null if none matches.
     */
    @Nullable
    public FlightPlanComponentState getComponentState(@NonNull ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM component)
    {
        for (FlightPlanComponentState flightPlanComponenState : mComponentsState)
        {
            if (flightPlanComponenState.getComponent() == component)
            {
                return flightPlanComponenState;
            }
        }
        return null;
    }

    /**
     * Returns null for a null context and an empty string when every component is ok. Otherwise
     * the failed components' strings are joined in list order with no separator; for example,
     * failed GPS and TAKEOFF give the FL006000 text followed by the FL006007 text.
     */
    public String createErrorMessage(Context context)
    {
        String message = null;

        if (context != null)
        {
            StringBuilder messageBuilder = new StringBuilder();
            for (FlightPlanComponentState componentState : mComponentsState)
            {
                if (!componentState.isOk())
                {
                    messageBuilder.append(context.getString(componentState.getErrorMessageResource()));
                }
            }
            message = messageBuilder.toString();
        }

        return message;
    }
}
