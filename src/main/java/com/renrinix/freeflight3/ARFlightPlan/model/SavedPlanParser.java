/*
 * Finds saved flight plans on storage and replays their contents as a sequence of callbacks. The
 * static initializer picks a root folder once. Each plan lives in a subfolder named by its uuid,
 * holding a JSON file, a mavlink file and a screenshot, and a null uuid maps to cached files at
 * the root. parseJsonFile and parseMavlinkFile read the two formats and report POIs, waypoints and
 * actions to an ISavedPlanParseCallBack in file order, with waypoints referring to POIs by index.
 * getAllSavedPlanGeneralInfos builds plan summaries by scanning the subfolders.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.armavlink.ARMavlinkException;
import com.renrinix.arsdk.armavlink.ARMavlinkFileParser;
import com.renrinix.arsdk.armavlink.ARMavlinkMissionItem;
import com.renrinix.arsdk.armavlink.ARMavlinkMissionItemList;
import com.renrinix.arsdk.armavlink.MAV_VIEW_MODE_TYPE;
import com.renrinix.freeflight3.ARFlightPlan.mavlink.ARMavlinkCommandEnum;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.flightplan.model.SavedPlanMapInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedPlanParser {

    private static final String TAG = "SavedPlanParser";
    /**
     * Number of chars read per call in fileToJsonObject; the text is accumulated in a
     * StringBuilder, so this only sets the chunk size.
     */
    private static final int BUFFER_SIZE = 4096;

    static final String PROPERTY_POI = "poi";
    static final String PROPERTY_TAKEOFF = "takeoff";
    static final String PROPERTY_PLAN = "plan";
    static final String PROPERTY_WAYPOINTS = "wayPoints";
    static final String PROPERTY_WP_ACTIONS = "actions";
    /**
     * Same key text as PROPERTY_POI, but it is read from a waypoint object, where it holds an int
     * index into the plan's poi array rather than an array.
     */
    private static final String PROPERTY_WP_POIINDEX = "poi";
    private static final String PROPERTY_BUCKLE = "buckled";

    /**
     * Not final, but it is assigned only in the static initializer, before any other member can be
     * used.
     */
    static public String SAVEPLAN_LIST_FOLDER;
    public static final String JSON_FILE_NAME = "savedPlan.json";
    public static final String MAVLINK_FILE_NAME = "flightplan.mavlink";
    public static final String SCREENSHORT_FILE_NAME = "screenshot.png";
    /**
     * Used whenever no plan uuid is given.
     */
    public static final String CACHED_JSON_FILE_PATH;
    public static final String CACHED_MAVLINK_FILE_PATH;

    static {
        // The external-storage FLIGHTPLAN folder is preferred only when it already exists as a
        // directory; otherwise the app's private files directory is used.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FLIGHTPLAN";

        if (new File(rootPath).isDirectory()) {
            SAVEPLAN_LIST_FOLDER = rootPath;
        } else {
            SAVEPLAN_LIST_FOLDER = ARApplication.getAppContext().getFilesDir() + File.separator + "FLIGHTPLAN";
        }
        File cacheFloder = new File(SAVEPLAN_LIST_FOLDER);
        // mkdir creates only the last path level, so the parent directory must already exist.
        if (!cacheFloder.isDirectory()) {
            cacheFloder.mkdir();
        }
        CACHED_JSON_FILE_PATH = SAVEPLAN_LIST_FOLDER + File.separator + "cachedJson.txt";
        CACHED_MAVLINK_FILE_PATH = SAVEPLAN_LIST_FOLDER + File.separator + "cachedMavlink.txt";
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // getters
    //////////////////////////////////////////////////////////////////////////////////////////
    @NonNull
    public static String getSavedPlanJsonFilePath(@Nullable String planUuid) {
        // A null or empty uuid gives the cached JSON path; uuid "abc" gives
        // SAVEPLAN_LIST_FOLDER/abc/savedPlan.json.
        return TextUtils.isEmpty(planUuid) ? CACHED_JSON_FILE_PATH : SAVEPLAN_LIST_FOLDER + File.separator + planUuid + File.separator + JSON_FILE_NAME;
    }

    @Nullable
    public static String getSavedPlanMavlinkFilePath(@Nullable String planUuid) {
        // Unlike the JSON getter, this returns null for a null or empty uuid. So
        // parseMavlinkFile("") ends up logging a missing file, while parseMavlinkFile(null) uses
        // the cached path.
        return TextUtils.isEmpty(planUuid) ? null : (SAVEPLAN_LIST_FOLDER + File.separator + planUuid + File.separator + MAVLINK_FILE_NAME);
    }

    @Nullable
    public static String getSavedPlanScreenshotFilePath(@Nullable String planUuid) {
        return TextUtils.isEmpty(planUuid) ? null : (SAVEPLAN_LIST_FOLDER + File.separator + planUuid + File.separator + SCREENSHORT_FILE_NAME);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // public methods
    //////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static List<SavedPlanGeneralInfo> getAllSavedPlanGeneralInfos() {
        // Stays empty if the root folder is missing or has no plan folders.
        List<SavedPlanGeneralInfo> savedPlans = new ArrayList<>();

        File savedPlanFolder = new File(SavedPlanParser.SAVEPLAN_LIST_FOLDER);
        if (savedPlanFolder.isDirectory()) {
            // list() returns null if the folder cannot be read.
            String[] childrenFolders = savedPlanFolder.list();
            if (childrenFolders != null && childrenFolders.length > 0) {
                for (String uuid : childrenFolders) {

                    File planFolder = new File(SavedPlanParser.SAVEPLAN_LIST_FOLDER, uuid);
                    // Plain files at the root, such as the cached JSON and mavlink files, are
                    // skipped. A folder whose JSON is missing or unparsable is skipped silently,
                    // because fileToJsonObject returns null.
                    if (planFolder.isDirectory()) {
                        // get plan from json
                        JSONObject jsonData = fileToJsonObject(SavedPlanParser.getSavedPlanJsonFilePath(uuid));
                        if (jsonData != null) {
                            try {
                                SavedPlanGeneralInfo generalInfo = new SavedPlanGeneralInfo();
                                generalInfo.initWithJsonObject(jsonData);
                                // The uuid is taken from the folder name and set after init.
                                generalInfo.setUuid(uuid);
                                savedPlans.add(generalInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }


            }
        }

        return savedPlans;
    }

    /**
     * @param callBack
     * @return Whether the parse procedure is succeed.
     */
    public static boolean parseJsonFile(@Nullable String uuid, @NonNull ISavedPlanParseCallBack callBack) {

        String filePath = null;
        // An empty-string uuid also ends at the cached path, through getSavedPlanJsonFilePath.
        if (uuid == null) {
            filePath = CACHED_JSON_FILE_PATH;
        } else {
            filePath = getSavedPlanJsonFilePath(uuid);
        }

        JSONObject jsonData = fileToJsonObject(filePath);
        // A missing file and invalid JSON both land here and give false.
        if (jsonData == null) {
            Log.e(TAG, "parseJsonFile failed, invalid parameter.");
        } else {

            try {
                // Callback order: general info, then map info, then POIs, take-off actions, and
                // each waypoint followed by its own actions.
                SavedPlanGeneralInfo generalInfo = new SavedPlanGeneralInfo();
                generalInfo.initWithJsonObject(jsonData);
                callBack.onSavedPlanFound(generalInfo);

                SavedPlanMapInfo mapInfo = new SavedPlanMapInfo();
                mapInfo.initWithJsonObject(jsonData);
                callBack.onMapInfoFound(mapInfo);

                // The plan object is optional; without it the method returns true after reporting
                // only general and map info.
                if (jsonData.has(PROPERTY_PLAN)) {
                    JSONObject plan = jsonData.getJSONObject(PROPERTY_PLAN);

                    // parse flight plan pois
                    if (plan.has(PROPERTY_POI)) {
                        // A key that is present but not an array throws JSONException, which
                        // returns false. Callbacks already delivered are not undone.
                        JSONArray poiArray = plan.getJSONArray(PROPERTY_POI);
                        for (int i = 0; i < poiArray.length(); i++) {
                            FlightPlanPoi poi = new FlightPlanPoi();
                            JSONObject poiJsonData = poiArray.getJSONObject(i);
                            poi.initWithJsonObject(poiJsonData);

                            callBack.onPoiFound(poi);
                        }
                    }

                    // take off action
                    if (plan.has(PROPERTY_TAKEOFF)) {
                        JSONArray takeOffActionArray = plan.getJSONArray(PROPERTY_TAKEOFF);
                        // Take-off actions are reported before any waypoint, so they are not tied
                        // to one.
                        if (takeOffActionArray.length() > 0) {
                            parseJsonActionArray(takeOffActionArray, callBack);
                        }
                    }

                    if (plan.has(PROPERTY_WAYPOINTS)) {
                        JSONArray wayPoints = plan.getJSONArray(PROPERTY_WAYPOINTS);

                        for (int i = 0; i < wayPoints.length(); i++) {
                            JSONObject wpData = wayPoints.getJSONObject(i);

                            // parse flight plan way points
                            FlightPlanWayPoint wayPoint = new FlightPlanWayPoint();
                            wayPoint.initWithJsonObject(wpData);
                            // The waypoint's index is its position in the JSON array, set after
                            // init.
                            wayPoint.setIndex(i);

                            // -1 tells the callback the waypoint has no POI.
                            int poiIndex = -1;
                            if (wpData.has(PROPERTY_WP_POIINDEX)) {
                                // There are Poi for this wayPoint
                                poiIndex = wpData.getInt(PROPERTY_WP_POIINDEX);
                            }

                            // The waypoint is reported before its actions, which follow
                            // immediately in array order.
                            callBack.onWayPointFound(wayPoint, poiIndex);

                            // parse actions for each way point
                            if (wpData.has(PROPERTY_WP_ACTIONS)) {
                                JSONArray actionArray = wpData.getJSONArray(PROPERTY_WP_ACTIONS);

                                if (actionArray.length() > 0) {
                                    parseJsonActionArray(actionArray, callBack);
                                }
                            }
                        }
                    }
                }
                // Returns true even when some action types were unknown; those are only logged in
                // parseJsonActionArray.
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean parseMavlinkFile(@Nullable String uuid, @NonNull ISavedPlanParseCallBack callBack) {
        // Stays false on a missing file, a parser error or an empty item list.
        boolean success = false;

        String filePath = null;
        if (uuid == null) {
            filePath = CACHED_MAVLINK_FILE_PATH;
        } else {
            filePath = getSavedPlanMavlinkFilePath(uuid);
        }

        // A null path is checked first, since getSavedPlanMavlinkFilePath can return null.
        if (filePath != null && new File(filePath).isFile()) {
            ARMavlinkFileParser fileParser = null;
            ARMavlinkMissionItemList itemList = null;
            try {
                fileParser = new ARMavlinkFileParser();
                itemList = fileParser.parseFile(filePath);

                // A file that parses to zero items still returns false.
                if (itemList.getSize() > 0) {
                    // speed, viewMode and poiIndex carry across items. For items [CHANGE_SPEED
                    // p2=5, WAYPOINT, SET_VIEW_MODE ROI p2=1, WAYPOINT], both waypoints get speed
                    // 5 and poiIndex 1: the second waypoint has no following view-mode item, so it
                    // keeps the last state.
                    int speed = 0;
                    MAV_VIEW_MODE_TYPE viewMode = MAV_VIEW_MODE_TYPE.VIEW_MODE_TYPE_ABSOLUTE;
                    int poiIndex = -1;
                    // Counts ROI items seen so far, used only to cycle POI colors.
                    int index = 0;

                    int itemListSize = itemList.getSize();
                    for (int i = 0; i < itemListSize; i++) {
                        ARMavlinkMissionItem item = itemList.getMissionItem(i);
                        // Refreshes the item's fields from the native mission item before its
                        // command and params are read.
                        item.updateFromNative();

                        ARMavlinkCommandEnum commandType = ARMavlinkCommandEnum.getMissionItemCommandType(item);

                        switch (commandType) {
                            case MAV_CMD_NAV_WAYPOINT: {
                                FlightPlanWayPoint wayPoint = new FlightPlanWayPoint();
                                wayPoint.initWithMissionItem(item);
                                wayPoint.setSpeed(speed);
                                // check ROI
                                if (i + 1 < itemListSize) {
                                    ARMavlinkMissionItem nextItem = itemList.getMissionItem(i + 1);
                                    nextItem.updateFromNative();
                                    ARMavlinkCommandEnum nextCommandType = ARMavlinkCommandEnum.getMissionItemCommandType(nextItem);

                                    if (nextCommandType == ARMavlinkCommandEnum.MAV_CMD_SET_VIEW_MODE) {
                                        nextItem.updateFromNative();
                                        // param1 is used as the ordinal of MAV_VIEW_MODE_TYPE, and
                                        // for ROI mode param2 is the POI index, truncated to int.
                                        viewMode = MAV_VIEW_MODE_TYPE.values()[(int) nextItem.getParam1()];
                                        if (viewMode == MAV_VIEW_MODE_TYPE.VIEW_MODE_TYPE_ROI) {
                                            poiIndex = (int) nextItem.getParam2();
                                        } else {
                                            poiIndex = -1;
                                        }
                                        // Consumes the view-mode item so the loop's own increment
                                        // moves past it.
                                        i++;
                                    }
                                }
                                // Continue mode is flagged on the waypoint, and it also persists
                                // for later waypoints until another view-mode item changes it.
                                if (viewMode == MAV_VIEW_MODE_TYPE.VIEW_MODE_TYPE_CONTINUE) {
                                    wayPoint.setContinueMode(true);
                                }
                                callBack.onWayPointFound(wayPoint, poiIndex);
                            }
                            break;

                            case MAV_CMD_SET_VIEW_MODE: {
                                // A view-mode item not preceded by a waypoint still updates the
                                // state used by the following waypoints.
                                viewMode = MAV_VIEW_MODE_TYPE.values()[(int) item.getParam1()];
                                if (viewMode == MAV_VIEW_MODE_TYPE.VIEW_MODE_TYPE_ROI) {
                                    poiIndex = (int) item.getParam2();
                                } else {
                                    poiIndex = -1;
                                }
                                Log.w(TAG, "Why we have Set ViewMode Command here, mavlink file isn't well created !");
                            }
                            break;

                            case MAV_CMD_DO_CHANGE_SPEED: {
                                // param2 carries the speed, truncated to int. It applies to every
                                // later waypoint until the next change-speed item.
                                speed = (int) item.getParam2();
                            }
                            break;

                            case MAV_CMD_DO_SET_ROI: {
                                // Colors cycle through the palette in ROI order: with a palette of
                                // 4, the fifth POI reuses the first color.
                                int color = FlightPlanPoi.FLIGHTPLAN_POI_COLORS[index % FlightPlanPoi.FLIGHTPLAN_POI_COLORS.length];
                                FlightPlanPoi poi = new FlightPlanPoi();
                                poi.initWithMissionItem(item);
                                poi.setColor(color);
                                index++;
                                callBack.onPoiFound(poi);
                            }
                            break;

                            case MAV_CMD_CONDITION_DELAY:
                            case MAV_CMD_NAV_TAKEOFF:
                            case MAV_CMD_IMAGE_START_CAPTURE:
                            case MAV_CMD_IMAGE_STOP_CAPTURE:
                            case MAV_CMD_VIDEO_START_CAPTURE:
                            case MAV_CMD_VIDEO_STOP_CAPTURE:
                            case MAV_CMD_NAV_LAND: {
                                // Unknown commands yield a null action and are skipped without
                                // logging.
                                FlightPlanAction action = FlightPlanActionFactory.createAction(commandType);
                                if (action != null) {
                                    action.initWithMissionItem(item);
                                    callBack.onActionFound(action);
                                }
                            }
                            break;

                            case MAV_CMD_PANORAMA_CREATE: {
                                FlightPlanAction action = null;
                                // One command maps to two action types: param3 > 0 selects
                                // PanoramaAction, otherwise TiltAction.
                                if (item.getParam3() > 0) {
                                    action = new PanoramaAction();
                                } else {
                                    action = new TiltAction();
                                }
                                action.initWithMissionItem(item);
                                callBack.onActionFound(action);
                            }
                            break;
                        }
                    }

                    // Set once the loop completes, whether or not any item was recognised.
                    // Commands not listed in the switch are ignored.
                    success = true;
                }
            } catch (ARMavlinkException e) {
                Log.d(TAG, e.toString());
            } finally {
                if (fileParser != null) {
                    fileParser.dispose();
                }
                if (itemList != null) {
                    itemList.dispose();
                }
            }
        } else {
            Log.e(TAG, "Mavlink File not exist : "+filePath);
        }

        return success;
    }


    /**
     * Each entry needs a string "type". If it is missing, getString throws, which parseJsonFile
     * turns into a false result.
     */
    private static void parseJsonActionArray(@NonNull JSONArray actionArray, @NonNull ISavedPlanParseCallBack callBack) throws JSONException {
        for (int j = 0; j < actionArray.length(); j++) {
            JSONObject actionData = actionArray.getJSONObject(j);
            String type = actionData.getString("type");

            // An unknown type is logged and skipped, and the remaining actions are still parsed.
            FlightPlanAction action = FlightPlanActionFactory.createAction(type);
            if (action != null) {
                action.initWithJsonObject(actionData);
                callBack.onActionFound(action);
            } else {
                Log.e(TAG, "can't find action for type : " + type);
            }
        }
    }

    @Nullable
    private static JSONObject fileToJsonObject(@NonNull String filePath) {
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            Log.e(TAG, "file not exist : " + filePath);
            return null;
        }

        BufferedReader bufferedReader = null;
        StringBuilder builder = new StringBuilder();
        try {
            char[] cbuf = new char[BUFFER_SIZE];
            int len;

            bufferedReader = new BufferedReader(new FileReader(file));

            //Read file content
            while ((len = bufferedReader.read(cbuf)) != -1) {
                builder.append(cbuf, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the reader is released even when a read fails.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // construct JSON object
        String fileContent = builder.toString();
        try {
            return new JSONObject(fileContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
