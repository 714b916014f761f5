package com.renrinix.controller.devicecontrollers;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONS_STOPANIMATION_ANIM_ENUM;

/**
 * Light and animation commands for devices that support them.
 */
public interface DeviceControllerLightControl
{
    /**
     * Start an animation if supported by the device
     * @param animation : The enum for the wanted animation
     */
    void userRequestStartAnimation(ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM animation);

    /**
     * Stop an animation if supported by the device
     * @param animation : The enum for the wanted animation
     */
    void userRequestStopAnimation(ARCOMMANDS_COMMON_ANIMATIONS_STOPANIMATION_ANIM_ENUM animation);


    /**
     * @brief Change the headlights intensity
     * @param intensity : headlights' intensity
     */
    void userRequestSetHeadlightsIntensity(int intensity);
}
