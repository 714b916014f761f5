/*
 * Holds the shared-preferences key names for minidrone piloting choices, the controller types a
 * pilot can choose, and a default controller type, the joypad.
 */
package com.renrinix.freeflight3.piloting;

public class MinidronePilotingSettings
{

    /***** SHARED PREFERENCES KEYS *****/
    public static final String MINIDRONE_SHARED_PREFERENCES_KEY = "MINIDRONE_SHARED_PREFERENCES_KEY";
    /**
     * Each key's stored text is identical to its constant's name.
     */
    public static final String MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY = "MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY";
    public static final String MINIDRONE_PILOTING_TYPE_KEY = "MINIDRONE_PILOTING_TYPE_KEY";
    public static final String MINIDRONE_PILOTING_PREVIOUS_CAMERA_PREVIEW_KEY = "MINIDRONE_PILOTING_PREVIOUS_CAMERA_PREVIEW_KEY";
    public static final String MINIDRONE_PILOTING_PREVIOUS_TYPE_KEY = "MINIDRONE_PILOTING_PREVIOUS_TYPE_KEY";

    /*****  ENUMS *****/
    public enum eMINIDRONE_PILOTING_CONTROLLER_TYPE {
        MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE,
        MINIDRONE_PILOTING_CONTROLLER_TYPE_NORMAL,
        MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD,
        MINIDRONE_PILOTING_CONTROLLER_TYPE_MAX
    }

    /***** DEFAULTS *****/
    public static final eMINIDRONE_PILOTING_CONTROLLER_TYPE MINIDRONE_PILOTING_DEFAULT_TYPE = eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD;

}
