/*
 * Opens the road plan page through RoadPlanScreen on a MainARActivity with no device, and edits
 * its timeline with the screen's drag and touch helpers. Results are checked through described()
 * for the script, path() for the points the simulator draws, and the instruction list Utils builds
 * from the script. One test edits the script and checks the path geometry. One checks that drags
 * leaving without a drop add nothing. One saves a script into "roadplans_scripts", checks its
 * JSON, clears the timeline and loads the script back from the scripts grid.
 */
package com.renrinix.freeflight3.ARRoadPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.renrinix.arsdk.arroadplan.ARRoadPlanInstruction;
import com.renrinix.freeflight3.ARRoadPlan.network.RoadPlanScriptMetadata;
import com.renrinix.freeflight3.ARRoadPlan.utils.Utils;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The road plan page as the drawer opens it, with no device: editing, simulating, saving, loading. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class RoadPlanPageTest
{
    private AppHarness app;
    private RoadPlanScreen screen;

    @Before
    public void setUp()
    {
        app = new AppHarness();
        screen = RoadPlanScreen.open(app, app.start(MainARActivity.class, null));
    }

    @After
    public void tearDown()
    {
        app.close();
    }

    @Test
    public void timelineEditsChangeTheScriptAndThePathSimulated()
    {
        // The timeline and its buttons show; the saved scripts screen waits behind.
        List<String> texts = AppHarness.texts(screen.main.getWindow().getDecorView());
        // "[Back]" and "[Scripts]" belong to the timeline screen, and "[New]" belongs to the
        // scripts screen, which must not be showing.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("[Back]", "[Scripts]")) && !texts.contains("[New]"));
        assertEquals(View.VISIBLE, screen.main.findViewById(R.id.placeholderLabel).getVisibility());
        // One palette row for each of the ten command constants in RoadPlanScreen.
        assertEquals(10, screen.palette().getAdapter().getCount());

        for (int command : new int[] {RoadPlanScreen.STRAIGHT, RoadPlanScreen.TURN, RoadPlanScreen.STRAIGHT, RoadPlanScreen.JUMP, RoadPlanScreen.POSTURE, RoadPlanScreen.WAIT})
        {
            screen.add(command);
        }
        // Seven points for six actions: the start at 440/2, 432/2 = 220,216; 1 m straight up by
        // 216 to 220,0; the 0 m turn adds 220,0 heading right; 1 m right to 436,0; then jump,
        // posture and wait each mark 436,0 with an icon.
        assertEquals(Arrays.asList("Straight 1m", "Turn 90° 0m", "Straight 1m", "Jump High", "Posture Jumper", "Wait 1s"), screen.described());
        assertEquals(View.GONE, screen.main.findViewById(R.id.placeholderLabel).getVisibility());
        // The simulator (440 x 432) starts in its middle heading up; a meter is half its height.
        // The turn heads right, the other actions mark the point reached with their icon.
        assertEquals(Arrays.asList("220,216", "220,0", "220,0", "436,0", "436,0 icon", "436,0 icon", "436,0 icon"), screen.path());

        // Moving Wait to the front gives Wait, Straight, Turn, Straight, Jump, Posture; removing
        // row 4 drops Jump and removing row 1 drops the first Straight, leaving the four actions
        // asserted below.
        screen.move(5, 0);
        screen.remove(4);
        screen.remove(1);
        assertEquals(Arrays.asList("Wait 1s", "Turn 90° 0m", "Straight 1m", "Posture Jumper"), screen.described());
        // Wait marks the start with its icon, the turn adds 220,216 heading right, Straight goes
        // 216 right to 436,216, and Posture marks that point.
        assertEquals(Arrays.asList("220,216", "220,216 icon", "220,216", "436,216", "436,216 icon"), screen.path());
        List<String> types = new ArrayList<>();
        // The turn is built as an ARC instruction.
        for (ARRoadPlanInstruction instruction : Utils.getARRoadPlanInstructionList(screen.script()))
        {
            types.add(instruction.getType().name().replace("ARROADPLAN_Instruction_", ""));
        }
        assertEquals(Arrays.asList("WAIT", "ARC", "STRAIGHT", "POSTURE"), types);
    }

    @Test
    public void aCommandDraggedOverTheScriptAndOutAgainIsNotAdded()
    {
        // Over the placeholder of the empty script and out again: the script stays empty.
        View label = screen.main.findViewById(R.id.placeholderLabel);
        // The drag enters and leaves the placeholder and ends without ACTION_DROP, so nothing may
        // be added.
        screen.hold(RoadPlanScreen.STRAIGHT);
        RoadPlanScreen.drag(label, DragEvent.ACTION_DRAG_ENTERED, 0);
        RoadPlanScreen.drag(label, DragEvent.ACTION_DRAG_EXITED, 0);
        RoadPlanScreen.drag(label, DragEvent.ACTION_DRAG_ENDED, 0);
        app.idle();
        assertEquals(0, screen.script().size());
        assertEquals(View.VISIBLE, label.getVisibility());

        // Over the first row of a script and out again: the gap and its shadow go, nothing is added.
        screen.add(RoadPlanScreen.STRAIGHT);
        ListView list = screen.actionList();
        screen.hold(RoadPlanScreen.TURN);
        // y = 1 lies over the first row of the one-row script.
        RoadPlanScreen.drag(list, DragEvent.ACTION_DRAG_ENTERED, 1);
        RoadPlanScreen.drag(list, DragEvent.ACTION_DRAG_LOCATION, 1);
        RoadPlanScreen.drag(list, DragEvent.ACTION_DRAG_EXITED, 1);
        // The 200 ms let the gap's animation run back, so the row's translation can be checked as
        // 0.
        app.idleFor(200);
        assertEquals(0, list.getChildAt(0).getTranslationY(), 0);
        assertEquals(View.GONE, screen.main.findViewById(R.id.placeholderListView).getVisibility());
        // The drag ends only after it has left the list, so this must not add the held command
        // either.
        RoadPlanScreen.drag(list, DragEvent.ACTION_DRAG_ENDED, 1);
        app.idleFor(200);
        assertEquals(Arrays.asList("Straight 1m"), screen.described());
    }

    @Test
    public void aSavedScriptLoadsBackAsItWas() throws Exception
    {
        for (int command : new int[] {RoadPlanScreen.STRAIGHT, RoadPlanScreen.TURN, RoadPlanScreen.JUMP, RoadPlanScreen.ANIMATION, RoadPlanScreen.POSTURE, RoadPlanScreen.WAIT})
        {
            screen.add(command);
        }
        List<String> built = screen.described();
        List<String> path = screen.path();

        app.click(screen.main, R.id.btn_folder);
        app.click(screen.main, R.id.saveButton);
        screen.answerName("Loop", "Save");
        File[] files = new File(screen.main.getFilesDir(), "roadplans_scripts").listFiles();
        // Saving writes two files, the script and its "_metadata" companion; the script is
        // whichever one lacks the suffix.
        assertEquals(2, files.length);
        File script = files[0].getName().endsWith("_metadata") ? files[1] : files[0];
        JSONObject json = new JSONObject(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
        // The script file is named by its uuid, and the name typed in the dialog is stored with
        // it.
        assertEquals(script.getName() + " Loop", json.getString("uuid") + " " + json.getString("name"));
        JSONArray instructions = json.getJSONArray("instructions");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < instructions.length(); i++)
        {
            types.add(instructions.getJSONObject(i).getString("type"));
        }
        // The JSON types are lower case, and the turn is stored as "arc".
        assertEquals(Arrays.asList("straight", "arc", "jump", "animation", "posture", "wait"), types);

        // New empties the timeline, so the reload below must restore every action.
        app.click(screen.main, R.id.newButton);
        assertEquals(0, screen.script().size());
        assertEquals(View.VISIBLE, screen.main.findViewById(R.id.placeholderLabel).getVisibility());

        app.click(screen.main, R.id.btn_folder);
        GridView grid = (GridView) screen.main.findViewById(R.id.gridViewScripts);
        assertEquals(1, grid.getAdapter().getCount());
        // The grid holds one entry, the script saved above under the name "Loop".
        assertEquals("Loop", ((RoadPlanScriptMetadata) grid.getAdapter().getItem(0)).name);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Pressing load with the cell selected restores both the actions and the simulated path.
        app.click(screen.main, R.id.chargeButton);
        assertEquals(built, screen.described());
        assertEquals(path, screen.path());
        // Loading brings the timeline's action list back on screen.
        assertTrue(screen.main.findViewById(R.id.actionListview).isShown());
    }
}
