/*
 * Pairs one flight-plan component with the string resource shown when it fails and a status flag
 * that stays mutable. The component and the message are fixed at construction; only setIsOk
 * changes the flag later.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM;

public class FlightPlanComponentState
{
    private final ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM mComponent;
    private final int mErrorMessageResource;
    private boolean mIsOk;

    public FlightPlanComponentState(@NonNull ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM component, @StringRes int errorMessageResource, boolean isOk)
    {
        mComponent = component;
        mErrorMessageResource = errorMessageResource;
        mIsOk = isOk;
    }

    public ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM getComponent()
    {
        return mComponent;
    }

    public int getErrorMessageResource()
    {
        return mErrorMessageResource;
    }

    public boolean isOk()
    {
        return mIsOk;
    }

    /**
     * Called by the container to reset the flag to true and then mark failures from each new
     * notification dictionary.
     */
    public void setIsOk(boolean isOk)
    {
        this.mIsOk = isOk;
    }
}
