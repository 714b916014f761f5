/*
 * Builds a saved plan as one in-memory JSON object and writes it to disk on commit. General and
 * map info are merged into the root object. POIs, way points and take-off actions go into arrays
 * under a "plan" object that is created on first use. Each saveActions call adds to the "actions"
 * array of the way point saved most recently, or to "takeoff" if no way point has been saved yet,
 * so calls must follow plan order. JSON and I/O errors are printed and swallowed, so a failing
 * part is simply left out or left incomplete.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.flightplan.model.SavedPlanMapInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonEditor implements ISavedPlanEditor
{
    /*
     * Members
     */

    private static final String TAG = "JsonEditor";

    /**
     * The root object. It has the shape {..., "plan": {"poi": [...], "wayPoints": [{...,
     * "actions": [...]}], "takeoff": [...]}}.
     */
    @NonNull
    private final JSONObject mJsonData;

    @Nullable
    private final String mUuid;

    /**
     * The most recently saved way point's JSON, which is the target of the next saveActions call.
     */
    @Nullable
    private JSONObject mWayPointJson;


    /*
     * Constructors
     */

    public JsonEditor(@Nullable String uuid)
    {
        // A null uuid makes commit write to the cached JSON path instead of a per-plan folder.
        mUuid = uuid;
        mJsonData = new JSONObject();
    }


    /*
     * Implements ISavedPlanEditor
     */

    @Override
    public void saveGeneralInfo(@NonNull SavedPlanGeneralInfo savePlanItem)
    {
        try
        {
            savePlanItem.saveToJsonObject(mJsonData);
        }
        catch (JSONException e)
        {
            // The exception is only printed, so fields written before the failure stay in
            // mJsonData.
            e.printStackTrace();
        }
    }

    @Override
    public void saveMapInfo(@NonNull SavedPlanMapInfo mapInfo)
    {
        try
        {
            mapInfo.saveToJsonObject(mJsonData);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void savePois(@NonNull List<FlightPlanPoi> poiList)
    {
        try
        {
            // Later calls add to the same array, so calling savePois twice adds the POIs twice.
            JSONArray poiListData = getJsonArray("poi");

            for (FlightPlanPoi poi : poiList)
            {
                JSONObject poiData = new JSONObject();
                poi.saveToJsonObject(poiData);
                poiListData.put(poiData);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void saveWayPoint(@NonNull FlightPlanWayPoint wayPoint, @Nullable FlightPlanWayPoint nextWayPoint)
    {
        try
        {
            final JSONArray wayPointsData = getJsonArray("wayPoints");
            JSONObject wayPointData = new JSONObject();
            wayPoint.saveToJsonObject(wayPointData);
            wayPointsData.put(wayPointData);
            // The object was already added to the array, so actions added to it later still appear
            // in the written file.
            mWayPointJson = wayPointData;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void saveActions(@NonNull List<FlightPlanAction> actions)
    {
        try
        {
            // actions before the first way point belong to the take off
            JSONArray actionStreamJsonArray = (mWayPointJson == null) ? getJsonArray("takeoff") : getJsonArray(mWayPointJson, "actions");

            for (FlightPlanAction action : actions)
            {
                JSONObject actionJson = new JSONObject();
                action.saveToJsonObject(actionJson);
                actionStreamJsonArray.put(actionJson);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void commit()
    {
        // Skips writing when no save call added anything, so an empty plan never creates or
        // overwrites a file.
        if (mJsonData.length() > 0)
        {
            String filePath = (mUuid == null) ?
                              SavedPlanParser.CACHED_JSON_FILE_PATH :
                              SavedPlanParser.getSavedPlanJsonFilePath(mUuid);

            FileWriter jsonFileWriter = null;

            try
            {
                if(mUuid != null) {
                    // mkdir creates only the last folder level, and its result is not checked. If
                    // the folder is still missing, the FileWriter below throws IOException, which
                    // is printed.
                    File savePlanFolder = new File(SavedPlanParser.SAVEPLAN_LIST_FOLDER + File.separator + mUuid);
                    if(!savePlanFolder.isDirectory()) {
                        savePlanFolder.mkdir();
                    }
                }
                jsonFileWriter = new FileWriter(filePath);

                // toString(2) pretty-prints the JSON with two-space indentation.
                jsonFileWriter.write(mJsonData.toString(2));
                jsonFileWriter.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The writer is closed in finally so it is released even when a write or JSON
                // error occurred.
                if (jsonFileWriter != null)
                {
                    try
                    {
                        jsonFileWriter.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {
            Log.d(TAG, "Nothing to save");
        }
    }


    /*
     * Json utils
     */

    @NonNull
    private JSONArray getJsonArray(@NonNull String name) throws JSONException
    {
        JSONObject planJson;

        // Creates "plan" lazily, so every array helper shares the same plan object.
        if (mJsonData.has("plan"))
        {
             planJson = mJsonData.getJSONObject("plan");
        }
        else
        {
            planJson = new JSONObject();
            mJsonData.put("plan", planJson);
        }

        return getJsonArray(planJson, name);
    }

    @NonNull
    private JSONArray getJsonArray(@NonNull JSONObject json, @NonNull String name) throws JSONException
    {
        JSONArray jsonArray;

        // Returns the existing array so that repeated saves append to it instead of replacing it.
        if (json.has(name))
        {
            jsonArray = json.getJSONArray(name);
        }
        else
        {
            jsonArray = new JSONArray();
            json.put(name, jsonArray);
        }

        return jsonArray;
    }
}
