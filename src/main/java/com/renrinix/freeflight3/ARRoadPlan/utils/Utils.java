/*
 * Translates a road plan between the SDK's instruction list and the app's timeline action list, in
 * both directions. It also maps the SDK's animation, jump, posture and side enums to and from
 * display names read from the app's string resources. The forward pass writes values into fixed
 * slots of each new timeline action through the changeValue helpers. It emits a speed action
 * whenever a move's max speed differs from the last one, and folds each run of consecutive led
 * instructions into one led action. The reverse pass turns speed actions back into the max speed
 * of later moves and expands each led action into separate red and green instructions, with the
 * running state kept in static fields that each pass resets before converting.
 */
package com.renrinix.freeflight3.ARRoadPlan.utils;

import android.content.res.Resources;
import android.util.Log;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arroadplan.ARROADPLAN_AnimArg_ENUM;
import com.renrinix.arsdk.arroadplan.ARROADPLAN_JumpArg_ENUM;
import com.renrinix.arsdk.arroadplan.ARROADPLAN_PostureArg_ENUM;
import com.renrinix.arsdk.arroadplan.ARROADPLAN_SideArg_ENUM;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstruction;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionAnimation;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionArc;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionGreenLed;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionJump;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionPosture;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionRecord;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionRedLed;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionStraight;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionTakePicture;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstructionWait;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPAnimation;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPJump;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPLed;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPPosture;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPRecord;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPSpeed;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPStraight;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPTakePicture;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPTurn;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPWait;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRoadPlan;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueBoolean;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueFloat;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueString;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValueStringArray;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members, so it is used without an instance; the running speed and led side
 * values live in static fields shared by every call.
 */
public class Utils
{

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Max speed carried between moves during a conversion. The forward pass compares each straight
     * or turn against it to decide whether a speed action is needed; the reverse pass copies it
     * into each straight and turn. Both passes set it to 1 first, so 1 is the speed assumed before
     * any explicit change.
     */
    private static Float    currentSpeed     = 1f;

    // Static members used by timeline to filter believable arrays states of led
    private static int      rightSideRedValue;
    private static int      leftSideGreenValue;
    private static int      leftSideRedValue;
    private static int      rightSideGreenValue;

    /**
     * Builds the timeline actions for a road plan in instruction order. Each instruction becomes
     * one action, except that a run of consecutive led instructions becomes a single led action,
     * and a straight or turn whose max speed differs from currentSpeed is preceded by a speed
     * action. A null list returns an empty list and leaves the static state untouched.
     */
    public static ArrayList<ARTimelineAction> getTimeLineActionList(List<ARRoadPlanInstruction> instructionList)
    {
        ArrayList<ARTimelineAction> res = new ArrayList<ARTimelineAction>();

        if (instructionList != null) {

            // Set by the matching case, appended after the switch and then cleared, so a type that
            // falls to default adds nothing instead of repeating the previous action.
            TimelineActionRoadPlan timeLineAction = null;

            /**
             *  Reset the speed and led values before converting the instructions.
             */
            
            currentSpeed = 1f;

            // These four values are reset only here, not per led run, so a later run starts from
            // the sides an earlier run left: green RIGHT=1, then a wait, then green LEFT=1 gives a
            // second led action with both green sides lit.
            rightSideRedValue = 0;
            leftSideGreenValue = 0;
            leftSideRedValue = 0;
            rightSideGreenValue = 0;


            // An indexed loop rather than for-each, because the led case advances i itself to
            // consume a whole run of led instructions.
            for (int i = 0; i < instructionList.size(); i++)
            {
                ARRoadPlanInstruction instruction = instructionList.get(i);
                // getType selects the case and the case casts the instruction to the matching
                // class, so the reported type and the instruction's class must agree.
                switch (instruction.getType())
                {
                case ARROADPLAN_Instruction_ANIMATION:
                    timeLineAction = new TimelineActionRPAnimation();
                    // Slot 0 of an animation action holds the animation's display name; an enum
                    // value with no listed name yields an empty string.
                    changeValueString(timeLineAction, 0,
                            getAnimationNameWithIndex(((ARRoadPlanInstructionAnimation) instruction).getAnimArg()));
                    break;
                case ARROADPLAN_Instruction_ARC:
                    timeLineAction = new TimelineActionRPTurn();
                    // Slot 0 holds the angle and slot 1 the radius, the same slots the reverse
                    // pass reads back.
                    changeValueFloat(timeLineAction, 0, (float) ((ARRoadPlanInstructionArc) instruction).getAngle());
                    changeValueFloat(timeLineAction, 1, (float) ((ARRoadPlanInstructionArc) instruction).getRadius());
                    // The speed action is added to res here, before the turn itself is appended
                    // after the switch, so it lands ahead of the move it applies to; the reverse
                    // pass relies on that order. Example: arcs with max speeds 1, 1, 2 give turn,
                    // turn, speed 2, turn, since currentSpeed starts at 1.
                    if ((currentSpeed != ((ARRoadPlanInstructionArc) instruction).getMaxSpeed()))
                    {
                        currentSpeed = (float) ((ARRoadPlanInstructionArc) instruction).getMaxSpeed();

                        TimelineActionRPSpeed timelineActionRPSpeed = new TimelineActionRPSpeed();
                        changeValueFloat(timelineActionRPSpeed, 0, currentSpeed);
                        res.add(timelineActionRPSpeed);
                    }
                    break;
                case ARROADPLAN_Instruction_JUMP:
                    timeLineAction = new TimelineActionRPJump();
                    // Slot 0 of a jump action holds the jump's display name.
                    changeValueString(timeLineAction, 0,
                            getJumpNameWithIndex(((ARRoadPlanInstructionJump) instruction).getJumpArg()));
                    break;
                // Both led types share one case; the while loop below starts at the current index,
                // so this instruction is read again there along with the rest of the run.
                case ARROADPLAN_Instruction_LEDGREEN:
                case ARROADPLAN_Instruction_LEDRED:
                    /*
                     * Consecutive green and red led instructions are merged into a single led action.
                     * Each side of each led keeps its last value:
                     *         - "0" = "unlighten led"
                     *         - other = "lighten led"
                     *     
                     * Green led value is kept as is, red led is only lit or unlit.
                     */

                    // First of all, loop on the consecutive led instructions to collect each side's value
                    while ((i < instructionList.size())
                            && ((instructionList.get(i) instanceof ARRoadPlanInstructionGreenLed) || (instructionList.get(i) instanceof ARRoadPlanInstructionRedLed)))
                    {
                        // The loop stops at the first instruction that is neither led type, or at
                        // the end of the list. Within a run later instructions overwrite earlier
                        // ones per side, so green LEFT=1 followed by green BOTH=0 leaves both
                        // green sides at 0.
                        if (instructionList.get(i) instanceof ARRoadPlanInstructionGreenLed)
                        {
                            // RIGHT and LEFT set one side and BOTH sets the two, each to the
                            // instruction's lit argument.
                            if (((ARRoadPlanInstructionGreenLed) instructionList.get(i)).getGreenLedSideArg().equals(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT))
                            {
                                rightSideGreenValue = ((ARRoadPlanInstructionGreenLed) instructionList.get(i)).getGreenLedLitArg(); 
                                Log.d(TAG, "setting right side of green led: " + rightSideGreenValue);
                            }
                            else if (((ARRoadPlanInstructionGreenLed) instructionList.get(i)).getGreenLedSideArg().equals(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT))
                            {
                                leftSideGreenValue = ((ARRoadPlanInstructionGreenLed) instructionList.get(i)).getGreenLedLitArg();
                                Log.d(TAG, "setting left side of green led: " + leftSideGreenValue);
                                
                            }
                            else if (((ARRoadPlanInstructionGreenLed) instructionList.get(i)).getGreenLedSideArg().equals(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH))
                            {
                                leftSideGreenValue = ((ARRoadPlanInstructionGreenLed) instructionList.get(i)).getGreenLedLitArg();
                                rightSideGreenValue = ((ARRoadPlanInstructionGreenLed) instructionList.get(i)).getGreenLedLitArg();
                            }
                            else
                            {
                                // A side value other than RIGHT, LEFT or BOTH turns both green
                                // sides off.
                                leftSideGreenValue = 0;
                                rightSideGreenValue = 0;
                            }
                        }
                        else if (instructionList.get(i) instanceof ARRoadPlanInstructionRedLed)
                        {
                            // Red is recorded the same way as green; its number is later reduced
                            // to lit or unlit.
                            if (((ARRoadPlanInstructionRedLed) instructionList.get(i)).getRedLedSideArg().equals(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT))
                            {
                                rightSideRedValue = ((ARRoadPlanInstructionRedLed) instructionList.get(i)).getRedLedLitArg();
                            }
                            else if(((ARRoadPlanInstructionRedLed) instructionList.get(i)).getRedLedSideArg().equals(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT))
                            {
                                leftSideRedValue = ((ARRoadPlanInstructionRedLed) instructionList.get(i)).getRedLedLitArg(); 
                            
                            }
                            else if (((ARRoadPlanInstructionRedLed) instructionList.get(i)).getRedLedSideArg().equals(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH))
                            {
                                leftSideRedValue = ((ARRoadPlanInstructionRedLed) instructionList.get(i)).getRedLedLitArg();
                                rightSideRedValue = ((ARRoadPlanInstructionRedLed) instructionList.get(i)).getRedLedLitArg(); 
                            }
                            else
                            {
                                // As for green, an unrecognised side turns both red sides off.
                                leftSideRedValue = 0;
                                rightSideRedValue = 0;
                            }
                        }
                        i++;
                    }
                    
                    // Step back to the last led instruction, the for loop increments i again
                    i--;
                    
                    // Now the values have been collected, it's time to create the timeline action
                    
                    timeLineAction = new TimelineActionRPLed();
                    
                    /**
                     * In this section, string array are beginning with the right side, and finish with left side
                     */
                    
                    // Green led display (right side - left side): 1 - 1
                    if ((leftSideGreenValue != 0) && (rightSideGreenValue != 0))
                    {
                        // Slot 2 of a led action holds the green value and slot 1 the green side
                        // names. When both sides are lit with different values only the left one
                        // is stored, e.g. right 3 and left 5 store 5.
                        changeValueFloat(timeLineAction, 2, leftSideGreenValue);
                        String[] arrayToAdd = getSideNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH, leftSideGreenValue);
                        changeValueStringArray(timeLineAction, 1, arrayToAdd);
                    }
                    // Green led display (right side - left side): 1 - 0
                    else if ((leftSideGreenValue == 0) && (rightSideGreenValue != 0))
                    {
                        changeValueFloat(timeLineAction, 2, rightSideGreenValue);
                        // leftSideGreenValue is 0 here, but getSideNameWithIndex ignores its value
                        // argument for RIGHT and LEFT, so this still yields the right side's name
                        // alone.
                        String[] arrayToAdd = getSideNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT, leftSideGreenValue);
                        changeValueStringArray(timeLineAction, 1, arrayToAdd);
                    }
                    // Green led display (right side - left side): 0 - 1
                    else if ((leftSideGreenValue != 0) && (rightSideGreenValue == 0))
                    {
                        // Only the left side is lit, so its value is the one stored in slot 2.
                        changeValueFloat(timeLineAction, 2, leftSideGreenValue);
                        String[] arrayToAdd = getSideNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT, leftSideGreenValue);
                        changeValueStringArray(timeLineAction, 1, arrayToAdd);
                    }
                    // Green led display (right side - left side): 0 - 0
                    else
                    {
                        // Both green sides off: the value stored is 0, and BOTH with value 0
                        // returns an empty array, so no side is named.
                        changeValueFloat(timeLineAction, 2, leftSideGreenValue);
                        String[] arrayToAdd = getSideNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH, leftSideGreenValue);
                        changeValueStringArray(timeLineAction, 1, arrayToAdd);
                    }
                    
                    // Now, put the red, if necessary
                    if ((leftSideRedValue != 0) && (rightSideRedValue != 0))
                    {
                        // Slot 0 holds the red side names. Red is reduced to lit or unlit, so 1 is
                        // passed for every lit case and the red numbers themselves are not stored.
                        String[] arrayToAdd = getSideNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH, 1);
                        changeValueStringArray(timeLineAction, 0, arrayToAdd);
                    }
                    else if ((leftSideRedValue == 0) && (rightSideRedValue != 0))
                    {
                        String[] arrayToAdd = getSideNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT, 1);
                        changeValueStringArray(timeLineAction, 0, arrayToAdd);
                    }
                    else if ((leftSideRedValue != 0) && (rightSideRedValue == 0))
                    {
                        String[] arrayToAdd = getSideNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT, 1);
                        changeValueStringArray(timeLineAction, 0, arrayToAdd);
                    }
                    else
                    {
                        // Neither red side lit: BOTH with 0 gives an empty array.
                        String[] arrayToAdd = getSideNameWithIndex(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH, 0);
                        changeValueStringArray(timeLineAction, 0, arrayToAdd);
                    }
                    
                    break;
                case ARROADPLAN_Instruction_POSTURE:
                    timeLineAction = new TimelineActionRPPosture();
                    // Slot 0 of a posture action holds the posture's display name.
                    changeValueString(timeLineAction, 0,
                            getPostureNameWithIndex(((ARRoadPlanInstructionPosture) instruction).getPostureArg()));
                    break;
                case ARROADPLAN_Instruction_RECORD:
                    timeLineAction = new TimelineActionRPRecord();
                    // The enabled value of the record instruction is carried over to the timeline action
                    changeValueBoolean(timeLineAction, 0, ((ARRoadPlanInstructionRecord) instruction).getEnabled() != 0);
                    break;
                case ARROADPLAN_Instruction_STRAIGHT:
                    timeLineAction = new TimelineActionRPStraight();
                    // Slot 0 holds the distance; the speed check below works as in the turn case,
                    // placing any speed action before the straight.
                    changeValueFloat(timeLineAction, 0, (float) ((ARRoadPlanInstructionStraight) instruction).getDistance());
                    if ((currentSpeed != (float) ((ARRoadPlanInstructionStraight) instruction).getMaxSpeed()))
                    {
                        currentSpeed = (float) ((ARRoadPlanInstructionStraight) instruction).getMaxSpeed();

                        TimelineActionRPSpeed timelineActionRPSpeed = new TimelineActionRPSpeed();
                        changeValueFloat(timelineActionRPSpeed, 0, currentSpeed);
                        res.add(timelineActionRPSpeed);
                    }
                    break;
                case ARROADPLAN_Instruction_TAKEPICTURE:
                    // A take-picture action carries no value to set.
                    timeLineAction = new TimelineActionRPTakePicture();
                    break;
                case ARROADPLAN_Instruction_WAIT:
                    timeLineAction = new TimelineActionRPWait();
                    // The duration is narrowed from double to float for slot 0.
                    double waitValue = ((ARRoadPlanInstructionWait) instruction).getDuration();
                    changeValueFloat(timeLineAction, 0, (float) waitValue);
                    break;
                default :
                    break;
                }
                
                if (timeLineAction != null)
                {
                    res.add(timeLineAction);
                    timeLineAction = null;
                }
            }
        }
        // Empty when the input list is null or empty.
        return res;
        
    }

    /**
     * Converts timeline actions back into road plan instructions. A speed action produces no
     * instruction of its own. It sets currentSpeed, which becomes the max speed of every later
     * straight and turn. currentSpeed is reset to 1 first, so moves placed before any speed action
     * take speed 1. A null list throws
     * NullPointerException.
     */
    public static ArrayList<ARRoadPlanInstruction> getARRoadPlanInstructionList(List<ARTimelineAction> timelineActionList)
    {
        ArrayList<ARRoadPlanInstruction> res = new ArrayList<ARRoadPlanInstruction>();
        ARRoadPlanInstruction arRoadPlanInst = null;
        currentSpeed = 1f;
        // Actions are read in list order, so a speed action affects only the moves after it.
        for (ARTimelineAction action : timelineActionList)
        {
            if (action instanceof TimelineActionRPAnimation)
            {
                // An animation name that matches none of the resource strings leaves the animation
                // argument null.
                arRoadPlanInst = new ARRoadPlanInstructionAnimation();
                ((ARRoadPlanInstructionAnimation) arRoadPlanInst).setAnimArg(getAnimationValueFromString((String) ((TimelineActionValue)action.getValues().get(0)).getValue()));
            }
            else if (action instanceof TimelineActionRPLed)
            {

                /**
                 * For TimelineActionLed, each led (red and green) gives one instruction for both sides,
                 * or two instructions (lit side and unlit side) for a single side
                 */

                arRoadPlanInst = null;
                // No single instruction is built for a led action: arRoadPlanInst stays null, and
                // the red then green instructions are added to res directly, at most four in all.
                // Because the forward pass merges a run, these restore the final lit state of each
                // side rather than the original sequence.
                TimelineActionRPLed ledAction = (TimelineActionRPLed) action;
                // Get sides arguments
                ARROADPLAN_SideArg_ENUM redSide = Utils.getSideValueFromString((String) ((TimelineActionValue)action.getValues().get(0)).getValue());
                // Slot 0 holds the red side names and slot 1 the green ones, matching the forward
                // pass; getSideValueFromString gives BOTH for two names, LEFT or RIGHT for one,
                // and null when none is recognised.
                ARROADPLAN_SideArg_ENUM greenSide = Utils.getSideValueFromString((String) ((TimelineActionValue)action.getValues().get(1)).getValue());

                // Value given to lit green sides; red has no stored number, so a lit red side is
                // written as 1.
                int greenValue = ledAction.getGreenLedValue();

                ARRoadPlanInstructionRedLed instUnLit;
                ARRoadPlanInstructionRedLed instLit;

                // No red side recognised: one instruction turns both red sides off.
                if (redSide == null) {
                	ARRoadPlanInstructionRedLed inst = new ARRoadPlanInstructionRedLed();
                	inst.setArgs(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH, 0);

                	res.add(inst);
                } else {

	                switch (redSide)
	                {
                    // Both red sides lit, with a single instruction.
                    case ARROADPLAN_SideArg_BOTH:
                        ARRoadPlanInstructionRedLed inst = new ARRoadPlanInstructionRedLed();
                        inst.setArgs(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH, 1);

                        res.add(inst);
                        break;
                    // A single lit side becomes two instructions, the named side lit and then the
                    // other side unlit, so the opposite side is switched off explicitly. Example:
                    // LEFT gives (LEFT, 1) followed by (RIGHT, 0).
                    case ARROADPLAN_SideArg_LEFT:
                    case ARROADPLAN_SideArg_RIGHT:
                        instLit = new ARRoadPlanInstructionRedLed();
                        instLit.setLit(1);

                        instUnLit = new ARRoadPlanInstructionRedLed();
                        instUnLit.setLit(0);

	                    if (redSide == ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT)
	                    {
	                        instLit.setRedLedArg(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT);
	                        instUnLit.setRedLedArg(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT);
	                    }
	                    else
	                    {
	                        instUnLit.setRedLedArg(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT);

	                        instLit.setRedLedArg(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT);
	                    }

	                    res.add(instLit);
	                    res.add(instUnLit);
	                    break;
	                // Any other side value adds no red instruction.
	                default:
	                    break;
	                }
                }

                ARRoadPlanInstructionGreenLed instGreenLit;
                ARRoadPlanInstructionGreenLed instGreenUnLit;

                // Green follows the same rules as red, except that lit sides receive greenValue
                // instead of 1.
                if (greenSide == null) {
                	ARRoadPlanInstructionGreenLed inst = new ARRoadPlanInstructionGreenLed();
                	inst.setArgs(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH, 0);

                	res.add(inst);
                } else {
	                switch (greenSide)
	                {
                    case ARROADPLAN_SideArg_BOTH:
                        ARRoadPlanInstructionGreenLed inst = new ARRoadPlanInstructionGreenLed();
                        inst.setArgs(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH, greenValue);

                        res.add(inst);
                        break;
                    case ARROADPLAN_SideArg_LEFT:
                    case ARROADPLAN_SideArg_RIGHT:
                        instGreenLit = new ARRoadPlanInstructionGreenLed();
                        // Example: RIGHT with greenValue 2 gives (RIGHT, 2) followed by (LEFT, 0).
                        instGreenLit.setLit(greenValue);

                        instGreenUnLit = new ARRoadPlanInstructionGreenLed();
                        instGreenUnLit.setLit(0);

	                    if (greenSide == ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT)
	                    {
	                        instGreenLit.setGreenLedArg(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT);
	                        instGreenUnLit.setGreenLedArg(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT);
	                    }
	                    else
	                    {
	                        instGreenUnLit.setGreenLedArg(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT);

	                        instGreenLit.setGreenLedArg(ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT);
	                    }

	                    res.add(instGreenLit);
	                    res.add(instGreenUnLit);
	                    break;
	                default:
	                    break;
	                }
                }
            }
            else if (action instanceof TimelineActionRPJump)
            {
                arRoadPlanInst = new ARRoadPlanInstructionJump();
                ((ARRoadPlanInstructionJump) arRoadPlanInst).setJumpArg(getJumpValueFromString((String) ((TimelineActionValue)action.getValues().get(0)).getValue()));
            }
            else if (action instanceof TimelineActionRPPosture)
            {
                arRoadPlanInst = new ARRoadPlanInstructionPosture();
                ((ARRoadPlanInstructionPosture) arRoadPlanInst).setPostureArg(getPostureValueFromString((String) ((TimelineActionValue)action.getValues().get(0)).getValue()));
            }
            else if (action instanceof TimelineActionRPRecord)
            {
                arRoadPlanInst = new ARRoadPlanInstructionRecord();
                // The boolean slot maps back to 1 or 0, the inverse of the forward pass's
                // getEnabled() != 0 test.
                boolean enabledBoolean = (Boolean) ((TimelineActionValue)action.getValues().get(0)).getValue();
                ((ARRoadPlanInstructionRecord) arRoadPlanInst).setEnabled(enabledBoolean ? 1 : 0);
            }
            else if (action instanceof TimelineActionRPStraight)
            {
                // Distance comes from slot 0; the max speed is the value set by the most recent
                // speed action, or 1 if none came before.
                arRoadPlanInst = new ARRoadPlanInstructionStraight();
                ((ARRoadPlanInstructionStraight) arRoadPlanInst).setDistance(((Float)((TimelineActionValue)action.getValues().get(0))
                        .getValue()).floatValue());
                ((ARRoadPlanInstructionStraight) arRoadPlanInst).setMaxSpeed(currentSpeed.floatValue());
            }
            else if (action instanceof TimelineActionRPTakePicture)
            {
                arRoadPlanInst = new ARRoadPlanInstructionTakePicture();
            }
            else if (action instanceof TimelineActionRPTurn)
            {
                // Angle from slot 0 and radius from slot 1, with the same speed rule as straights.
                arRoadPlanInst = new ARRoadPlanInstructionArc();
                ((ARRoadPlanInstructionArc) arRoadPlanInst).setAngle(((Float) ((TimelineActionValue)action.getValues().get(0)).getValue())
                        .floatValue());
                ((ARRoadPlanInstructionArc) arRoadPlanInst).setrRadius(((Float) ((TimelineActionValue)action.getValues().get(1)).getValue())
                        .floatValue());
                ((ARRoadPlanInstructionArc) arRoadPlanInst).setMaxSpeed(currentSpeed.floatValue());
            }
            else if (action instanceof TimelineActionRPWait)
            {
                // The float in slot 0 becomes the wait duration.
                arRoadPlanInst = new ARRoadPlanInstructionWait();
                ((ARRoadPlanInstructionWait) arRoadPlanInst).setDuration(((Float) ((TimelineActionValue)action.getValues().get(0)).getValue())
                        .floatValue());
            }
            else if (action instanceof TimelineActionRPSpeed)
            {
                // Only updates currentSpeed; arRoadPlanInst is still null from the previous
                // iteration, so nothing is added for this action. Example: speed 2, straight 5,
                // speed 1, straight 3 gives two straights with max speeds 2 and 1.
                currentSpeed = (Float)((TimelineActionValue)action.getValues().get(0)).getValue();
            }

            if (arRoadPlanInst != null)
            {
                res.add(arRoadPlanInst);
                arRoadPlanInst = null;
            }

        }
        // Action types matched by none of the branches above contribute nothing to the result.
        return res;

    }

    /**
     * Reverse of getAnimationNameWithIndex: compares value with each resource string in turn and
     * returns the first match, or null when none matches. The names must have been produced from
     * the same string resources to match. A null value throws NullPointerException at the first
     * equals call.
     */
    public static ARROADPLAN_AnimArg_ENUM getAnimationValueFromString(String value)
    {
        ARROADPLAN_AnimArg_ENUM res = null;
        Resources resource = ARApplication.getAppContext().getResources();

        if (value.equals(resource.getString(R.string.RO013001)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_METRONOME;
        }
        else if (value.equals(resource.getString(R.string.RO013002)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_ONDULATION;
        }
        else if (value.equals(resource.getString(R.string.RO013003)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SLALOM;
        }
        else if (value.equals(resource.getString(R.string.RO013004)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SLOWSHAKE;
        }
        else if (value.equals(resource.getString(R.string.RO013005)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPIN;
        }
        else if (value.equals(resource.getString(R.string.RO013006)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPINJUMP;
        }
        else if (value.equals(resource.getString(R.string.RO013007)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPINPOSTURE;
        }
        else if (value.equals(resource.getString(R.string.RO013008)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_SPIRAL;
        }
        else if (value.equals(resource.getString(R.string.RO013009)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_STOP;
        }
        else if (value.equals(resource.getString(R.string.RO013010)))
        {
            res = ARROADPLAN_AnimArg_ENUM.ARROADPLAN_AnimArg_TAP;
        }
        return res;
    }

    /**
     * Maps an animation enum to its display string, using the same resource ids as
     * getAnimationValueFromString so the two convert back and forth. An enum value without a case
     * returns an empty string, and a null argument throws NullPointerException at the switch.
     */
    public static String getAnimationNameWithIndex(ARROADPLAN_AnimArg_ENUM index)
    {
        String name = "";

        Resources res = ARApplication.getAppContext().getResources();

        switch (index) 
        {
        case ARROADPLAN_AnimArg_METRONOME:
            name= res.getString(R.string.RO013001);
            break;
        case ARROADPLAN_AnimArg_ONDULATION:
            name= res.getString(R.string.RO013002);
            break;
        case ARROADPLAN_AnimArg_SLALOM:
            name= res.getString(R.string.RO013003);
            break;
        case ARROADPLAN_AnimArg_SLOWSHAKE: 
            name= res.getString(R.string.RO013004);
            break;
        case ARROADPLAN_AnimArg_SPIN: 
            name= res.getString(R.string.RO013005);
            break;
        case ARROADPLAN_AnimArg_SPINJUMP: 
            name= res.getString(R.string.RO013006);
            break;
        case ARROADPLAN_AnimArg_SPINPOSTURE:
            name= res.getString(R.string.RO013007);
            break;
        case ARROADPLAN_AnimArg_SPIRAL: 
            name= res.getString(R.string.RO013008);
            break;
        case ARROADPLAN_AnimArg_STOP: 
            name= res.getString(R.string.RO013009);
            break;
        case ARROADPLAN_AnimArg_TAP: 
            name= res.getString(R.string.RO013010);
            break;
        default:
            break;
        }
        return name;
    }

    /**
     * Jump counterpart of getAnimationNameWithIndex, paired with getJumpValueFromString through
     * the same resource ids; an enum value without a case gives an empty string.
     */
    public static String getJumpNameWithIndex(ARROADPLAN_JumpArg_ENUM index)
    {

        String name = "";

        Resources res = ARApplication.getAppContext().getResources();

        switch (index)
        {
        case ARROADPLAN_JumpArg_HIGH :
            name= res.getString(R.string.RO010001);
            break;
        case ARROADPLAN_JumpArg_LONG :
            name= res.getString(R.string.RO010002);
            break;
        case ARROADPLAN_JumpArg_KICK :
            name= res.getString(R.string.RO010003);
            break;
        case ARROADPLAN_JumpArg_LOAD :
            name= res.getString(R.string.RO010004);
            break;
        case ARROADPLAN_JumpArg_STOP :
            name= res.getString(R.string.RO010005);
            break;
        default:
            break;
        }

        return name;
    }
    
    /**
     * Returns the jump whose resource string equals value, or null when none matches; a null value
     * throws at the first comparison.
     */
    public static ARROADPLAN_JumpArg_ENUM getJumpValueFromString(String value)
    {

        ARROADPLAN_JumpArg_ENUM res = null;
        Resources resource = ARApplication.getAppContext().getResources();

        if (value.equals(resource.getString(R.string.RO010001)))
        {
            res = ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_HIGH;
        }
        else if (value.equals(resource.getString(R.string.RO010002)))
        {
            res = ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_LONG;
        }
        else if (value.equals(resource.getString(R.string.RO010003)))
        {
            res = ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_KICK;
        }
        else if (value.equals(resource.getString(R.string.RO010004)))
        {
            res = ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_LOAD;
        }
        else if (value.equals(resource.getString(R.string.RO010005)))
        {
            res = ARROADPLAN_JumpArg_ENUM.ARROADPLAN_JumpArg_STOP;
        }
        return res;

    }

    /**
     * Posture counterpart of getAnimationNameWithIndex, paired with getPostureValueFromString
     * through the same resource ids; an unlisted posture gives an empty string.
     */
    public static String getPostureNameWithIndex(ARROADPLAN_PostureArg_ENUM index)
    {
        String name = "";

        Resources res = ARApplication.getAppContext().getResources();

        switch (index)
        {
        case ARROADPLAN_PostureArg_JUMPER:
            name= res.getString(R.string.RO009001);
            break;
        case ARROADPLAN_PostureArg_KICKER:
            name= res.getString(R.string.RO009002);
            break;
        case ARROADPLAN_PostureArg_STANDING:
            name= res.getString(R.string.RO009003);
            break;
        default:
            break;
        }

        return name;
    }

    /**
     * Returns the posture whose resource string equals value, or null when none matches.
     */
    public static ARROADPLAN_PostureArg_ENUM getPostureValueFromString(String value)
    {

        ARROADPLAN_PostureArg_ENUM res = null;
        Resources resource = ARApplication.getAppContext().getResources();

        if (value.equals(resource.getString(R.string.RO009001)))
        {
            res = ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_JUMPER;
        }
        else if (value.equals(resource.getString(R.string.RO009002)))
        {
            res = ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_KICKER;
        }
        else if (value.equals(resource.getString(R.string.RO009003)))
        {
            res = ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_STANDING;
        }


        return res;

    }

    /**
     * Returns the display names of the lit sides, right first then left, the order the led
     * action's arrays use. value is consulted only for BOTH, where 0 means nothing is lit and
     * gives an empty array; LEFT and RIGHT each return one name whatever value is.
     */
    public static String[] getSideNameWithIndex(ARROADPLAN_SideArg_ENUM index, int value)
    {
        // Stays empty for BOTH with 0 and for any side without a case below.
        String[] name = new String[0];

        Resources res = ARApplication.getAppContext().getResources();

        switch (index)
        {
        case ARROADPLAN_SideArg_BOTH :
            if (value != 0) {
            	name= new String[] {res.getString(R.string.RO012002),res.getString(R.string.RO012001)};
            }
            break;
        case ARROADPLAN_SideArg_LEFT :
            name= new String[] {res.getString(R.string.RO012001)};
            break;
        case ARROADPLAN_SideArg_RIGHT :
            name= new String[] {res.getString(R.string.RO012002)};
            break;
        default:
            break;
        }

        for (String string : name) {
        	Log.d(TAG, "name: " + string);
        }

        return name;
    }

    /**
     * Inverse of getSideNameWithIndex for a comma-separated string of side names: two entries mean
     * BOTH whatever they contain, one entry is matched against the right and left names, and an
     * unmatched single entry gives null.
     */
    public static ARROADPLAN_SideArg_ENUM getSideValueFromString(String value)
    {

        ARROADPLAN_SideArg_ENUM res = null;
        Resources resource = ARApplication.getAppContext().getResources();

        /**
         * The sides are given as one comma-separated string:
         * two entries mean both sides, otherwise the single entry names the side.
         */
        String[] values = value.split(",");
        // String.split drops trailing empty strings, so a value made only of commas, such as ",",
        // gives an empty array and a null result.
        if (values.length == 0) {
        	res = null;
        } else {
	        // Three or more entries fall through to the single-entry branch, where only the first
	        // entry is checked.
	        if (values.length == 2) {
	            res = ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_BOTH;
	        } else {
	        	if (values[0].equals(resource.getString(R.string.RO012002)))
	        	{
	        		res = ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_RIGHT;
	        	} else if (values[0].equals(resource.getString(R.string.RO012001)))
	        	{
	        		res = ARROADPLAN_SideArg_ENUM.ARROADPLAN_SideArg_LEFT;
	        	}
	        }
        }
        Log.d(TAG, "res: " + res);

        return res;

    }

    /**
     * Replaces the value in slot index with a new float value, carrying over the old value's unit.
     * The slot must already exist in the action's value list, since its unit is read before the
     * replacement; an index with no slot fails at that get call.
     */
    private static void changeValueFloat (TimelineActionRoadPlan timelineAction, int index, float value) {
        String savedActionValueUnit = ((TimelineActionValue)timelineAction.getValues().get(index)).getUnit();

        // Removing and then inserting at the same index keeps every other value at its position.
        timelineAction.getValues().remove(index);
        timelineAction.getValues().add(index, new TimelineActionValueFloat(Float.valueOf(value), savedActionValueUnit));
    }

    /**
     * Same replacement as changeValueFloat, for a string slot such as a display name.
     */
    private static void changeValueString (TimelineActionRoadPlan timelineAction, int index, String value) {
        String savedActionValueUnit = ((TimelineActionValue)timelineAction.getValues().get(index)).getUnit();

        timelineAction.getValues().remove(index);
        timelineAction.getValues().add(index, new TimelineActionValueString(value, savedActionValueUnit));
    }

    /**
     * Same replacement as changeValueFloat, for a slot holding an array of side names.
     */
    private static void changeValueStringArray (TimelineActionRoadPlan timelineAction, int index, String[] args) {
        String savedActionValueUnit = ((TimelineActionValue)timelineAction.getValues().get(index)).getUnit();

        timelineAction.getValues().remove(index);
        timelineAction.getValues().add(index, new TimelineActionValueStringArray(args, savedActionValueUnit));
    }

    /**
     * Same replacement as changeValueFloat, for a boolean slot such as the record flag.
     */
    private static void changeValueBoolean (TimelineActionRoadPlan timelineAction, int index, boolean value) {
        String savedActionValueUnit = ((TimelineActionValue)timelineAction.getValues().get(index)).getUnit();

        timelineAction.getValues().remove(index);
        timelineAction.getValues().add(index, new TimelineActionValueBoolean(Boolean.valueOf(value), savedActionValueUnit));
    }
}
