/*
 * Converts road plans between Java instruction objects and a native tree that is reached only
 * through the long handle held in nativeManager. A plan enters the tree in one of three ways:
 * parsed from a file path, parsed from a string, or allocated and filled field by field from an
 * instruction list and then serialized back to a string. getARRoadPlanInstructions walks whatever
 * tree is current. For each index it reads the type code and calls the typed getter for that kind.
 * Every native call after a build works on the same shared handle. Before any build, reads return
 * an empty list.
 */
package com.renrinix.arsdk.arroadplan;

import android.util.Log;

import java.util.ArrayList;

/**
 * Holds one native road-plan tree through a handle and converts between it and lists of
 * ARRoadPlanInstruction objects. Each build method deletes the tree held so far and replaces its
 * handle, so later reads see only the most recent tree; the last tree is deleted when the manager
 * is collected.
 */
public class ARRoadPlanManager {

    /**
     * Log tag for every message in this class; it is the plain class name.
     */
    private static final String TAG = ARRoadPlanManager.class.getSimpleName();
    /**
     * Handle of the current native tree, where 0 means no tree is held. Each build method
     * overwrites it, getARRoadPlanInstructions reads through it, and finalize frees whatever it
     * points to last.
     */
    private long nativeManager = 0;
    private long mARROADPLAN_Script_ptr = 0;

    /*****************************************
     *
     *             native methods
     *
     ******************************************/
    private static native boolean nativeStaticInit();

    /**
     * Frees the native tree behind a handle. It is called with the old handle before each
     * replacement, so only one tree is ever owned at a time.
     */
    private native void nativeDelete(long nativeClassManager);
    /**
     * Both parse methods return a new tree handle, which the caller stores directly in
     * nativeManager.
     */
    private native long nativeBuildFromFileJSSTree(String path);
    private native long nativeBuildFromBufferJSSTree(String buffer);
    /**
     * Serializes the tree behind the handle to text; buildString_JSSTree returns this text as its
     * result.
     */
    private native String nativeSaveJSSTreeToBuffer(long nativeClassManager);

    private native String nativeGetProduct(long nativeClassManager);
    private native String nativeGetUuid(long nativeClassManager);
    private native String nativeGetName(long nativeClassManager);
    private native int nativeGetVersion(long nativeClassManager);
    private native int nativeGetLastModified(long nativeClassManager);
    private native int nativeGetNumberOfInstructions(long nativeClassManager);
    private native String nativeGetDescription(long nativeClassManager);

    /**
     * Creates an empty tree with room for the given number of instructions and returns its handle;
     * the later setters fill slots 0 to count minus 1.
     */
    private native long nativeAllocateMemory(int numberOfInstructions);
    private native void nativeFreeMemory(long nativeClassManager);
    private native void nativeSetProduct(long nativeClassManager,String product);
    private native void nativeSetUuid(long nativeClassManager,String uuid);
    private native void nativeSetName(long nativeClassManager,String name);
    private native void nativeSetVersion(long nativeClassManager,int version);
    private native void nativeSetLastModified(long nativeClassManager,int lastModified);
    private native void nativeSetNumberOfInstructions(long nativeClassManager,int numberOfInstructions);
    private native void nativeSetDescription(long nativeClassManager,String description);
    /**
     * The type code at an index decides which typed getter or setter applies to that slot; the int
     * matches the getValue/getFromValue mapping of ARROADPLAN_Instruction_ENUM.
     */
    private native int nativeGetTypeOfInstructions(long nativeClassManager,int index);
    private native void nativeSetTypeOfInstructions(long nativeClassManager,int index, int type);
    private native void nativeSetComment(long nativeClassManager,int index, String comment);
    // MOVE
    private native double[] nativeGet2DoublesArgsMove(long nativeClassManager,int index);
    /**
     * The array returned by the paired getter is read positionally, element 0 then element 1, and
     * passed in that order to the instruction's setArgs.
     */
    private native void nativeSet2DoublesArgsMove(long nativeClassManager,int index,double speed, double angularSpeed);
    // ARC
    private native double[] nativeGet3DoublesArgsArc(long nativeClassManager,int index);
    /**
     * The getter's three-element array is passed as elements 0, 1, 2 to setArgs, in the same
     * position order as this setter's parameters.
     */
    private native void nativeSet3DoublesArgsArc(long nativeClassManager,int index,double maxSpeed, double angle, double radius);
    // POSTURE
    private native int nativeGetIntArgPosture(long nativeClassManager,int index);
    private native void nativeSetIntArgPosture(long nativeClassManager,int index,int postureArg);
    // STRAIGHT
    private native double[] nativeGet2DoublesArgsStraight(long nativeClassManager,int index);
    private native void nativeSet2DoublesArgsStraight(long nativeClassManager,int index,double distance, double maxSpeed);
    // QUICKTURN
    private native double nativeGetDoubleArgQuickTurn(long nativeClassManager,int index);
    private native void nativeSetDoubleArgQuickTurn(long nativeClassManager,int index,double angle);
    // WAIT
    private native double nativeGetDoubleArgWait(long nativeClassManager,int index);
    private native void nativeSetDoubleArgWait(long nativeClassManager,int index,double duration);
    // REDLED
    private native int[] nativeGet2IntsArgsRedLed(long nativeClassManager,int index);
    /**
     * Side and lit travel as plain ints; the side is turned back into ARROADPLAN_SideArg_ENUM on
     * read.
     */
    private native void nativeSet2IntsArgsRedLed(long nativeClassManager,int index,int side, int lit);
    // GREENLED
    private native int[] nativeGet2IntsArgsGreenLed(long nativeClassManager,int index);
    private native void nativeSet2IntsArgsGreenLed(long nativeClassManager,int index,int side, int lit);
    // JUMP
    private native int nativeGetIntArgJump(long nativeClassManager,int index);
    private native void nativeSetIntArgJump(long nativeClassManager,int index,int jumpArg);
    // ANIMATION
    private native int nativeGetIntArgAnimation(long nativeClassManager,int index);
    private native void nativeSetIntArgAnimation(long nativeClassManager,int index,int animArg);
    // RECORD
    private native int nativeGetIntArgRecord(long nativeClassManager,int index);
    private native void nativeSetIntArgRecord(long nativeClassManager,int index,int enabled);
     // CALL
    private native String nativeGetStringArgsCall(long nativeClassManager,int index);
    /**
     * The CALL argument is a single string, written from the instruction's getUuid.
     */
    private native void nativeSetStringArgsCall(long nativeClassManager,int index,String uuid);

    /**
     * Default Manager constructor
     */
    public ARRoadPlanManager() {
        // Only logs; no native tree exists until one of the build methods runs.
        Log.d(TAG, "ARRoadPlanManager ctor");
    }

    /**
     * Releases the last tree held when the object is collected; trees replaced earlier were
     * already freed by the build methods.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // The nonzero check skips managers that were never built, since 0 is the "no tree"
            // value.
            if (nativeManager != 0) nativeDelete(nativeManager);
        } finally {
            // Runs in finally so the superclass cleanup still happens if nativeDelete throws.
            super.finalize();
        }
    }

    /**
     * Deletes the current native tree, parses the file at path into a new one, stores its handle as
     * the current one and returns it.
     */
    public long buildFromFile_JSSTree(String path) {
        Log.d(TAG, "buildFromFile_JSSTree: "+path);
        // The old tree must be freed before its handle is overwritten on the next line; otherwise
        // that tree could never be deleted.
        if (nativeManager != 0) nativeDelete(nativeManager);
        // Whatever the native parser returns is stored as is. If it returns 0, later
        // getARRoadPlanInstructions calls return an empty list and finalize skips deletion.
        nativeManager = nativeBuildFromFileJSSTree(path);
        Log.d(TAG, "buildFromFile_JSSTree done: path="+path+" nativeManager="+nativeManager);

        return nativeManager;
    }

    /**
     * Same replace-then-parse sequence as buildFromFile_JSSTree, but parses the given text instead
     * of reading a file; the whole buffer is written to the debug log.
     */
    public long buildFromString_JSSTree(String buffer) {
        Log.d(TAG, "buildFromString_JSSTree: "+buffer);
        if (nativeManager != 0) nativeDelete(nativeManager);
        nativeManager = nativeBuildFromBufferJSSTree(buffer);
        Log.d(TAG, "buildFromString_JSSTree done: buffer="+buffer+" nativeManager="+nativeManager);

        return nativeManager;
    }

    /**
     * Rebuilds the current tree from the arguments and returns its serialized form. It allocates
     * one slot per list element, writes the header fields, then writes each instruction's type, an
     * empty comment and its typed arguments at the same index. The new tree stays current, so
     * getARRoadPlanInstructions afterwards reads these instructions back. The version byte is
     * widened to int for nativeSetVersion.
     */
    public String buildString_JSSTree(String uuid, String name, byte version, String product, int lastModified,
                                      ArrayList<ARRoadPlanInstruction> listOfInstructions) {
        Log.d(TAG, "buildString_JSSTree");
        // Count taken once and used both for allocation and as the loop bound, so the list must
        // not change size during the call.
        int ninst = listOfInstructions.size();
        Log.d(TAG, "nativeAllocateMemory");
        // Freeing before allocating keeps the invariant of one owned tree. A null list fails at
        // size() above, before the old tree is touched.
        if (nativeManager != 0) nativeDelete(nativeManager);
        nativeManager = nativeAllocateMemory(ninst);
        Log.d(TAG, "nativeSetProduct");
        nativeSetProduct(nativeManager,product);
        Log.d(TAG, "nativeSetUuid");
        nativeSetUuid(nativeManager,uuid);
        Log.d(TAG, "nativeSetName");
        nativeSetName(nativeManager,name);
        Log.d(TAG, "nativeSetVersion");
        nativeSetVersion(nativeManager,version);
        Log.d(TAG, "nativeSetLastModified");
        nativeSetLastModified(nativeManager,lastModified);
        Log.d(TAG, "nativeSetNumberOfInstructions");
        // For an unchanged list this equals ninst, the slot count passed to nativeAllocateMemory.
        nativeSetNumberOfInstructions(nativeManager,listOfInstructions.size());
        Log.d(TAG, "nativeSetDescription");
        // The description is always written as an empty string; no caller value reaches it.
        nativeSetDescription(nativeManager,"");

        // Slot i in the native tree corresponds to position i in the list, so instruction order is
        // preserved.
        for (int i=0 ; i<ninst ; i++) {
            ARRoadPlanInstruction arInstruction = listOfInstructions.get(i);
            Log.d(TAG, "arInstruction: "+arInstruction);
            // set instruction type and comment
            nativeSetTypeOfInstructions(nativeManager,i,arInstruction.getType().getValue());
            // Every comment is written as empty, including for COMMENT instructions, so no comment
            // text passes through this method.
            nativeSetComment(nativeManager,i,"");

            // Each case casts to the subclass named by the type. An object whose getType disagrees
            // with its class throws ClassCastException partway through, leaving a partly filled
            // tree as the current one.
            switch (arInstruction.getType()) {
                case ARROADPLAN_Instruction_ANIMATION:
                    Log.d(TAG, "ARROADPLAN_Instruction_ANIMATION");
                    nativeSetIntArgAnimation(nativeManager,i,((ARRoadPlanInstructionAnimation) arInstruction).getAnimArg().getValue());
                    break;
                case ARROADPLAN_Instruction_ARC:
                    Log.d(TAG, "ARROADPLAN_Instruction_ARC");
                    double maxSpeedArc = ((ARRoadPlanInstructionArc) arInstruction).getMaxSpeed();
                    double angleArc = ((ARRoadPlanInstructionArc) arInstruction).getAngle();
                    double radiusArc = ((ARRoadPlanInstructionArc) arInstruction).getRadius();
                    nativeSet3DoublesArgsArc(nativeManager,i,maxSpeedArc,angleArc,radiusArc);
                    break;
                case ARROADPLAN_Instruction_CALL:
                    Log.d(TAG, "ARROADPLAN_Instruction_CALL");
                    String uuidCall = ((ARRoadPlanInstructionCall) arInstruction).getUuid();
                    nativeSetStringArgsCall(nativeManager,i,uuidCall);
                    break;
                // COMMENT has no typed arguments, so only its type code and empty comment are
                // stored.
                case ARROADPLAN_Instruction_COMMENT:
                    Log.d(TAG, "ARROADPLAN_Instruction_COMMENT");
                    break;
                case ARROADPLAN_Instruction_JUMP:
                    Log.d(TAG, "ARROADPLAN_Instruction_JUMP");
                    int jumpType = ((ARRoadPlanInstructionJump) arInstruction).getJumpArg().getValue();
                    nativeSetIntArgJump(nativeManager,i,jumpType);
                    break;
                case ARROADPLAN_Instruction_LEDGREEN:
                    Log.d(TAG, "ARROADPLAN_Instruction_LEDGREEN");
                    int sideLedGreen = ((ARRoadPlanInstructionGreenLed) arInstruction).getGreenLedSideArg().getValue();
                    // The green lit value is passed through unchanged.
                    int valueGreen = ((ARRoadPlanInstructionGreenLed) arInstruction).getGreenLedLitArg();
                    nativeSet2IntsArgsGreenLed(nativeManager,i,sideLedGreen,valueGreen);
                    break;
                case ARROADPLAN_Instruction_LEDRED:
                    Log.d(TAG, "ARROADPLAN_Instruction_LEDRED");
                    int sideLedRed = ((ARRoadPlanInstructionRedLed) arInstruction).getRedLedSideArg().getValue();
                    int litLedRed = ((ARRoadPlanInstructionRedLed) arInstruction).getRedLedLitArg();
                    // Red lit is folded to 0 or 1 before storing: 0 stays 0, while 5 or -1 becomes
                    // 1.
                    litLedRed = (litLedRed==0) ? 0 : 1;
                    nativeSet2IntsArgsRedLed(nativeManager,i,sideLedRed,litLedRed);
                    break;
                case ARROADPLAN_Instruction_MOVE:
                    Log.d(TAG, "ARROADPLAN_Instruction_MOVE");
                    double speedMove = ((ARRoadPlanInstructionMove) arInstruction).getSpeed();
                    double angularSpeedMove = ((ARRoadPlanInstructionMove) arInstruction).getAngularSpeed();
                    nativeSet2DoublesArgsMove(nativeManager,i,speedMove,angularSpeedMove);
                    break;
                case ARROADPLAN_Instruction_POSTURE:
                    Log.d(TAG, "ARROADPLAN_Instruction_POSTURE");
                    int postureType = ((ARRoadPlanInstructionPosture) arInstruction).getPostureArg().getValue();
                    nativeSetIntArgPosture(nativeManager,i,postureType);
                    break;
                case ARROADPLAN_Instruction_QUICKTURN:
                    Log.d(TAG, "ARROADPLAN_Instruction_QUICKTURN");
                    double angleTurn = ((ARRoadPlanInstructionQuickTurn) arInstruction).getAngle();
                    nativeSetDoubleArgQuickTurn(nativeManager,i,angleTurn);
                    break;
                case ARROADPLAN_Instruction_RECORD:
                    Log.d(TAG, "ARROADPLAN_Instruction_RECORD");
                    // The enabled int is stored unchanged.
                    int enable = ((ARRoadPlanInstructionRecord) arInstruction).getEnabled();
                    nativeSetIntArgRecord(nativeManager,i,enable);
                    break;
                case ARROADPLAN_Instruction_STRAIGHT:
                    Log.d(TAG, "ARROADPLAN_Instruction_STRAIGHT");
                    double distanceStraight = ((ARRoadPlanInstructionStraight) arInstruction).getDistance();
                    double maxSpeedStraight = ((ARRoadPlanInstructionStraight) arInstruction).getMaxSpeed();
                    nativeSet2DoublesArgsStraight(nativeManager,i,distanceStraight,maxSpeedStraight);
                    break;
                // TAKEPICTURE carries no arguments.
                case ARROADPLAN_Instruction_TAKEPICTURE:
                    Log.d(TAG, "ARROADPLAN_Instruction_TAKEPICTURE");
                    break;
                case ARROADPLAN_Instruction_WAIT:
                    Log.d(TAG, "ARROADPLAN_Instruction_WAIT");
                    double duration = ((ARRoadPlanInstructionWait) arInstruction).getDuration();
                    nativeSetDoubleArgWait(nativeManager,i,duration);
                    break;
                // Any other type keeps only the type code and empty comment written above.
                default:
                    break;
            }
        }

        Log.d(TAG, "getting JSSTree: "+nativeManager);
        // Serializes the tree just filled; the handle stays in nativeManager, so the tree is not
        // freed here.
        String buffer = nativeSaveJSSTreeToBuffer(nativeManager);
        Log.d(TAG, "json: "+buffer);

        return buffer;
    }

    /**
     * Builds a new list from the current tree on each call and returns it empty when no tree is
     * held. Each slot becomes one instruction object whose class is chosen from the stored type
     * code.
     */
    public ArrayList<ARRoadPlanInstruction> getARRoadPlanInstructions() {
        ARRoadPlanInstruction instruction;
        ArrayList<ARRoadPlanInstruction> res = new ArrayList<>();

        Log.d(TAG, "getARRoadPlanInstructions - nativeManager=<"+nativeManager+">");
        if (nativeManager != 0) {
            // The count comes from the tree itself, so after a parse it is whatever the parsed
            // plan declared.
            long ninst = nativeGetNumberOfInstructions(nativeManager);
            Log.d(TAG, "getARRoadPlanInstructions - nativeGetNumberOfInstructions: "+ninst);

            for (int i=0 ; i<ninst ; i++) {
                // The type code is fetched here for logging and again on the next line for the
                // switch, so each slot's type is read twice.
                Log.d(TAG, "Type of inst: "+ ARROADPLAN_Instruction_ENUM.getFromValue(nativeGetTypeOfInstructions(nativeManager, i)));
                switch (ARROADPLAN_Instruction_ENUM.getFromValue(nativeGetTypeOfInstructions(nativeManager,i))) {
                    case ARROADPLAN_Instruction_ANIMATION:
                        // instruction animation
                        instruction = new ARRoadPlanInstructionAnimation();
                        // The stored int is mapped back to its enum before being handed to the
                        // instruction.
                        ARROADPLAN_AnimArg_ENUM animArg = ARROADPLAN_AnimArg_ENUM.getFromValue(nativeGetIntArgAnimation(nativeManager, i));
                        ((ARRoadPlanInstructionAnimation) instruction).setArgs(animArg);
                        break;
                    case ARROADPLAN_Instruction_ARC:
                        // instruction Arc
                        instruction = new ARRoadPlanInstructionArc();
                        // Elements 0, 1, 2 of the native array are passed positionally to setArgs.
                        double[] arcArgs = nativeGet3DoublesArgsArc(nativeManager, i);
                        ((ARRoadPlanInstructionArc) instruction).setArgs(arcArgs[0], arcArgs[1], arcArgs[2]);
                        break;
                    case ARROADPLAN_Instruction_CALL:
                        // instruction Call
                        instruction = new ARRoadPlanInstructionCall();
                        String callArg = nativeGetStringArgsCall(nativeManager, i);
                        ((ARRoadPlanInstructionCall) instruction).setArgs(callArg);
                        break;
                    case ARROADPLAN_Instruction_COMMENT:
                        //instruction Comment
                        instruction = new ARRoadPlanInstructionComment();
                        break;
                    case ARROADPLAN_Instruction_JUMP:
                        // instruction Jump
                        instruction = new ARRoadPlanInstructionJump();
                        ARROADPLAN_JumpArg_ENUM jumpArg = ARROADPLAN_JumpArg_ENUM.getFromValue(nativeGetIntArgJump(nativeManager, i));
                        ((ARRoadPlanInstructionJump) instruction).setArgs(jumpArg);
                        break;
                    case ARROADPLAN_Instruction_LEDGREEN:
                        // instruction LEDGREEN
                        instruction = new ARRoadPlanInstructionGreenLed();
                        int[] greenArgs = nativeGet2IntsArgsGreenLed(nativeManager,i);
                        // Element 0 is the side code, converted to its enum; element 1, the lit
                        // value, goes to setArgs as a raw int.
                        ARROADPLAN_SideArg_ENUM sideGreenArg = ARROADPLAN_SideArg_ENUM.getFromValue(greenArgs[0]);
                        ((ARRoadPlanInstructionGreenLed) instruction).setArgs(sideGreenArg,greenArgs[1]);
                        break;
                    case ARROADPLAN_Instruction_LEDRED:
                        // instruction LEDRED
                        instruction = new ARRoadPlanInstructionRedLed();
                        int[] redArgs = nativeGet2IntsArgsRedLed(nativeManager,i);
                        ARROADPLAN_SideArg_ENUM sideRedArg = ARROADPLAN_SideArg_ENUM.getFromValue(redArgs[0]);
                        ((ARRoadPlanInstructionRedLed) instruction).setArgs(sideRedArg,redArgs[1]);
                        break;
                    case ARROADPLAN_Instruction_MOVE:
                        // instruction MOVE
                        instruction = new ARRoadPlanInstructionMove();
                        double[] moveArgs = nativeGet2DoublesArgsMove(nativeManager,i);
                        ((ARRoadPlanInstructionMove) instruction).setArgs(moveArgs[0],moveArgs[1]);
                        break;
                    case ARROADPLAN_Instruction_POSTURE:
                        // instruction POSTURE
                        instruction = new ARRoadPlanInstructionPosture();
                        ARROADPLAN_PostureArg_ENUM postureArg = ARROADPLAN_PostureArg_ENUM.getFromValue(nativeGetIntArgPosture(nativeManager, i));
                        ((ARRoadPlanInstructionPosture) instruction).setArgs(postureArg);
                        break;
                    case ARROADPLAN_Instruction_QUICKTURN:
                        // instruction QUICKTURN
                        instruction = new ARRoadPlanInstructionQuickTurn();
                        double quickTurnArg = nativeGetDoubleArgQuickTurn(nativeManager,i);
                        ((ARRoadPlanInstructionQuickTurn) instruction).setArgs(quickTurnArg);
                        break;
                    case ARROADPLAN_Instruction_RECORD:
                        // instruction RECORD
                        instruction = new ARRoadPlanInstructionRecord();
                        // The record flag is passed through as an int with no 0/1 folding.
                        int recordArg = nativeGetIntArgRecord(nativeManager,i);
                        ((ARRoadPlanInstructionRecord) instruction).setArgs(recordArg);
                        break;
                    case ARROADPLAN_Instruction_STRAIGHT:
                        // instruction STRAIGHT
                        instruction = new ARRoadPlanInstructionStraight();
                        double[] straightArgs = nativeGet2DoublesArgsStraight(nativeManager,i);
                        ((ARRoadPlanInstructionStraight) instruction).setArgs(straightArgs[0],straightArgs[1]);
                        break;
                    case ARROADPLAN_Instruction_TAKEPICTURE:
                        // instruction TAKEPICTURE
                        instruction = new ARRoadPlanInstructionTakePicture();
                        break;
                    case ARROADPLAN_Instruction_WAIT:
                        // instruction WAIT
                        instruction = new ARRoadPlanInstructionWait();
                        double waitDuration = nativeGetDoubleArgWait(nativeManager,i);
                        ((ARRoadPlanInstructionWait) instruction).setArgs(waitDuration);
                        break;
                    // A type code outside the listed cases leaves instruction null, so that slot
                    // is dropped below.
                    default:
                        instruction = null;
                        break;
                }

                // Dropped slots are only logged, so the list can be shorter than the native count
                // and later positions shift down; for example, with 3 slots whose middle type is
                // unhandled, slot 2 ends up at list index 1.
                if (instruction != null) {
                    res.add(instruction);
                } else {
                    Log.e(TAG, "getARRoadPlanInstructions null instruction for i="+i);
                }
            }
        }
        // The caller owns the returned objects; they hold copies of the argument values and are
        // not linked to the native tree.
        return res;
    }
}
