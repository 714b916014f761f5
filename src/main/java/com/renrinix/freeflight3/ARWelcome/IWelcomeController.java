/*
 * Contract for a welcome screen controller that receives a navigation bundle with the current
 * device controller, and a call once that controller has started.
 */
package com.renrinix.freeflight3.ARWelcome;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.controller.devicecontrollers.DeviceController;

public interface IWelcomeController {

    void update(@NonNull Bundle bundle, @Nullable DeviceController controller);

    void onDeviceControllerStarted(@Nullable DeviceController controller);
}
