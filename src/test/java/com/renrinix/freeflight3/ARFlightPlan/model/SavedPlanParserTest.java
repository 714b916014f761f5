/*
 * Checks SavedPlanParser against files on disk. Broken, missing or empty files must make the parse
 * methods return false without reporting anything, and an action of unknown type is skipped. A
 * list of actions written by the JSON and mavlink editors must come back equal. Found records
 * every callback in call order into one list, so the tests compare positions in that list.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.flightplan.model.SavedPlanMapInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Saved plans read back by SavedPlanParser, from files the plan's editors wrote or broken ones. */
@RunWith(RobolectricTestRunner.class)
public class SavedPlanParserTest
{
    /** Keeps what the parser reports. */
    private static final class Found implements ISavedPlanParseCallBack
    {
        /**
         * Mixed item types in callback order: general info, map info, points of interest,
         * waypoints and actions.
         */
        final List<Object> items = new ArrayList<>();

        @Override
        public void onSavedPlanFound(@NonNull SavedPlanGeneralInfo info)
        {
            items.add(info);
        }

        @Override
        public void onMapInfoFound(@NonNull SavedPlanMapInfo mapInfo)
        {
            items.add(mapInfo);
        }

        @Override
        public void onPoiFound(@NonNull FlightPlanPoi poi)
        {
            items.add(poi);
        }

        @Override
        public void onWayPointFound(@NonNull FlightPlanWayPoint wayPoint, int poiIndex)
        {
            // The poiIndex argument is dropped; only the waypoint is recorded.
            items.add(wayPoint);
        }

        @Override
        public void onActionFound(@NonNull FlightPlanAction action)
        {
            items.add(action);
        }
    }

    private static void write(String path, String text) throws IOException
    {
        // Creates any missing parent folders so the saved-plan paths can be written into a fresh
        // directory.
        new File(path).getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(path))
        {
            writer.write(text);
        }
    }

    @Test
    public void brokenOrMissingFilesAreRefused() throws IOException
    {
        Found found = new Found();
        // Writes truncated JSON to the cached file path, so parsing must fail partway through.
        write(SavedPlanParser.CACHED_JSON_FILE_PATH, "{\"plan\": {\"wayPoints\": [");
        assertFalse(SavedPlanParser.parseJsonFile(null, found));
        assertFalse(SavedPlanParser.parseJsonFile("missing", found));
        assertFalse(SavedPlanParser.parseMavlinkFile("missing", found));
        // A file holding only a header line and no mission items.
        write(SavedPlanParser.getSavedPlanMavlinkFilePath("empty"), "QGC WPL 110\n");
        assertFalse(SavedPlanParser.parseMavlinkFile("empty", found));
        // None of the refused parses reported any item to the callback.
        assertTrue(found.items.isEmpty());

        // An action of an unknown type is skipped, the rest of the plan is read.
        write(SavedPlanParser.getSavedPlanJsonFilePath("odd"),
                "{\"plan\": {\"takeoff\": [{\"type\": \"Somersault\"}, {\"type\": \"TakeOff\"}]}}");
        assertTrue(SavedPlanParser.parseJsonFile("odd", found));
        // The last reported item is the TakeOff that followed the skipped unknown action.
        assertEquals(new TakeOffAction(), found.items.get(found.items.size() - 1));
    }

    @Test
    public void actionsComeBackFromJsonAndMavlink()
    {
        List<FlightPlanAction> actions = Arrays.asList(new TakeOffAction(), new StartVideoCaptureAction(),
                new TiltAction(-30f, 10f), new PanoramaAction(90f, 20f), new StartImageCaptureAction(2f, 12.5f),
                new StopImageCaptureAction(), new StopVideoCaptureAction());
        ISavedPlanEditor json = SavedPlanEditorFactory.createJsonSavedPlanEditor("plan");
        json.saveGeneralInfo(new SavedPlanGeneralInfo());
        json.saveActions(actions);
        json.commit();
        ISavedPlanEditor mavlink = SavedPlanEditorFactory.createMavlinkSavedPlanEditor(SavedPlanParser.getSavedPlanMavlinkFilePath("plan"));
        mavlink.saveActions(actions);
        mavlink.commit();

        Found fromJson = new Found();
        assertTrue(SavedPlanParser.parseJsonFile("plan", fromJson));
        // Skips the first two reported items, which come before the actions in the JSON file.
        assertEquals(actions, fromJson.items.subList(2, fromJson.items.size()));
        // In mavlink a tilt is a panorama item without horizontal speed.
        Found fromMavlink = new Found();
        assertTrue(SavedPlanParser.parseMavlinkFile("plan", fromMavlink));
        // The whole list equals the actions, so this mavlink file reports only actions, and the
        // tilt is read back as a TiltAction.
        assertEquals(actions, fromMavlink.items);
    }
}
