/*
 * Builds the photo and video record controllers once, before the inherited initialization runs,
 * and hands each of them this controller. They are detached again when the service is destroyed,
 * and the getters let the HUD reach them.
 */
package com.renrinix.controller.devicecontrollers;

import com.renrinix.controller.recordcontrollers.FixedWingPhotoRecordController;
import com.renrinix.controller.recordcontrollers.FixedWingVideoRecordController;

/**
 * Android service that drives a fixed-wing drone, which speaks the ARDrone3 commands, directly or
 * through a SkyController, with the photo and video record controllers of its HUD.
 */
public class FixedWingDeviceController extends ARDrone3DeviceControllerAndLibARCommands
{
    private FixedWingPhotoRecordController photoRecordController;
    private FixedWingVideoRecordController videoRecordController;

    @Override
    protected void initialize()
    {
        // The isInitialized guard keeps a second call from replacing record controllers already in
        // use. They are created before super.initialize() so that they exist by the time it runs.
        if (!isInitialized())
        {
            photoRecordController = new FixedWingPhotoRecordController(this);
            photoRecordController.setDeviceController(this);
            videoRecordController = new FixedWingVideoRecordController(this);
            videoRecordController.setDeviceController(this);
            super.initialize();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Both controllers are set together in initialize, so checking one covers both. They are
        // null if initialize never ran.
        if (photoRecordController != null)
        {
            photoRecordController.setDeviceController(null);
            videoRecordController.setDeviceController(null);
        }
    }

    public FixedWingPhotoRecordController getPhotoRecordController()
    {
        return photoRecordController;
    }

    public FixedWingVideoRecordController getVideoRecordController()
    {
        return videoRecordController;
    }
}
