/*
 * Declares one no-argument callback for when an alert sound is needed.
 */
package com.renrinix.freeflight3.generic;

public interface ARAlertSoundPlayerListener
    {
        public void playAlertSoundNeeded();
    }
