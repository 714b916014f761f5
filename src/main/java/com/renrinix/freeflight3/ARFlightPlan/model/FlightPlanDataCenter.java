/*
 * Holds one flight plan in memory: an ordered list of way points, a list of points of interest,
 * the actions run before the first way point, and the map and general info that are saved with it.
 * Edits come in through the editor methods. Each edit keeps every element's index equal to its
 * list position, recomputes the yaw of the way points whose facing depends on the edited one, and
 * calls onPlanChanged so the plan counts as unsaved. In a buckled plan, the last way point is a
 * closing copy of the first. getPreviousWayPoint wraps around to it, and several edits to the
 * first way point are mirrored onto it. ActionStreamEditor is a cursor that places media, tilt and
 * navigator actions inside the action lists. FlightPlanSavedPlanParseCallBack rebuilds the plan
 * from parser events, and saveCurrentState writes it back in the same order the callback reads it.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.freeflight3.flightplan.IFlightPlanEditor;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.flightplan.model.SavedPlanMapInfo;
import com.renrinix.freeflight3.utils.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as both the way point/POI editor and the provider of action-stream cursors, so both views
 * work on the same lists held here.
 */
public class FlightPlanDataCenter implements IFlightPlanEditor, IWayPointActionProvider {
    private static final String TAG = "FlightPlanDataCenter";

    /**
     * Tolerance used by similarAngle when snapping an edited yaw. The difference must be strictly
     * below it: a yaw of 40 snaps to a bearing of 48 (difference 8) but not to one of 50
     * (difference 10).
     */
    private static final float SIMILAR_ANGLE_DELTA = 10;

    /**
     * When true, the last entry of mWayPoints duplicates the first to close the loop. Index 0's
     * previous way point is then at size - 2, and the entry at size - 2 is the last visible one.
     */
    private boolean mIsBuckled;
    /**
     * Each way point's getIndex() must equal its position here. Insert and remove paths renumber
     * the entries that follow, and neighbour lookups and yaw updates rely on this.
     */
    @NonNull
    private final List<FlightPlanWayPoint> mWayPoints = new ArrayList<>();
    /**
     * Kept in the same index-equals-position form as the way points. onPoiMoved matches way points
     * to a POI by this index.
     */
    @NonNull
    private final List<FlightPlanPoi> mPois = new ArrayList<>();
    /**
     * Actions that run at take-off, before the first way point. ActionStreamEditor uses this list
     * when its way point is null, or when it works on way point 0's incoming side.
     */
    @NonNull
    private final List<FlightPlanAction> mTakeOffActions = new ArrayList<>();

    @NonNull
    private SavedPlanMapInfo mMapInfo = new SavedPlanMapInfo();
    /**
     * Carries the modified flag that isPlanSaved and onPlanChanged read and write, plus the uuid
     * and format version used on load.
     */
    @NonNull
    private SavedPlanGeneralInfo mGeneralInfo = new SavedPlanGeneralInfo();

    /**
     * Builds a POI but does not add it to the plan; addPoi must be called for that. Its color is
     * chosen against the POIs already in mPois.
     */
    @NonNull
    public FlightPlanPoi createPoi(final float altitude, @NonNull final LatLng latLng) {
        return new FlightPlanPoi(getColorNotUsed(), altitude, latLng);
    }

    /**
     * Returns the first palette color that no current POI uses, or cycles through the palette by
     * POI count once all colors are taken. Arrays.binarySearch requires FLIGHTPLAN_POI_COLORS to
     * be sorted ascending and every POI color to be in it; otherwise the negative result throws
     * ArrayIndexOutOfBoundsException. Example: four colors with indices 0 and 2 in use gives index
     * 1; four colors all used by five POIs gives 5 % 4 = 1.
     */
    private int getColorNotUsed() {
        int colorIndex = -1;
        if (!mPois.isEmpty()) {
            final boolean[] colorUsed = new boolean[FlightPlanPoi.FLIGHTPLAN_POI_COLORS.length];
            for (FlightPlanPoi poi : mPois) {
                colorUsed[Arrays.binarySearch(FlightPlanPoi.FLIGHTPLAN_POI_COLORS, poi.getColor())] = true;
            }

            // The colorIndex < 0 guard keeps the first free slot rather than the last one.
            for (int i = 0; i < colorUsed.length; i++) {
                if (!colorUsed[i] && colorIndex < 0) {
                    colorIndex = i;
                }
            }
        }

        // Reached with no POIs, which gives index 0, or with every color in use.
        if (colorIndex < 0) {
            colorIndex = mPois.size() % FlightPlanPoi.FLIGHTPLAN_POI_COLORS.length;
        }

        return FlightPlanPoi.FLIGHTPLAN_POI_COLORS[colorIndex];
    }

    /**
     * Appends a way point and keeps the landing sequence on whichever way point is last. The first
     * way point gets a leading StartVideoCaptureAction in the take-off list and a LandingAction
     * plus StopVideoCaptureAction of its own. A later way point takes over the landing tail of the
     * previous last one.
     */
    private void appendWayPoint(@NonNull final FlightPlanWayPoint wayPoint) {
        if (mWayPoints.isEmpty()) {
            // Only the first take-off action is checked, so a StartVideoCaptureAction elsewhere in
            // the list does not stop another one from being added at the front position.
            if (mTakeOffActions.isEmpty() || !(mTakeOffActions.get(0) instanceof StartVideoCaptureAction)) {
                mTakeOffActions.add(new StartVideoCaptureAction());
            }

            // Called without removal only to test whether a LandingAction is already present.
            final List<FlightPlanAction> landingActions = getLandingActions(wayPoint, false);
            if (landingActions == null) {
                wayPoint.addAction(new LandingAction());
            }

            final List<FlightPlanAction> actions = wayPoint.getActions();
            if (actions == null || !(actions.get(actions.size() - 1) instanceof StopVideoCaptureAction)) {
                wayPoint.addAction(new StopVideoCaptureAction());
            }
        } else {
            final FlightPlanWayPoint lastWp = mWayPoints.get(mWayPoints.size() - 1);
            // Strips the landing tail from the old last way point. For example, actions [Tilt,
            // Landing, StopVideo] leave [Tilt] behind, and [Landing, StopVideo] are appended to
            // the new way point.
            final List<FlightPlanAction> removedActions = getLandingActions(lastWp, true);
            if (removedActions != null) {
                // move stop media to the new wp
                wayPoint.addActions(removedActions);
            }
        }

        // The index is set before adding so that it equals the position the way point takes at the
        // end of the list.
        wayPoint.setIndex(mWayPoints.size());
        mWayPoints.add(wayPoint);

        // FOLLOW_NEXT means the next way point follows this one; FOLLOW_PREVIOUS means this one
        // faces the previous way point. A newly linked pair needs the yaw of whichever side follows the
        // other to be recomputed.
        if (mWayPoints.size() > 1) {
            final FlightPlanWayPoint penultimateWayPoint = mWayPoints.get(mWayPoints.size() - 2);
            if (penultimateWayPoint.getFollow() == FlightPlanWayPoint.FOLLOW_NEXT) {
                // penultimately is automatically update its yaw who newly WP follows
                autoUpdateWayPointYaw(penultimateWayPoint);
            }

            if (wayPoint.getFollow() == FlightPlanWayPoint.FOLLOW_PREVIOUS) {
                // new Wp is automatically update its yaw who previous WP follows
                autoUpdateWayPointYaw(wayPoint);
            } else if (wayPoint.getFollow() == FlightPlanWayPoint.FOLLOW_NEXT) {
                // The new way point has no successor, so a FOLLOW_NEXT yaw is taken as the bearing
                // from the penultimate way point toward it, which is the direction of the arrival
                // leg.
                wayPoint.setYaw(MathUtils.computeYaw(penultimateWayPoint.getLatLng(), wayPoint.getLatLng()));
            }
        }
        // Marks the plan as modified, so isPlanSaved turns false until the next save.
        onPlanChanged();
    }

    /**
     * Returns the first LandingAction and every action after it, in order. It returns null when
     * the list is null or empty or has no LandingAction. Example: [Delay, Landing, StopVideo]
     * gives [Landing, StopVideo]. With needRemove, those actions are also taken out of the way
     * point's list.
     */
    @Nullable
    private List<FlightPlanAction> getLandingActions(@NonNull final FlightPlanWayPoint wp, final boolean needRemove) {
        final List<FlightPlanAction> actions = wp.getActions();
        List<FlightPlanAction> removedActions = null;
        if (actions != null && !actions.isEmpty()) {
            removedActions = new ArrayList<>();
            boolean landingActionFound = false;
            for (final Iterator<FlightPlanAction> iterator = actions.iterator(); iterator.hasNext();) {
                final FlightPlanAction curAction = iterator.next();

                if (!landingActionFound && curAction instanceof LandingAction) {
                    landingActionFound = true;
                }

                if (landingActionFound) {
                    removedActions.add(curAction);
                    if (needRemove) {
                        // Removal goes through the iterator so the list can shrink during the loop
                        // without a ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }

            // An empty result is turned into null, so callers only need to test for null.
            if (removedActions.isEmpty()) {
                removedActions = null;
            }
        }
        return removedActions;
    }

    /**
     * Always appends, so the returned index is the previous POI count.
     */
    @Override
    public int addPoi(@NonNull final FlightPlanPoi poi, final boolean isSelected) {
        poi.setIndex(mPois.size());
        mPois.add(poi);

        onPlanChanged();
        return poi.getIndex();
    }

    /**
     * Out-of-range indices are ignored. Way points are detached by identity with the removed POI
     * object, and their yaw is recomputed once they no longer face it.
     */
    @Override
    public void removePoi(final int poiIndex) {
        final FlightPlanPoi poi = getPoi(poiIndex);
        if (poi != null) {
            mPois.remove(poiIndex);

            final int size = mPois.size();
            // Shifts the indices of later POIs down by one, so that onPoiMoved's index matching
            // stays correct.
            for (int i = poiIndex; i < size; i++)
                mPois.get(i).setIndex(i);

            for (FlightPlanWayPoint wp : mWayPoints) {
                if (wp.getPoi() == poi) {
                    wp.setPoi(null);
                    autoUpdateWayPointYaw(wp);
                }
            }

            onPlanChanged();
        }
    }

    /**
     * Only the altitude changes; an out-of-range index is ignored.
     */
    @Override
    public void updatePoiAltitude(final int poiIndex, final float altitude) {
        final FlightPlanPoi poi = getPoi(poiIndex);
        if (poi != null) {
            poi.setAltitude(altitude);
        }
    }

    /**
     * Moves the POI, then refreshes the yaw of every way point attached to it. Attachment is found
     * by comparing POI indices, so those indices must be current.
     */
    @Override
    public void onPoiMoved(final int poiIndex, @NonNull final LatLng position) {
        final FlightPlanPoi poi = getPoi(poiIndex);
        if (poi != null) {
            poi.setLatLng(position);

            FlightPlanWayPoint wayPoint;
            FlightPlanPoi wpPoi;
            final int length = mWayPoints.size();
            for (int it = 0; it < length; it++) {
                wayPoint = mWayPoints.get(it);
                wpPoi = wayPoint.getPoi();
                if (wpPoi != null) {
                    if (wpPoi.getIndex() == poiIndex) {
                        autoUpdateWayPointYaw(wayPoint);
                    }
                }
            }
        }
    }

    /**
     * An index below 0 or at or past the list size appends through appendWayPoint, which also
     * moves the landing tail. Any other index inserts at that position, shifting later way points
     * up; for example, inserting at 1 in a list of 3 moves the old entries 1 and 2 to 3 and 3. The
     * method returns 0 on both paths.
     */
    @Override
    public int addWayPoint(@NonNull final FlightPlanWayPoint wayPoint, final boolean isSelected) {
        final int index = wayPoint.getIndex();

        if (index < 0 || index >= mWayPoints.size()) {
            appendWayPoint(wayPoint);
        } else {
            // Inserting at the front of a buckled plan changes the first way point, so the closing
            // copy takes the new way point's parameters to keep the loop ending where it starts.
            if (mIsBuckled && index == 0) {
                final FlightPlanWayPoint bucklingWp = mWayPoints.get(mWayPoints.size() - 1);
                bucklingWp.copyParams(wayPoint);
            }

            mWayPoints.add(index, wayPoint);

            final int size = mWayPoints.size();
            for (int i = index + 1; i < size; i++) {
                // The inserted way point already carries the target index, so only the entries
                // after it are renumbered.
                mWayPoints.get(i).setIndex(i);
            }

            autoUpdateAroundYaw(wayPoint);
            onPlanChanged();
        }

        return 0;
    }

    @Override
    public void updateWayPointIndex(final int wayPointIndex) {
        // Sets the index to the position itself; a bad position throws from List.get.
        mWayPoints.get(wayPointIndex).setIndex(wayPointIndex);
    }

    @Override
    public void updateYaw(final int wayPointIndex, final float yaw) {
        final FlightPlanWayPoint wp = getWayPoint(wayPointIndex);
        if (wp != null) {
            wp.setYaw(yaw);
            // In a buckled plan the entry at size - 2 is the last visible way point, and the
            // hidden closing copy after it is given the same yaw.
            if (mIsBuckled && wayPointIndex == mWayPoints.size() - 2) {
                final FlightPlanWayPoint invisibleWp = getNextWayPoint(wayPointIndex);
                if (invisibleWp != null) {
                    invisibleWp.setYaw(yaw);
                }
            }
        }
    }

    @Override
    public void onWayPointMoved(final int wayPointIndex, @NonNull final LatLng position) {
        final FlightPlanWayPoint wp = getWayPoint(wayPointIndex);
        if (wp != null) {
            wp.setLatLng(position);
            // Moving changes the bearings to and from the neighbours, so the way points that
            // follow this one are recomputed too.
            autoUpdateAroundYaw(wp);

            // The closing copy moves with the first way point so that the loop still ends at its
            // start.
            if (wayPointIndex == 0 && mIsBuckled) {
                final FlightPlanWayPoint bucklingWp = mWayPoints.get(mWayPoints.size() - 1);
                bucklingWp.setLatLng(position);
            }
        }
    }

    @Override
    public void updateWayPointAltitude(final int wayPointIndex, final float altitude) {
        final FlightPlanWayPoint wp = getWayPoint(wayPointIndex);
        if (wp != null) {
            wp.setAltitude(altitude);

            // The closing copy's altitude is kept equal to the first way point's altitude.
            // refreshPlanWithSavedPlan relies on matching position and altitude to detect a
            // buckled plan.
            if (wayPointIndex == 0 && mIsBuckled) {
                final FlightPlanWayPoint bucklingWp = mWayPoints.get(mWayPoints.size() - 1);
                bucklingWp.setAltitude(altitude);
            }
        }
    }

    @Override
    public void updateWayPointSpeed(final int wayPointIndex, final int speed) {
        final FlightPlanWayPoint wp = getWayPoint(wayPointIndex);
        if (wp != null) {
            wp.setSpeed(speed);
        }
    }

    @Override
    public void addWayPointToPoi(final int wayPointIndex, final int poiIndex) {
        final FlightPlanWayPoint wp = getWayPoint(wayPointIndex);
        if (wp != null) {
            // An out-of-range POI index gives null, which detaches the way point instead of
            // attaching it.
            final FlightPlanPoi poi = getPoi(poiIndex);
            attachWayPointToPoi(wp, poi);
        }
    }

    @Override
    public void removeWayPointFromPoi(final int wayPointIndex, final int poiIndex) {
        final FlightPlanWayPoint wp = getWayPoint(wayPointIndex);
        if (wp != null) {
            // poiIndex is not consulted; the way point is detached from whichever POI it has.
            attachWayPointToPoi(wp, null);
        }
    }

    @Nullable
    public FlightPlanPoi getPoi(final int index) {
        return (index >= 0 && index < mPois.size()) ? mPois.get(index) : null;
    }

    /**
     * Out-of-range indices are ignored. A way point that still has actions is logged but is still
     * removed.
     */
    @Override
    public void removeWayPoint(final int index) {
        if (index >= 0 && index < mWayPoints.size()) {
            final FlightPlanWayPoint wp = mWayPoints.get(index);

            final List<FlightPlanAction> actions = wp.getActions();
            if (actions != null && !actions.isEmpty()) {
                Log.e(TAG, "This WP has actions attached, Forgot to check wayPoint removable !!!");
            }

            // Removing the first way point of a buckled plan promotes the way point at index 1, so
            // the closing copy takes its parameters. This needs at least two way points.
            if (index == 0 && mIsBuckled) {
                // re-assign first WP to buckling WP
                final FlightPlanWayPoint newFirstWp = mWayPoints.get(1);
                final FlightPlanWayPoint buckingWp = mWayPoints.get(mWayPoints.size() - 1);
                buckingWp.copyParams(newFirstWp);
            }

            // When the last way point goes and a predecessor exists, that predecessor becomes the
            // last and receives the landing tail.
            if (index == mWayPoints.size() - 1 && index - 1 >= 0) {
                final FlightPlanWayPoint newLastWp = mWayPoints.get(index - 1);
                final List<FlightPlanAction> removedActions = getLandingActions(mWayPoints.get(index), true);
                if (removedActions != null) {
                    // move stop media to the new last wp
                    newLastWp.addActions(removedActions);
                }
            }

            mWayPoints.remove(index);

            final int size = mWayPoints.size();
            for (int i = index; i < size; i++) {
                mWayPoints.get(i).setIndex(i);
            }

            // After removal, index - 1 is the way point that came before the removed one; in a
            // buckled plan, index 0 wraps to size - 2 of the shortened list. Its lock state and
            // yaw depend on its next way point, which has changed.
            final FlightPlanWayPoint prevWp = getPreviousWayPoint(index);
            if (prevWp != null) {
                updateLockOnPoi(prevWp);
                autoUpdateWayPointYaw(prevWp);
            }

            // The way point that slid into the removed slot has a new predecessor, so its yaw is
            // refreshed.
            if (index < mWayPoints.size()) {
                autoUpdateWayPointYaw(mWayPoints.get(index));
            }

            onPlanChanged();
        }
    }

    /**
     * Passing null detaches the way point. The lock state is updated before the yaw is recomputed.
     */
    public void attachWayPointToPoi(@NonNull final FlightPlanWayPoint wayPoint,
            @Nullable final FlightPlanPoi poi) {
        wayPoint.setPoi(poi);

        updateLockOnPoi(wayPoint);
        autoUpdateWayPointYaw(wayPoint);

        onPlanChanged();
    }

    /**
     * Snaps a hand-edited yaw to a nearby reference: first the POI bearing, then the previous way
     * point, then the next one, each within SIMILAR_ANGLE_DELTA. Example: a yaw of 92 with a POI
     * bearing of 85 differs by 7, so the way point follows the POI at 85. If nothing matches, all
     * follow modes are cleared and the yaw is stored as the last manual yaw.
     */
    public void onYawEditStop(@NonNull final FlightPlanWayPoint wayPoint) {
        // In a buckled plan, the previous way point of index 0 is the last visible one.
        final FlightPlanWayPoint prevWp = getPreviousWayPoint(wayPoint.getIndex());
        final FlightPlanWayPoint nextWp = getNextWayPoint(wayPoint.getIndex());
        boolean attached = false;

        if (wayPoint.getPoi() != null) {
            final float angle = MathUtils.computeYaw(wayPoint.getLatLng(), wayPoint.getPoi().getLatLng());
            if (similarAngle(wayPoint.getYaw(), angle)) {
                attached = true;

                // attach to Poi
                wayPoint.setFollowPoi(true);
                wayPoint.setYaw(angle);
            }
        }

        if (!attached && prevWp != null) {
            final float angle = MathUtils.computeYaw(wayPoint.getLatLng(), prevWp.getLatLng());
            if (similarAngle(wayPoint.getYaw(), angle)) {
                attached = true;

                // attach to last wayPoint
                wayPoint.setFollow(FlightPlanWayPoint.FOLLOW_PREVIOUS);
                wayPoint.setYaw(angle);
            }
        }

        if (!attached && nextWp != null) {
            final float angle = MathUtils.computeYaw(wayPoint.getLatLng(), nextWp.getLatLng());
            if (similarAngle(wayPoint.getYaw(), angle)) {
                attached = true;

                // next wayPoint follows
                wayPoint.setFollow(FlightPlanWayPoint.FOLLOW_NEXT);
                wayPoint.setYaw(angle);
            }
        }

        if (!attached) {
            wayPoint.setFollowPoi(false);
            wayPoint.setFollow(FlightPlanWayPoint.FOLLOW_NONE);
            wayPoint.setLastYaw(wayPoint.getYaw());
        }

        // Keeps the hidden closing copy facing the same way as the last visible way point.
        if (mIsBuckled && wayPoint.getIndex() == mWayPoints.size() - 2 && nextWp != null) {
            nextWp.setYaw(wayPoint.getYaw());
        }

        onPlanChanged();
    }

    /**
     * Plain absolute difference, compared strictly against the delta.
     */
    public boolean similarAngle(final float newAngle, final float oldAngle) {
        return (Math.abs(oldAngle - newAngle) < SIMILAR_ANGLE_DELTA);
    }

    /**
     * A way point is locked on its POI when it is the last way point or when the next way point
     * does not share the same POI object. Example: if way points 2 and 3 both face POI A and way
     * point 4 does not, way point 3 is locked and way point 2 is not.
     */
    public void updateLockOnPoi(@NonNull final FlightPlanWayPoint wayPoint) {
        if (wayPoint.getPoi() != null) {
            final FlightPlanWayPoint nextWp = getNextWayPoint(wayPoint.getIndex());
            wayPoint.setIsLockedOnPoi(nextWp == null || nextWp.getPoi() != wayPoint.getPoi());
        } else {
            wayPoint.setIsLockedOnPoi(false);
        }
    }

    /**
     * Hands both neighbours to FlightPlanWayPoint.updateYaw. The previous neighbour wraps to size
     * - 2 for index 0 of a buckled plan, and the next neighbour is null at the end.
     */
    public void autoUpdateWayPointYaw(@NonNull final FlightPlanWayPoint wayPoint) {
        final int index = wayPoint.getIndex();
        final FlightPlanWayPoint prevWp = getPreviousWayPoint(index);
        final FlightPlanWayPoint nextWp = getNextWayPoint(index);

        wayPoint.updateYaw(prevWp, nextWp);
    }

    /**
     * Recomputes the way point's own yaw, plus neighbours whose yaw depends on it: a previous way
     * point with FOLLOW_NEXT and a next way point with FOLLOW_PREVIOUS.
     */
    public void autoUpdateAroundYaw(@NonNull final FlightPlanWayPoint wayPoint) {
        final int index = wayPoint.getIndex();
        final FlightPlanWayPoint prevWp = getPreviousWayPoint(index);
        final FlightPlanWayPoint nextWp = getNextWayPoint(index);

        if (prevWp != null && prevWp.getFollow() == FlightPlanWayPoint.FOLLOW_NEXT) {
            autoUpdateWayPointYaw(prevWp);
        }

        wayPoint.updateYaw(prevWp, nextWp);

        if (nextWp != null && nextWp.getFollow() == FlightPlanWayPoint.FOLLOW_PREVIOUS) {
            autoUpdateWayPointYaw(nextWp);
        }
    }

    /**
     * Appends the closing way point unless it is already last, either as the same object or with
     * the same position and altitude. addWayPoint appends it when its index is negative or at
     * least the list size, and also moves the landing tail onto it. The flag is set only after the
     * add, so addWayPoint's front-insert mirroring does not apply during this call.
     */
    @Override
    public void buckle(@NonNull final FlightPlanWayPoint bucklingWayPoint) {
        if (mWayPoints.size() > 0) {
            final FlightPlanWayPoint lastWp = mWayPoints.get(mWayPoints.size() - 1);
            boolean isLastWp = (bucklingWayPoint == lastWp);

            if (!isLastWp
                    && lastWp.getLatLng().equals(bucklingWayPoint.getLatLng())
                    && lastWp.getAltitude() == bucklingWayPoint.getAltitude()) {
                isLastWp = true;
            }

            if (!isLastWp) {
                addWayPoint(bucklingWayPoint, false);
            }

            mIsBuckled = true;

            onPlanChanged();
        }
    }

    @Override
    public void unbuckle() {
        // Drops the final way point, which in a buckled plan is the closing copy, and clears the
        // flag.
        if (mWayPoints.size() > 0) {
            mWayPoints.remove(mWayPoints.size() - 1);
            mIsBuckled = false;

            onPlanChanged();
        }
    }

    @Override
    public boolean isBuckled() {
        return mIsBuckled;
    }

    /**
     * Appends the action to the end of the way point's own list.
     */
    public void addActionToWayPoint(@NonNull final FlightPlanAction action,
            @NonNull final FlightPlanWayPoint wayPoint) {
        wayPoint.addAction(action);
        onPlanChanged();
    }

    public void addTakeOffAction(@NonNull final FlightPlanAction action) {
        mTakeOffActions.add(action);
        onPlanChanged();
    }

    /**
     * Example: a buckled [A, B, C, A'] gives C (index 2) as the previous way point of A.
     * Unbuckled, index 0 has no previous way point and gets null.
     */
    @Nullable
    private FlightPlanWayPoint getPreviousWayPoint(final int index) {
        return (mIsBuckled && index == 0 && mWayPoints.size() > 1) ?
                mWayPoints.get(mWayPoints.size() - 2) : getWayPoint(index - 1);
    }

    /**
     * No wrap-around; in a buckled plan, the next way point of size - 2 is the closing copy.
     */
    @Nullable
    private FlightPlanWayPoint getNextWayPoint(final int index) {
        return getWayPoint(index + 1);
    }

    @Nullable
    public FlightPlanWayPoint getWayPoint(final int index) {
        return (index >= 0 && index < mWayPoints.size()) ? mWayPoints.get(index) : null;
    }

    /**
     * Each call returns a new cursor with no way point and no navigator selected.
     */
    @NonNull
    @Override
    public IActionStreamEditor getActionStream() {
        return new ActionStreamEditor();
    }

    /**
     * The parse callback clears and refills this plan. After a successful load, a plan with more
     * than one way point is treated as buckled when its first and last way points share position
     * and altitude.
     */
    public boolean refreshPlanWithSavedPlan(@Nullable final String uuid) {
        final ISavedPlanParseCallBack callBack = new FlightPlanSavedPlanParseCallBack();
        boolean success;
        success = SavedPlanParser.parseJsonFile(uuid, callBack);

        if (success && mWayPoints.size() > 1) {
            final FlightPlanWayPoint firstWp = mWayPoints.get(0);
            final FlightPlanWayPoint lastWp = mWayPoints.get(mWayPoints.size() - 1);

            mIsBuckled = (firstWp.getLatLng().equals(lastWp.getLatLng())
                    && firstWp.getAltitude() == lastWp.getAltitude());
        }

        // A negative version marks the older file layout, which is read again through the MAVLink
        // parser with the same callback.
        if (success && mGeneralInfo.getVersion() < 0) {
            // old version
            success = SavedPlanParser.parseMavlinkFile(uuid, callBack);
        }

        return success;
    }

    /**
     * Writes in the order the parse callback reads. Take-off actions come before any way point, so
     * they load back into mTakeOffActions. POIs come before way points, so a way point's POI index
     * resolves. Each way point's actions follow it, so they attach to that way point.
     */
    public void saveCurrentState(@Nullable final String uuid) {
        final ISavedPlanEditor jsonEditor = SavedPlanEditorFactory.createJsonSavedPlanEditor(uuid);

        // Clearing the modified flag before general info is written makes the saved file record an
        // unmodified plan. With a null or empty uuid the flag is left unchanged.
        if (!TextUtils.isEmpty(uuid)) {
            // last time saved
            mGeneralInfo.markModified(false);
        }

        // Save general info
        jsonEditor.saveGeneralInfo(mGeneralInfo);

        // Save map screen
        jsonEditor.saveMapInfo(mMapInfo);

        // Save take off actions
        jsonEditor.saveActions(mTakeOffActions);

        // Save Pois
        jsonEditor.savePois(mPois);

        // Save WayPoints
        FlightPlanWayPoint wayPoint;
        final int length = mWayPoints.size();
        for (int it = 0; it < length; it++) {
            wayPoint = mWayPoints.get(it);

            // Each way point is saved with its successor, which is null for the last one.
            jsonEditor.saveWayPoint(wayPoint, getNextWayPoint(it));

            final List<FlightPlanAction> actions = wayPoint.getActions();
            if (actions != null && !actions.isEmpty()) {
                jsonEditor.saveActions(actions);
            }
        }

        jsonEditor.commit();
    }

    /**
     * Writes only POIs, take-off actions and way points with their actions, without general or map
     * info. Nothing is written when the plan has no way points and no POIs, or when the factory
     * returns null.
     */
    public void createMavlinkFile(@Nullable final String filePath) {
        if (mWayPoints.isEmpty() && mPois.isEmpty()) {
            Log.d(TAG, "Sorry, nothing to create mavlink file");
        } else {
            final ISavedPlanEditor mavlinkEditor = SavedPlanEditorFactory.createMavlinkSavedPlanEditor(filePath);
            if (mavlinkEditor != null) {
                // Save Pois
                mavlinkEditor.savePois(mPois);

                // Save take off actions
                mavlinkEditor.saveActions(mTakeOffActions);

                FlightPlanWayPoint wayPoint;
                final int length = mWayPoints.size();
                for (int it = 0; it < length; it++) {
                    wayPoint = mWayPoints.get(it);

                    mavlinkEditor.saveWayPoint(wayPoint, getNextWayPoint(it));

                    final List<FlightPlanAction> actions = wayPoint.getActions();
                    if (actions != null && !actions.isEmpty()) {
                        mavlinkEditor.saveActions(actions);
                    }
                }

                mavlinkEditor.commit();
            }
        }
    }

    /**
     * True as soon as any way point is in continue mode or has a POI attached.
     */
    public boolean isPoiContinueModeUsed() {
        for (FlightPlanWayPoint wp : mWayPoints) {
            if (wp.isContinueMode() || wp.getPoi() != null) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getUuidInWorking() {
        return mGeneralInfo.getUuid();
    }

    public boolean isPlanSaved() {
        return !mGeneralInfo.isModified();
    }

    public void onPlanChanged() {
        mGeneralInfo.markModified(true);
    }

    @NonNull
    @Override
    public List<FlightPlanWayPoint> getWayPoints() {
        // Returns the live list rather than a copy, so changes made by callers bypass the index
        // and yaw upkeep done here.
        return mWayPoints;
    }

    public int getNbWayPoints() {
        return mWayPoints.size();
    }

    @NonNull
    public List<FlightPlanPoi> getPois() {
        return mPois;
    }

    @NonNull
    @Override
    public List<FlightPlanAction> getTakeOffActions() {
        return mTakeOffActions;
    }

    @NonNull
    public SavedPlanMapInfo getMapInfo() {
        return mMapInfo;
    }

    public void setMapInfo(@NonNull final SavedPlanMapInfo mapInfo) {
        mMapInfo = mapInfo;
    }

    @NonNull
    public SavedPlanGeneralInfo getGeneralInfo() {
        return mGeneralInfo;
    }

    /**
     * Empties the plan and resets general info; mMapInfo is left as it is.
     */
    @Override
    public void clear() {
        mIsBuckled = false;
        mWayPoints.clear();
        mPois.clear();
        mTakeOffActions.clear();

        mGeneralInfo.reset();
    }

    public void dispose() {
        clear();
    }

    /**
     * Logs the whole action stream, take-off actions first, then each way point with its actions.
     * Start media lines are prefixed with "--->" and stop media lines with "---<".
     */
    private void dump() {
        Log.i(TAG, "           .           ");
        for (FlightPlanAction action : mTakeOffActions) {
            dumpAction(action);
        }

        List<FlightPlanAction> wayPointActions;
        for (FlightPlanWayPoint wp : mWayPoints) {
            Log.i(TAG, wp.toString());

            wayPointActions = wp.getActions();
            if (wayPointActions != null && !wayPointActions.isEmpty()) {
                for (FlightPlanAction action : wayPointActions) {
                    dumpAction(action);
                }
            }
        }
    }

    private void dumpAction(FlightPlanAction action) {
        if (isStartMediaAction(action)) {
            Log.i(TAG, "--->" + action);
        } else if (isStopMediaAction(action)) {
            Log.i(TAG, "---<"+action);
        } else {
            Log.i(TAG, action.toString());
        }
    }

    private boolean isStartMediaAction(@NonNull final FlightPlanAction action) {
        return (action instanceof StartImageCaptureAction || action instanceof StartVideoCaptureAction);
    }

    private boolean isStopMediaAction(@NonNull final FlightPlanAction action) {
        return (action instanceof StopImageCaptureAction || action instanceof StopVideoCaptureAction);
    }

    /**
     * These actions are the anchors of an action list; media and tilt searches stop when they
     * reach one.
     */
    private boolean isNavigatorAction(@NonNull final FlightPlanAction action) {
        return (action instanceof PanoramaAction || action instanceof TakeOffAction
                || action instanceof LandingAction || action instanceof DelayAction);
    }

    private boolean isTiltAction(@NonNull final FlightPlanAction action) {
        return action instanceof TiltAction;
    }

    /**
     * Cursor over one action list. wp chooses the list: its own actions, or mTakeOffActions when
     * it is null. navigatorIndex is the position of the selected navigator action, or -1 when none
     * is selected. With no navigator selected, start media, tilt and navigator actions go at the
     * end of the previous way point's list (the take-off list for way point 0), and stop media
     * goes at the front of wp's own list. With a navigator selected, they are placed around it.
     */
    private class ActionStreamEditor implements IActionStreamEditor {
        @Nullable
        private FlightPlanWayPoint wp;
        private int navigatorIndex = -1;

        @NonNull
        @Override
        public IActionStreamEditor from(@Nullable final FlightPlanWayPoint wp) {
            // Selecting a way point drops any navigator selected earlier.
            this.wp = wp;
            this.navigatorIndex = -1;
            return this;
        }

        /**
         * Finds the navigator action by identity in the list chosen by wp and stores its position.
         * If navigatorIndex is already set, the loop does not run and the earlier position is
         * kept.
         */
        @NonNull
        @Override
        public IActionStreamEditor from(@Nullable final FlightPlanAction navigatorAction) {
            if (navigatorAction != null) {
                List<FlightPlanAction> actions;
                if (wp == null) {
                    actions = mTakeOffActions;
                } else {
                    actions = wp.getActions();
                }

                if (actions != null && !actions.isEmpty()) {
                    for (int i = 0; i < actions.size() && navigatorIndex < 0; i++) {
                        if (navigatorAction == actions.get(i)) {
                            navigatorIndex = i;
                        }
                    }
                }
            }

            return this;
        }

        @Nullable
        @Override
        public FlightPlanAction removeNavigatorAction(final boolean mediaMergeable) {
            FlightPlanAction actionRemoved = null;
            List<FlightPlanAction> actions;
            if (wp == null) {
                actions = mTakeOffActions;
            } else {
                actions = wp.getActions();
            }

            if (actions != null && navigatorIndex >= 0) {
                actionRemoved = actions.remove(navigatorIndex);
                if (mediaMergeable) {
                    actions.remove(navigatorIndex);
                    actions.remove(navigatorIndex - 1);
                }

                navigatorIndex = -1;
            }

            dump();

            return actionRemoved;
        }

        @Nullable
        @Override
        public FlightPlanAction removeStartMediaAction() {
            return findStartMediaTiltAction(false, true);
        }

        @Nullable
        @Override
        public FlightPlanAction getStartMediaAction() {
            return findStartMediaTiltAction(false, false);
        }

        @Nullable
        @Override
        public FlightPlanAction removeStopMediaAction() {
            return findStopMediaAction(true);
        }

        @Nullable
        @Override
        public FlightPlanAction removeTiltAction() {
            return findStartMediaTiltAction(true, true);
        }

        @Nullable
        @Override
        public FlightPlanAction getTiltAction() {
            return findStartMediaTiltAction(true, false);
        }

        @NonNull
        @Override
        public IActionStreamEditor addStartMediaAction(@NonNull final FlightPlanAction mediaStartAction) {
            // A null wp with no navigator matches neither branch, so nothing is added.
            if (isStartMediaAction(mediaStartAction)) {
                List<FlightPlanAction> actions;
                if (wp != null && navigatorIndex < 0) {
                    if (wp.getIndex() == 0) {
                        // take off action
                        actions = mTakeOffActions;
                    } else {
                        actions = mWayPoints.get(wp.getIndex() - 1).getActions();
                    }

                    // mTakeOffActions is never null, so this branch is reached only for a way
                    // point whose index is above 0.
                    if (actions == null) {
                        mWayPoints.get(wp.getIndex() - 1).addAction(mediaStartAction);
                    } else {
                        // A trailing tilt stays last, so the start media action goes just before
                        // it.
                        if (!actions.isEmpty() && isTiltAction(actions.get(actions.size() - 1))) {
                            // insert before tilt action
                            actions.add(actions.size() - 1, mediaStartAction);
                        } else {
                            actions.add(mediaStartAction);
                        }
                    }
                } else if (navigatorIndex >= 0) {
                    if (wp == null) {
                        actions = mTakeOffActions;
                    } else {
                        actions = wp.getActions();
                    }

                    if (actions != null && !actions.isEmpty()) {
                        // Inserts before the navigator, or before a tilt placed directly ahead of
                        // it. Example: [Tilt, Panorama] with navigator 1 gives [Start, Tilt,
                        // Panorama], and navigatorIndex is then 2.
                        int addIndex = navigatorIndex;
                        // insert before tilt action
                        if (navigatorIndex > 0 && isTiltAction(actions.get(navigatorIndex - 1))) {
                            addIndex = navigatorIndex - 1;
                        }
                        actions.add(addIndex, mediaStartAction);
                        // The insert shifts the navigator one place to the right, so the stored
                        // index follows it.
                        navigatorIndex++;
                    } else {
                        Log.e(TAG, "Impossible to come here, because we have a navigator action in list");
                    }
                }
            } else {
                Log.e(TAG, "Not a start media action : " + mediaStartAction);
            }

            dump();
            return this;
        }

        @NonNull
        @Override
        public IActionStreamEditor addStopMediaAction(@NonNull final FlightPlanAction mediaStopAction) {
            // Stop media goes first in the arriving way point's own list. The action's type is not
            // checked here.
            if (wp != null && navigatorIndex < 0) {
                if (wp.getActions() == null) {
                    wp.addAction(mediaStopAction);
                } else {
                    wp.getActions().add(0, mediaStopAction);
                }
            } else if (navigatorIndex >= 0) {
                List<FlightPlanAction> actions;
                if (wp == null) {
                    actions = mTakeOffActions;
                } else {
                    actions = wp.getActions();
                }

                if (actions != null && !actions.isEmpty()) {
                    if (navigatorIndex == actions.size()) {
                        Log.e(TAG, "WHY");
                    }
                    // Placed directly after the navigator, so navigatorIndex stays valid.
                    actions.add(navigatorIndex + 1, mediaStopAction);
                } else {
                    Log.e(TAG, "Impossible to come here, because we have a navigator action in list");
                }
            }

            dump();
            return this;
        }

        @NonNull
        @Override
        public IActionStreamEditor addTiltAction(@NonNull final FlightPlanAction tiltAction) {
            // With no navigator, any trailing tilt in the previous list is replaced. With a
            // navigator, the tilt directly ahead of it is replaced. Either way, at most one tilt
            // stays at that spot.
            if (tiltAction instanceof TiltAction) {
                List<FlightPlanAction> actions;
                if (wp != null && navigatorIndex < 0) {
                    if (wp.getIndex() == 0) {
                        // take off action
                        actions = mTakeOffActions;
                    } else {
                        actions = mWayPoints.get(wp.getIndex() - 1).getActions();
                    }

                    if (actions == null) {
                        mWayPoints.get(wp.getIndex() - 1).addAction(tiltAction);
                    } else {
                        if (!actions.isEmpty() && isTiltAction(actions.get(actions.size() - 1))) {
                            actions.remove(actions.size() - 1);
                        }
                        actions.add(tiltAction);
                    }
                } else if (navigatorIndex >= 0) {
                    if (wp == null) {
                        actions = mTakeOffActions;
                    } else {
                        actions = wp.getActions();
                    }

                    if (actions != null && !actions.isEmpty()) {
                        // Example: [Tilt, Delay] with navigator 1 becomes [Delay] with navigator
                        // 0, then [NewTilt, Delay] with navigator 1.
                        if (navigatorIndex > 0 && actions.get(navigatorIndex - 1) instanceof TiltAction) {
                            actions.remove(navigatorIndex - 1);
                            navigatorIndex--;
                        }

                        actions.add(navigatorIndex, tiltAction);
                        navigatorIndex++;
                    } else {
                        Log.e(TAG, "Impossible to come here, because we have a navigator action in list");
                    }
                }
            } else {
                Log.e(TAG, "Not a tilt action : " + tiltAction);
            }

            dump();
            return this;
        }

        @NonNull
        @Override
        public IActionStreamEditor addNavigatorAction(@NonNull final FlightPlanAction navigatorAction) {
            // With no way point and no navigator, the action goes to the end of the last way
            // point's list; this needs at least one way point.
            if (wp == null && navigatorIndex < 0) {
                mWayPoints.get(mWayPoints.size() - 1).addAction(navigatorAction);
            } else if (wp != null && navigatorIndex < 0) {
                List<FlightPlanAction> actions;
                if (wp.getIndex() == 0) {
                    // take off action
                    actions = mTakeOffActions;
                } else {
                    actions = mWayPoints.get(wp.getIndex() - 1).getActions();
                }

                if (actions == null) {
                    mWayPoints.get(wp.getIndex() - 1).addAction(navigatorAction);
                } else {
                    if (!actions.isEmpty() && isTiltAction(actions.get(actions.size() - 1))) {
                        // insert before tilt action
                        actions.add(actions.size() - 1, navigatorAction);
                    } else {
                        actions.add(navigatorAction);
                    }
                }
            } else if (navigatorIndex >= 0) {
                List<FlightPlanAction> actions;
                if (wp == null) {
                    actions = mTakeOffActions;
                } else {
                    actions = wp.getActions();
                }

                // With a navigator selected, the new action replaces it at the same position.
                if (actions != null && !actions.isEmpty()) {
                    actions.remove(navigatorIndex);
                    actions.add(navigatorIndex, navigatorAction);
                } else {
                    Log.e(TAG, "Impossible to come here, because we have a navigator action in list");
                }
            }

            dump();
            return this;
        }

        /**
         * Walks backward from the end of the previous way point's list (no navigator) or from just
         * before the navigator. It stops at the first navigator action and returns the nearest
         * tilt or start media action, removing it when asked. When navigatorIndex is 0, or wp is
         * null with no navigator, no list is searched and the result is null.
         */
        @Nullable
        private FlightPlanAction findStartMediaTiltAction(final boolean isTiltAction, final boolean needRemove) {
            int actionIndex = -1;
            int i = -1;
            List<FlightPlanAction> actions = null;

            if (wp != null && navigatorIndex < 0) {
                if (wp.getIndex() == 0) {
                    // take off action
                    actions = mTakeOffActions;
                } else {
                    actions = mWayPoints.get(wp.getIndex() - 1).getActions();
                }

                if (actions != null) {
                    i = actions.size() - 1;
                }
            } else if (navigatorIndex > 0) {
                if (wp == null) {
                    actions = mTakeOffActions;
                } else {
                    actions = wp.getActions();
                }

                i = navigatorIndex - 1;
            }

            if (actions != null && !actions.isEmpty()) {
                FlightPlanAction action;
                for (; i >= 0; i--) {
                    action = actions.get(i);
                    if (isNavigatorAction(action)) {
                        break;
                    }

                    if ((isTiltAction && isTiltAction(action))
                            || (!isTiltAction && isStartMediaAction(action))) {
                        actionIndex = i;
                        break;
                    }
                }
            }

            FlightPlanAction actionFound = null;
            if (actionIndex >= 0 && actions != null) {
                if (needRemove) {
                    actionFound = actions.remove(actionIndex);
                } else {
                    actionFound = actions.get(actionIndex);
                }

                // Removing an action ahead of the navigator shifts it left by one. Example:
                // [Delay, StartVideo, Tilt, Panorama] with navigator 3 removes StartVideo and
                // leaves navigator 2.
                if (needRemove && navigatorIndex > 0) {
                    navigatorIndex--;
                }
            }

            dump();
            return actionFound;
        }

        /**
         * Walks forward from the start of wp's list (no navigator) or from just after the
         * navigator, and stops at the next navigator action. Anything removed lies after the
         * navigator, so navigatorIndex does not change.
         */
        @Nullable
        private FlightPlanAction findStopMediaAction(final boolean needRemove) {
            int actionIndex = -1;
            List<FlightPlanAction> actions;
            if (wp == null) {
                actions = mTakeOffActions;
            } else {
                actions = wp.getActions();
            }

            if (actions != null && !actions.isEmpty()) {
                FlightPlanAction action;
                int startIndex = navigatorIndex < 0 ? 0 : navigatorIndex + 1;
                for (int i = startIndex; i < actions.size(); i++) {
                    action = actions.get(i);
                    if (isStopMediaAction(action)) {
                        actionIndex = i;
                        break;
                    } else if (isNavigatorAction(action)) {
                        break;
                    }
                }
            }

            FlightPlanAction actionFound = null;
            if (actionIndex >= 0 && actions != null) {
                if (needRemove) {
                    actionFound = actions.remove(actionIndex);
                } else {
                    actionFound = actions.get(actionIndex);
                }
            }

            dump();
            return actionFound;
        }
    }

    /**
     * Receives parser events in file order. currentWayPoint remembers the latest way point so that
     * the actions that follow attach to it.
     */
    private class FlightPlanSavedPlanParseCallBack implements ISavedPlanParseCallBack {
        @Nullable
        private FlightPlanWayPoint currentWayPoint;

        @Override
        public void onSavedPlanFound(@NonNull final SavedPlanGeneralInfo generalInfo) {
            // Clearing first makes a load replace the current plan rather than merge into it.
            clear();
            mGeneralInfo = generalInfo;
        }

        @Override
        public void onMapInfoFound(@NonNull final SavedPlanMapInfo mapInfo) {
            mMapInfo = mapInfo;
        }

        @Override
        public void onPoiFound(@NonNull final FlightPlanPoi poi) {
            // POIs are indexed in arrival order, which matches the order in which saveCurrentState
            // writes them.
            poi.setIndex(mPois.size());
            mPois.add(poi);
        }

        @Override
        public void onWayPointFound(@NonNull final FlightPlanWayPoint wayPoint, final int poiIndex) {
            currentWayPoint = wayPoint;
            wayPoint.setIndex(mWayPoints.size());
            mWayPoints.add(wayPoint);

            // poiIndex refers to mPois, so the POI must already have been reported; a missing
            // entry throws from List.get.
            if (poiIndex >= 0) {
                wayPoint.setPoi(mPois.get(poiIndex));
            }
        }

        @Override
        public void onActionFound(@NonNull final FlightPlanAction action) {
            // Actions that arrive before any way point belong to the take-off list.
            if (currentWayPoint == null) {
                mTakeOffActions.add(action);
            } else {
                currentWayPoint.addAction(action);
            }
        }
    }
}
