package com.renrinix.arsdk.arroadplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The script text (JSON) that ARRoadPlanManager writes and reads through the native script tree. */
@RunWith(RobolectricTestRunner.class)
public class ARRoadPlanManagerTest
{
    private static ArrayList<ARRoadPlanInstruction> everyInstruction()
    {
        ARRoadPlanInstructionStraight straight = new ARRoadPlanInstructionStraight();
        straight.setArgs(1.5, 0.7f);
        ARRoadPlanInstructionArc arc = new ARRoadPlanInstructionArc();
        arc.setArgs(1, -90, 0.25);
        ARRoadPlanInstructionQuickTurn quickTurn = new ARRoadPlanInstructionQuickTurn();
        quickTurn.setArgs(180);
        ARRoadPlanInstructionMove move = new ARRoadPlanInstructionMove();
        move.setArgs(0.5, -30);
        ARRoadPlanInstructionWait wait = new ARRoadPlanInstructionWait();
        wait.setArgs(2.5);
        ARRoadPlanInstructionPosture posture = new ARRoadPlanInstructionPosture();
        posture.setArgs(ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_KICKER);
        ARRoadPlanInstructionJump jump = new ARRoadPlanInstructionJump();
        jump.setArgs(ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_LONG);
        ARRoadPlanInstructionAnimation animation = new ARRoadPlanInstructionAnimation();
        animation.setArgs(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPIRAL);
        ARRoadPlanInstructionRedLed red = new ARRoadPlanInstructionRedLed();
        red.setArgs(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT, 5);
        ARRoadPlanInstructionGreenLed green = new ARRoadPlanInstructionGreenLed();
        green.setArgs(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH, 128);
        ARRoadPlanInstructionRecord record = new ARRoadPlanInstructionRecord();
        record.setArgs(1);
        ARRoadPlanInstructionCall call = new ARRoadPlanInstructionCall();
        call.setArgs("other-script");
        return new ArrayList<>(Arrays.asList(straight, arc, quickTurn, move, wait, posture, jump, animation, red, green,
                new ARRoadPlanInstructionTakePicture(), record, call, new ARRoadPlanInstructionComment()));
    }

    @Test
    public void everyInstructionIsWrittenAsJsonAndReadBack() throws Exception
    {
        String text = new ARRoadPlanManager().buildString_JSSTree("u-1", "Loop", (byte) 1, "902", 1700000000, everyInstruction());

        JSONObject script = new JSONObject(text);
        assertEquals("u-1 Loop 1 902 1700000000", script.getString("uuid") + " " + script.getString("name") + " " + script.getInt("version")
                + " " + script.getString("product") + " " + script.getInt("lastModified"));
        JSONArray list = script.getJSONArray("instructions");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
        {
            types.add(list.getJSONObject(i).getString("type"));
        }
        assertEquals(Arrays.asList("straight", "arc", "quickTurn", "move", "wait", "posture", "jump", "animation", "redLed", "greenLed",
                "takePicture", "record", "call", "comment"), types);
        // Enum arguments by name; a red led is only lit or not, a green one keeps its value.
        assertEquals("kicker long spiral left 1 both 128", list.getJSONObject(5).getString("posture") + " " + list.getJSONObject(6).getString("jump")
                + " " + list.getJSONObject(7).getString("animation") + " " + list.getJSONObject(8).getString("side") + " " + list.getJSONObject(8).getInt("lit")
                + " " + list.getJSONObject(9).getString("side") + " " + list.getJSONObject(9).getInt("lit"));
        assertEquals(0.7f, list.getJSONObject(0).getDouble("maxSpeed"), 0);

        ARRoadPlanManager reader = new ARRoadPlanManager();
        assertTrue(reader.buildFromString_JSSTree(text) != 0);
        List<ARRoadPlanInstruction> back = reader.getARRoadPlanInstructions();
        assertEquals(14, back.size());
        ARRoadPlanInstructionStraight straight = (ARRoadPlanInstructionStraight) back.get(0);
        ARRoadPlanInstructionArc arc = (ARRoadPlanInstructionArc) back.get(1);
        ARRoadPlanInstructionMove move = (ARRoadPlanInstructionMove) back.get(3);
        assertEquals("1.5 0.7 1.0 -90.0 0.25 180.0 0.5 -30.0 2.5", straight.getDistance() + " " + (float) straight.getMaxSpeed() + " " + arc.getMaxSpeed() + " " + arc.getAngle()
                + " " + arc.getRadius() + " " + ((ARRoadPlanInstructionQuickTurn) back.get(2)).getAngle() + " " + move.getSpeed() + " " + move.getAngularSpeed()
                + " " + ((ARRoadPlanInstructionWait) back.get(4)).getDuration());
        assertEquals(ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_KICKER, ((ARRoadPlanInstructionPosture) back.get(5)).getPostureArg());
        assertEquals(ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_LONG, ((ARRoadPlanInstructionJump) back.get(6)).getJumpArg());
        assertEquals(ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPIRAL, ((ARRoadPlanInstructionAnimation) back.get(7)).getAnimArg());
        ARRoadPlanInstructionRedLed red = (ARRoadPlanInstructionRedLed) back.get(8);
        ARRoadPlanInstructionGreenLed green = (ARRoadPlanInstructionGreenLed) back.get(9);
        assertEquals("ARROADPLAN_SideArg_LEFT 1 ARROADPLAN_SideArg_BOTH 128", red.getRedLedSideArg() + " " + red.getRedLedLitArg() + " " + green.getGreenLedSideArg() + " " + green.getGreenLedLitArg());
        assertEquals(1, ((ARRoadPlanInstructionRecord) back.get(11)).getEnabled());
        assertEquals("other-script", ((ARRoadPlanInstructionCall) back.get(12)).getUuid());
        assertEquals(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_COMMENT, back.get(13).getType());
    }

    @Test
    public void instructionsThatCannotBeReadAreSkippedAndTextThatIsNoScriptGivesNone() throws Exception
    {
        ARRoadPlanManager manager = new ARRoadPlanManager();
        manager.buildFromString_JSSTree("{\"name\": \"x\", \"instructions\": ["
                + "{\"type\": \"fly\", \"distance\": 1},"
                + "{\"type\": \"straight\", \"distance\": 1},"
                + "{\"type\": \"posture\", \"posture\": \"sitting\"},"
                + "{\"type\": \"jump\", \"jump\": 1},"
                + "{\"type\": \"wait\", \"duration\": 2},"
                + "\"straight\","
                + "{\"type\": \"jump\", \"jump\": \"high\"}]}");
        List<ARRoadPlanInstruction> read = manager.getARRoadPlanInstructions();
        assertEquals(2, read.size());
        assertEquals(2.0, ((ARRoadPlanInstructionWait) read.get(0)).getDuration(), 0);
        assertEquals(ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_HIGH, ((ARRoadPlanInstructionJump) read.get(1)).getJumpArg());

        // No tree at all: the list is empty, also after a script was read before.
        for (String text : new String[] {"{\"instructions\": [", "{\"instructions\": {}}", "[]", ""})
        {
            assertEquals(text, 0, manager.buildFromString_JSSTree(text));
            assertEquals(text, 0, manager.getARRoadPlanInstructions().size());
        }
        File file = File.createTempFile("script", ".json");
        try (FileWriter out = new FileWriter(file))
        {
            out.write("{\"instructions\": [{\"type\": \"takePicture\"}]}");
        }
        assertTrue(manager.buildFromFile_JSSTree(file.getPath()) != 0);
        assertEquals(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_TAKEPICTURE, manager.getARRoadPlanInstructions().get(0).getType());
        assertEquals(0, manager.buildFromFile_JSSTree(file.getPath() + ".missing"));
    }
}
