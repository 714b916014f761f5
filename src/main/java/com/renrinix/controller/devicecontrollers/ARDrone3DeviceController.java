/*
 * Adds photo and video record controllers to the shared ARDrone3 command service. Both are created
 * and linked to this service before the parent initialization runs, and unlinked when the service
 * is destroyed.
 */
package com.renrinix.controller.devicecontrollers;

import com.renrinix.controller.recordcontrollers.ARDrone3PhotoRecordController;
import com.renrinix.controller.recordcontrollers.ARDrone3VideoRecordController;

/**
 * Android service that drives a quadcopter of the ARDrone3 family (Bebop, Bebop 2), directly or
 * through a SkyController, with the photo and video record controllers of its HUD.
 */
public class ARDrone3DeviceController extends ARDrone3DeviceControllerAndLibARCommands
{
    private ARDrone3PhotoRecordController photoRecordController;
    private ARDrone3VideoRecordController videoRecordController;

    @Override
    protected void initialize()
    {
        // The isInitialized() guard keeps repeated calls from replacing the controllers. Both
        // controllers exist before super.initialize() runs.
        if (!isInitialized())
        {
            photoRecordController = new ARDrone3PhotoRecordController(this);
            photoRecordController.setDeviceController(this);
            videoRecordController = new ARDrone3VideoRecordController(this);
            videoRecordController.setDeviceController(this);
            super.initialize();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Both controllers are created together, so testing one covers the other. If initialize
        // never ran, both are null and nothing is unlinked.
        if (photoRecordController != null)
        {
            photoRecordController.setDeviceController(null);
            videoRecordController.setDeviceController(null);
        }
    }

    public ARDrone3PhotoRecordController getPhotoRecordController()
    {
        return photoRecordController;
    }

    public ARDrone3VideoRecordController getVideoRecordController()
    {
        return videoRecordController;
    }
}
