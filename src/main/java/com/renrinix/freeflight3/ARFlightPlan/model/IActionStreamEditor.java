/*
 * Declares an editor over a stream of actions whose from and add methods return the editor, so
 * calls can be chained. It keeps separate start media, stop media, tilt and navigator actions, and
 * each can be removed, returning a nullable action. Only the start media and tilt actions also
 * have getters.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

public interface IActionStreamEditor
{
    @NonNull
    IActionStreamEditor from(@Nullable FlightPlanAction fromAction);

    @NonNull
    IActionStreamEditor from(@Nullable FlightPlanWayPoint fromWayPoint);

    @NonNull
    IActionStreamEditor addStartMediaAction(@NonNull FlightPlanAction startMediaAction);

    @NonNull
    IActionStreamEditor addStopMediaAction(@NonNull FlightPlanAction stopMediaAction);

    @NonNull
    IActionStreamEditor addTiltAction(@NonNull FlightPlanAction tiltAction);

    @NonNull
    IActionStreamEditor addNavigatorAction(@NonNull FlightPlanAction action);


    /* getters & removers */
    @Nullable
    FlightPlanAction removeStartMediaAction();

    @Nullable
    FlightPlanAction getStartMediaAction();

    @Nullable
    FlightPlanAction removeStopMediaAction();

    @Nullable
    FlightPlanAction removeTiltAction();

    @Nullable
    FlightPlanAction getTiltAction();

    /**
     * The isHead flag chooses which end of the navigator actions is removed.
     */
    @Nullable
    FlightPlanAction removeNavigatorAction(boolean isHead);

}
