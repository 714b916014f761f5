/*
 * Declares the callbacks a receiver implements to get mapped controls: six axis handlers that each
 * take a percent and a trimmed percent, and eight button handlers that take nothing and return a
 * boolean.
 */
package com.renrinix.freeflight3.utils;

public interface ARMappingUser {
	
	// Axis actions
	
    public void mappingAxisRoll(float percent, float trimmedPercent);

    /**
     * Like roll, each axis method receives the value both before and after trim.
     */
    public void mappingAxisPitch(float percent, float trimmedPercent);

    public void mappingAxisGaz(float percent, float trimmedPercent);

    public void mappingAxisYaw(float percent, float trimmedPercent);

    public void mappingAxisCameraPan(float percent, float trimmedPercent);

    public void mappingAxisCameraTilt(float percent, float trimmedPercent);
    
    // Buttons actions
    
    public boolean mappingActionTakeOff();
    
    public boolean mappingActionEmergency();
    
    public boolean mappingActionPhoto();
    
    public boolean mappingActionRecord();
    
    public boolean mappingActionSettings();
    
    public boolean mappingActionReturnHome();
    
    public boolean mappingActionResetCamera();
    
    public boolean mappingActionBack();

}
