/*
 * Callbacks for actions on road-plan scripts: creating, loading, renaming to a new name and
 * deleting one. They also cover saving the current script under a name, optionally on the remote
 * side, and the hidden event.
 */
package com.renrinix.freeflight3.ARRoadPlan.fragments;

import com.renrinix.freeflight3.ARRoadPlan.network.RoadPlanScriptMetadata;

public interface OnLoadScriptActionListener {

    public void onCreateNewScript ();
    public void onHidden ();
    public void onLoadScript (RoadPlanScriptMetadata script);
    public void onEditScript (RoadPlanScriptMetadata script, String newName);
    public void onDeleteScript (RoadPlanScriptMetadata script);
    public void onSaveAsCurrentScript (String name, boolean saveOnRemote);
    public void onSaveCurrentScript (String name, boolean saveOnRemote);
}
