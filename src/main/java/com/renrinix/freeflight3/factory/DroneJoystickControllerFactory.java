/*
 * Maps a discovered product type to a joystick controller through one static switch. Several
 * products share one controller class, while the Jumping Sumo family is built through a static
 * newInstance call that receives the product. Any product outside the listed cases is logged under
 * TAG and yields null, so callers must check the result.
 */
package com.renrinix.freeflight3.factory;

import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3JoystickController;
import com.renrinix.freeflight3.device.fixedwing.FixedWingJoystickController;
import com.renrinix.freeflight3.device.jumpingsumo.JumpingSumoJoystickController;
import com.renrinix.freeflight3.device.minidrone.MiniDroneHydrofoilJoystickController;
import com.renrinix.freeflight3.device.minidrone.MiniDroneJoystickController;
import com.renrinix.freeflight3.generic.ARJoystickController;

/**
 * Factory used to create the right joystick controller for a given drone.
 */
public class DroneJoystickControllerFactory {

    public static final String TAG = DroneJoystickControllerFactory.class.getSimpleName();

    /**
     * Create a new joystick controller based on the given product.
     *
     * @param product Product used to create the controller.
     * @return Joystick controller corresponding to the product, null if unsupported
     */
    public static ARJoystickController createJoystickControllerForProduct(ARDISCOVERY_PRODUCT_ENUM product) {
        // Stays null for unsupported products, which the default branch relies on.
        ARJoystickController joystickController = null;

        // A null product makes this enum switch throw a NullPointerException instead of reaching
        // the default branch.
        switch (product) {
            case ARDISCOVERY_PRODUCT_MINIDRONE:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
                joystickController = new MiniDroneJoystickController();
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                joystickController = new MiniDroneHydrofoilJoystickController();
                break;
            case ARDISCOVERY_PRODUCT_JS:
            case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
            case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                // The product is forwarded so the single factory method knows which of the three
                // Jumping Sumo variants it serves.
                joystickController = JumpingSumoJoystickController.newInstance(product);
                break;
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                joystickController = new FixedWingJoystickController();
                break;
            case ARDISCOVERY_PRODUCT_ARDRONE:
            case ARDISCOVERY_PRODUCT_BEBOP_2:
            case ARDISCOVERY_PRODUCT_SKYCONTROLLER:
                // ARDRONE, BEBOP_2 and SKYCONTROLLER all share this controller type.
                joystickController = new ARDrone3JoystickController();
                break;
            default:
                Log.e(TAG, "Unsupported Product : " + product);
                break;
        }

        return joystickController;
    }
}
