/*
 * Callback that receives the edited line speed as a whole number.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.editbox;

public interface OnSpeedEditListener {

    void onLineSpeedChanged(int speed);
}
