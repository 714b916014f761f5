/*
 * Callback interface for a HUD: the boolean queries decide which controls and bars are shown, and
 * the void methods report that the user asked for photo, record, settings or back.
 */
package com.renrinix.freeflight3.generic;

public interface ARGenericHUDListener
{
    public boolean ARGenericHUDListenerShouldDisplayPhoto();
    public boolean ARGenericHUDListenerShouldDisplayRecord();
    public boolean ARGenericHUDListenerShouldDisplaySettings();
    public boolean ARGenericHUDListenerShouldDisplayBack();
    public boolean ARGenericHUDListenerShouldDisplayBattery();
    public boolean ARGenericHUDListenerShouldDisplayBottomBar();
    public void ARGenericHUDListenerDidAskForPhoto();
    public void ARGenericHUDListenerDidAskForRecord();
    public void ARGenericHUDListenerDidAskForSettings();
    public void ARGenericHUDListenerDidAskForBack();
}
