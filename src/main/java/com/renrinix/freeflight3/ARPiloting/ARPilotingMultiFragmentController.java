/*
 * Picks the action to take when the device disconnects: go back on a Skycontroller or after a
 * manual disconnect, otherwise ask to reconnect. Connection events are passed straight to the
 * dispatcher.
 */
package com.renrinix.freeflight3.ARPiloting;

import com.renrinix.arsdk.argraphics.ARFragment.ARFRAGMENT_ACTION_ENUM;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ARPilotingMultiFragmentController extends
		MultiFragmentController {

	@Override
	public ARFRAGMENT_ACTION_ENUM executeActionOnDisconnect(boolean manualDisconnection) {
		ARFRAGMENT_ACTION_ENUM action;
		if (DeviceUtils.isSkycontroller()) {
			action = ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_GO_BACK;
		} else {
			// Only a phone or tablet connection tells a deliberate disconnect apart from a lost
			// link.
			if (manualDisconnection) {
				action = ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_GO_BACK;
			} else {
				action = ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_RECONNECT_ON_DISCONNECT;
			}
		}
		
		return action;
	}

	@Override
	public void onDeviceControllerConnected() {
		dispatchDeviceControllerConnected();
	}
}
