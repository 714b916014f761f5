/*
 * Callback for a change in the speed settings.
 */
package com.renrinix.freeflight3.settings.jumpingsumo;

public interface JumpingSumoSpeedSettingsListener {
    public void speedSettingsChanged();
}
