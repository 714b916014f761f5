/*
 * A single query a settings page answers: whether a reset button is shown.
 */
package com.renrinix.freeflight3.generic;

public interface ARSettingsPageInterface
{
    public abstract boolean settingsViewPagerShouldDisplayResetButton();
}
