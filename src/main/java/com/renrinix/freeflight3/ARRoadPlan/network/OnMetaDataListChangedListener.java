/*
 * Callback from ARRoadPlanManager with the script metadata and timeline actions, both keyed by
 * script uuid.
 */
package com.renrinix.freeflight3.ARRoadPlan.network;

import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Told by ARRoadPlanManager when its scripts change (loaded, downloaded, renamed or removed); the
 * maps are the manager's own, keyed by script uuid. It may be called off the UI thread.
 */
public interface OnMetaDataListChangedListener {

    /**
     * Both maps are the manager's live collections, so a listener sees later changes unless it
     * copies them.
     */
    void onMetadataListChanged(ConcurrentHashMap<String, RoadPlanScriptMetadata> hashMapListOfMetadata,
                               ConcurrentHashMap<String, ArrayList<ARTimelineAction>> hashMapListOfTimeLineActionList);
}
