/*
 * Feeds JSON script text and files to ARRoadPlanManager and checks the instruction list it builds.
 * Unreadable entries are dropped while the readable ones stay in order. Text that gives no tree
 * returns 0 and leaves the list empty. A second test rebuilds from a large file 200 times and
 * checks that the process's resident memory does not grow with each rebuild.
 */
package com.renrinix.arsdk.arroadplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Script text (JSON) that ARRoadPlanManager reads only in part, or not at all, through the native script tree. */
@RunWith(RobolectricTestRunner.class)
public class ARRoadPlanManagerTest
{
    @Test
    public void instructionsThatCannotBeReadAreSkippedAndTextThatIsNoScriptGivesNone() throws Exception
    {
        ARRoadPlanManager manager = new ARRoadPlanManager();
        // Of the seven entries, only the wait and the jump with "high" are read, as the assertions
        // below show.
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
        // A readable file returns non-zero and replaces the list with its single takePicture
        // instruction.
        assertTrue(manager.buildFromFile_JSSTree(file.getPath()) != 0);
        assertEquals(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_TAKEPICTURE, manager.getARRoadPlanInstructions().get(0).getType());
        assertEquals(0, manager.buildFromFile_JSSTree(file.getPath() + ".missing"));
    }

    /** Resident memory of this process in kB, from /proc/self/status. */
    private static long residentKb() throws Exception
    {
        // Reads the Linux /proc file, so this test needs a Linux host.
        for (String line : Files.readAllLines(Paths.get("/proc/self/status")))
        {
            if (line.startsWith("VmRSS:"))
            {
                // Deletes every non-digit, so "VmRSS:   123456 kB" gives 123456.
                return Long.parseLong(line.replaceAll("\\D", ""));
            }
        }
        throw new AssertionError("no VmRSS");
    }

    @Test
    public void buildingAgainFreesThePreviousTree() throws Exception
    {
        // 5000 wait instructions in all: one here and 4999 from the loop.
        StringBuilder script = new StringBuilder("{\"instructions\": [{\"type\": \"wait\", \"duration\": 1}");
        for (int i = 1; i < 5000; i++)
        {
            script.append(", {\"type\": \"wait\", \"duration\": 1, \"comment\": \"pause\"}");
        }
        File file = File.createTempFile("script", ".json");
        try (FileWriter out = new FileWriter(file))
        {
            out.write(script.append("]}").toString());
        }
        ARRoadPlanManager manager = new ARRoadPlanManager();
        // The first build happens before the baseline, so the baseline already includes one tree.
        manager.buildFromFile_JSSTree(file.getPath());
        long before = residentKb();
        for (int i = 0; i < 200; i++)
        {
            manager.buildFromFile_JSSTree(file.getPath());
        }
        // Each tree takes about 0.4 MB, so 200 kept trees would take about 100 MB.
        long grown = residentKb() - before;
        // The bound leaves room for ordinary memory noise while staying well below what kept trees
        // would add.
        assertTrue("grown by " + grown + " kB", grown < 40000);
        // The last rebuild must still give all 5000 instructions.
        assertEquals(5000, manager.getARRoadPlanInstructions().size());
    }
}
