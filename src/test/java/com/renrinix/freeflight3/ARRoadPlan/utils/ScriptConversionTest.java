/*
 * Checks the two conversions in Utils between timeline actions and road plan instructions. with
 * fills an action's values by position, and the tests convert a timeline to instructions, read
 * their fields and convert back to actions. The cases cover a speed action folding into the moves
 * that follow it, one led action expanding into several instructions, a record flag surviving the
 * round trip, and a new conversion starting at speed 1.
 */
package com.renrinix.freeflight3.ARRoadPlan.utils;

import static org.junit.Assert.assertEquals;

import com.renrinix.arsdk.arroadplan.ARRoadPlanInstruction;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionArc;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionGreenLed;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionRecord;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionRedLed;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionStraight;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPLed;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPSpeed;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPStraight;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPTurn;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueStringArray;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How the timeline's actions become script instructions and back (Utils). */
@RunWith(RobolectricTestRunner.class)
public class ScriptConversionTest
{
    /**
     * Values fill the action's value list in order: a String goes into a string-array value and
     * anything else is cast to Float, so numbers must be written as float literals such as 2f.
     */
    private static <T extends ARTimelineAction> T with(T action, Object... values)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] instanceof String)
            {
                ((TimelineActionValueStringArray) action.getValues().get(i)).setValue((String) values[i]);
            }
            else
            {
                ((TimelineActionValueFloat) action.getValues().get(i)).setValue((Float) values[i]);
            }
        }
        return action;
    }

    @Test
    public void speedsBecomeTheMovesMaxSpeedAndLedsOneInstructionPerSide()
    {
        List<ARTimelineAction> timeline = Arrays.asList(with(new TimelineActionRPSpeed(), 0.5f), with(new TimelineActionRPStraight(), 2f),
                with(new TimelineActionRPLed(), "Left", "Left,Right"), with(new TimelineActionRPTurn(), 45f, 0.5f),
                with(new TimelineActionRPSpeed(), 0.5f), with(new TimelineActionRPStraight(), 1f));

        // Six actions give six instructions: the two speeds produce none of their own, the led
        // gives three, and the two straights and the turn give one each.
        List<ARRoadPlanInstruction> script = Utils.getARRoadPlanInstructionList(timeline);
        assertEquals(6, script.size());
        ARRoadPlanInstructionStraight first = (ARRoadPlanInstructionStraight) script.get(0);
        ARRoadPlanInstructionRedLed lit = (ARRoadPlanInstructionRedLed) script.get(1);
        ARRoadPlanInstructionRedLed unlit = (ARRoadPlanInstructionRedLed) script.get(2);
        ARRoadPlanInstructionGreenLed green = (ARRoadPlanInstructionGreenLed) script.get(3);
        ARRoadPlanInstructionArc arc = (ARRoadPlanInstructionArc) script.get(4);
        // The straight takes the 0.5 set by the speed action before it as its max speed.
        assertEquals("2.0 0.5", first.getDistance() + " " + first.getMaxSpeed());
        // The red led lights one side and switches the other off; the green one lights both at
        // its intensity (100 % is 255).
        assertEquals("ARROADPLAN_SideArg_LEFT 1 ARROADPLAN_SideArg_RIGHT 0 ARROADPLAN_SideArg_BOTH 255", lit.getRedLedSideArg() + " " + lit.getRedLedLitArg() + " "
                + unlit.getRedLedSideArg() + " " + unlit.getRedLedLitArg() + " " + green.getGreenLedSideArg() + " " + green.getGreenLedLitArg());
        // The turn's two values, 45 and 0.5, become the arc's angle and radius, and the arc keeps
        // the current speed of 0.5.
        assertEquals("0.5 45.0 0.5", arc.getMaxSpeed() + " " + arc.getAngle() + " " + arc.getRadius());
        // The second speed action, also 0.5, holds the last straight at 0.5.
        assertEquals(0.5, ((ARRoadPlanInstructionStraight) script.get(5)).getMaxSpeed(), 0);

        // Back: a speed action where the speed changes only, the leds in one action.
        List<String> back = new ArrayList<>();
        // Six instructions come back as five actions: the first straight's 0.5 differs from the
        // starting speed, so a speed action comes back; the last straight's unchanged 0.5 does
        // not; and the three led instructions merge into one.
        for (ARTimelineAction action : Utils.getTimeLineActionList(script))
        {
            back.add(action.getClass().getSimpleName() + " " + action.getValues().get(0).getValue());
        }
        assertEquals(Arrays.asList("TimelineActionRPSpeed 0.5", "TimelineActionRPStraight 2.0", "TimelineActionRPLed Left",
                "TimelineActionRPTurn 45.0", "TimelineActionRPStraight 1.0"), back);
        TimelineActionRPLed led = (TimelineActionRPLed) Utils.getTimeLineActionList(script).get(2);
        // The rebuilt led lists its sides as "Right,Left", not in the "Left,Right" order the
        // action was built with.
        assertEquals("Right,Left", led.getValues().get(1).getValue());
    }

    @Test
    public void aLoadedScriptKeepsItsRecordStopAndANewPlanStartsAtSpeedOne()
    {
        ARRoadPlanInstructionRecord stop = new ARRoadPlanInstructionRecord();
        // Enabled 0 marks this record instruction as a stop.
        stop.setEnabled(0);
        ARRoadPlanInstructionStraight slow = new ARRoadPlanInstructionStraight();
        // Distance 1 at speed 0.5 leaves a non-default speed in the loaded script, so the check
        // below shows that speed is not carried into the next conversion.
        slow.setArgs(1, 0.5);
        List<ARTimelineAction> loaded = Utils.getTimeLineActionList(Arrays.<ARRoadPlanInstruction>asList(stop, slow));
        // On load, the record's enabled 0 becomes a Boolean false value.
        assertEquals(Boolean.FALSE, loaded.get(0).getValues().get(0).getValue());
        // Converting the loaded actions back gives enabled 0 again, so the stop survives the round
        // trip.
        assertEquals(0, ((ARRoadPlanInstructionRecord) Utils.getARRoadPlanInstructionList(loaded).get(0)).getEnabled());

        // A plan with no speed action, made after that one, moves at speed 1.
        List<ARRoadPlanInstruction> script = Utils.getARRoadPlanInstructionList(Arrays.<ARTimelineAction>asList(with(new TimelineActionRPStraight(), 2f)));
        assertEquals(1, ((ARRoadPlanInstructionStraight) script.get(0)).getMaxSpeed(), 0);
    }
}
