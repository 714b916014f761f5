/*
 * Builds the landscape piloting screen for a connected device as a set of tagged fragments inside
 * a MultiFragmentController. configureMFC reads the device service and options from the arguments
 * bundle. It looks up fragments already attached under fixed tags and creates the missing ones for
 * the product family. It then wires listeners between the HUD, joystick, touch and camera
 * controllers, inserts only newly created fragments, and finally gives the device HUD the tags of
 * its sibling fragments. The other ARFactory overrides decide tile visibility and language id, and
 * a helper records connected product names in shared preferences.
 */
package com.renrinix.freeflight3.ARPiloting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.renrinix.arsdk.arcodecs.ARCODECS_TYPE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.video.ARVideoViewController;
import com.renrinix.freeflight3.ARFlightPlan.ARFlightPlan;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3CameraController;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3GpsMapController;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3HUD;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3JoystickController;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3Layer;
import com.renrinix.freeflight3.device.ardrone3.Drone3ArtificialHorizon;
import com.renrinix.freeflight3.device.ardrone3.Drone3Radar;
import com.renrinix.freeflight3.device.ardrone3.FollowMeLayer;
import com.renrinix.freeflight3.device.fixedwing.FixedWingArtificialHorizon;
import com.renrinix.freeflight3.device.fixedwing.FixedWingCameraController;
import com.renrinix.freeflight3.device.fixedwing.FixedWingGpsMapController;
import com.renrinix.freeflight3.device.fixedwing.FixedWingHUD;
import com.renrinix.freeflight3.device.fixedwing.FixedWingJoystickController;
import com.renrinix.freeflight3.device.fixedwing.FixedWingLayer;
import com.renrinix.freeflight3.device.fixedwing.FixedWingRadar;
import com.renrinix.freeflight3.device.jumpingsumo.JumpingSumoHUD;
import com.renrinix.freeflight3.device.jumpingsumo.JumpingSumoJoystickController;
import com.renrinix.freeflight3.device.minidrone.MiniDroneHUD;
import com.renrinix.freeflight3.device.minidrone.MiniDroneHUDBackground;
import com.renrinix.freeflight3.device.minidrone.MiniDroneJoystickController;
import com.renrinix.freeflight3.device.skycontroller.Drone3SkyControllerLayer;
import com.renrinix.freeflight3.device.skycontroller.FixedWingSkyControllerLayer;
import com.renrinix.freeflight3.factory.DroneJoystickControllerFactory;
import com.renrinix.freeflight3.generic.ARCameraListener;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.generic.ARJoystickController;
import com.renrinix.freeflight3.generic.ARLightController;
import com.renrinix.freeflight3.generic.ARTouchController;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds no instance state of its own, so every screen it builds depends only on the Bundle passed
 * in and on the fragments already attached to the controller.
 */
public class ARPiloting extends ARFactory {

    private static final String TAG = ARPiloting.class.getSimpleName();

    /**
     * Each fragment is inserted into the controller's child FragmentManager under one of these
     * tags, and configureMFC finds existing fragments by the same strings. Renaming one makes a
     * re-configuration miss the attached fragment and insert a second copy. Several tags are also
     * handed to the device HUD so it can locate its siblings.
     */
    private static final String DEVICE_HUD_TAG = "device_hud";
    private static final String DRONE3_LAYER_TAG = "drone3_layer";
    private static final String FIXED_WING_LAYER_TAG = "fixed_wing_layer";
    private static final String GENERIC_HUD_TAG = "generic_hud";
    private static final String VIDEO_CONTROLLER_TAG = "video_controller";
    private static final String JOYSTICK_CONTROLLER_TAG = "joystick_controller";
    private static final String TOUCH_CONTROLLER_LAYER_TAG = "touch_controller_layer";
    private static final String DRONE3_CAMERA_CONTROLLER_LAYER_TAG = "drone3_camera_controller_layer";
    private static final String FIXED_WING_CAMERA_CONTROLLER_LAYER_TAG = "fixed_wing_camera_controller_layer";
    private static final String FIXED_WING_RADAR_TAG = "fixed_wing_radar";
    private static final String DRONE3_RADAR_TAG = "drone3_radar";
    private static final String FIXED_WING_ARTIFICIAL_HORIZON_TAG = "fixed_wing_artificial_horizon";
    private static final String DRONE3_ARTIFICIAL_HORIZON_TAG = "drone3_artificial_horizon";
    private static final String FIXED_WING_GPS_MAP_CONTROLLER_TAG = "fixed_wing_gps_map_controller";
    private static final String DRONE3_GPS_MAP_CONTROLLER_TAG = "drone3_gps_map_controller";
    private static final String FIXED_WING_SKY_CONTROLLER_TAG = "fixed_wing_sky_controller";
    private static final String DRONE3_SKY_CONTROLLER_TAG = "drone3_sky_controller";
    private static final String FOLLOW_ME_LAYER_TAG = "follow_me_layer_tag";
    private static final String HUD_BACKGROUND_TAG = "hud_background";

    private static final String LIGHT_CONTROLLER_TAG = "light_controller";

    public static final String FORCE_JOYPAD_MODE_KEY = "FORCE_JOYPAD_MODE_KEY";
    public static final String KEY_ARG_PRODUCT = "product";

    /**
     * Passing null as the controller makes configureMFC allocate a new
     * ARPilotingMultiFragmentController, store extra as its arguments and fill it from scratch.
     */
    @Override
    public MultiFragmentController instantiateMultiLayerFragment(Bundle extra) {
        return configureMFC(null, extra);
    }

    /**
     * Returns true only when the extras carry a device service under the navigation controller's
     * key. Null extras or a missing entry both give false.
     */
    @Override
    public boolean shouldVisible(Bundle extra) {
        ARDiscoveryDeviceService deviceService = null;
        if (extra != null)
        {
            deviceService = (ARDiscoveryDeviceService) extra.get("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
        }
        return deviceService != null;
    }

    /**
     * Returns true for any service: presence does not depend on the argument.
     */
    @Override
    public boolean isPresent(ARDiscoveryDeviceService service) {
        return true;
    }

    /**
     * Maps the connected product to one of two language id strings. The listed minidrone, ARDRONE,
     * BEBOP_2, EVINRUDE and SKYCONTROLLER products share the first; the three jumping-sumo
     * variants get the second. Null extras or no device service return "0". An unlisted product
     * logs an error and also returns "0".
     */
    @Override
    public String LangId(Bundle extra) {
        ARDiscoveryDeviceService deviceService = null;
        String langId = "0";
        // Starts at the MAX value and is only replaced when a device service is present; it is
        // read only inside that branch.
        ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;
        if (extra != null)
        {
            deviceService = (ARDiscoveryDeviceService) extra.get("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
        }
        if (deviceService != null) {
            product = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());
            switch (product) {
                case ARDISCOVERY_PRODUCT_MINIDRONE:
                case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
                case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
                case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                case ARDISCOVERY_PRODUCT_ARDRONE:
                case ARDISCOVERY_PRODUCT_BEBOP_2:
                case ARDISCOVERY_PRODUCT_EVINRUDE:
                case ARDISCOVERY_PRODUCT_SKYCONTROLLER:
                    langId = "PI000000";
                    break;
                case ARDISCOVERY_PRODUCT_JS:
                case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                    langId = "PI000001";
                    break;
                default:
                    Log.e(TAG,"langId not specified : Should not happen !!!");
                    break;
            }
        }

        return langId;
    }

    @Override
    public void configureMFC(MultiFragmentController mfc) {
        Bundle extra = mfc.getArguments();
        configureMFC(mfc, extra);
    }

    /**
     * Blacklisted-version locking is requested on every host except when the app itself runs on a
     * SkyController device.
     */
    @Override
    public boolean shouldLockOnBlacklistedVersion() {
        return !DeviceUtils.isSkycontroller();
    }

    /**
     * Serves both creation and refresh. With mfc null it builds a new controller. Otherwise it
     * looks up every fragment by tag and creates only those still missing. An update flag per
     * fragment records whether it was null before creation, and only flagged fragments are
     * inserted, so repeated calls rewire listeners without adding duplicates. extra must be
     * non-null and contain the device service, because its product ID is read unconditionally.
     */
    public MultiFragmentController configureMFC(MultiFragmentController mfc, Bundle extra) {
        ARDiscoveryDeviceService deviceService =     (ARDiscoveryDeviceService)  extra.get("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
        ARDiscoveryDeviceService skyControllerDeviceService = (ARDiscoveryDeviceService) extra.get("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");
        // Bundle.getBoolean gives false when the key is absent. The value is only passed to
        // JumpingSumoHUD.newInstance.
        boolean alternativePilotingTile  = extra.getBoolean("MNC_ALTERNATIVE_PILOTING_TILE_KEY");
        // The no-HUD pro feature only suppresses the radar in the SkyController-device branches.
        // The bitmask is decoded by FixedWingDeviceController for EVINRUDE and by
        // ARDrone3DeviceController for every other product. If the key is absent, the flag stays
        // false.
        boolean hasFeatureNoHud = false;
        if (extra.containsKey("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceProFeaturesKey")) {
            long proFeaturesSet = extra.getLong("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceProFeaturesKey");
            if (ARDiscoveryService.getProductFromProductID(deviceService.getProductID()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE) {
                hasFeatureNoHud = FixedWingDeviceController.hasProFeature(FixedWingDeviceController.PROFeature.FEATURE_NO_SK_HUD, proFeaturesSet);
            } else {
             hasFeatureNoHud = ARDrone3DeviceController.hasProFeature(ARDrone3DeviceController.PROFeature.FEATURE_NO_SK_HUD, proFeaturesSet);
            }
        }
        ARGenericHUD genericHUD = null;
        ARFragment deviceHUD = null;
        ARJoystickController joystickController = null;
        ARVideoViewController videoController = null;
        MiniDroneHUDBackground backgroundFragment = null;
        ARTouchController touchController = null;
        ARLightController lightController = null;

        ARDrone3Layer drone3Layer = null;
        Drone3ArtificialHorizon drone3ArtificialHorizon = null;
        Drone3Radar drone3Radar = null;
        ARDrone3GpsMapController ardrone3GpsMapController = null;
        ARDrone3CameraController ardrone3CameraMoveController = null;
        Drone3SkyControllerLayer drone3SkyControllerLayer = null;

        FixedWingLayer fixedWingLayer = null;
        FixedWingArtificialHorizon fixedWingArtificialHorizon = null;
        FixedWingRadar fixedWingRadar = null;
        FixedWingGpsMapController fixedWingGpsMapController = null;
        FixedWingCameraController fixedWingCameraMoveController = null;
        FixedWingSkyControllerLayer fixedWingSkyControllerLayer = null;

        FollowMeLayer               followMeLayer = null;
        // A new controller receives extra as its arguments, so a later configureMFC(mfc) call
        // rebuilds from the same bundle.
        if (mfc == null) {
            mfc = new ARPilotingMultiFragmentController();
			mfc.setArguments(extra);
        } else {
            // findFragmentByTag returns null for any tag never inserted, for example every
            // fixed-wing tag while a drone3-family product is connected. Those null references
            // then take the create path below.
            FragmentManager fm = mfc.getChildFragmentManager();
            genericHUD = (ARGenericHUD) fm.findFragmentByTag(GENERIC_HUD_TAG);
            deviceHUD = (ARFragment) fm.findFragmentByTag(DEVICE_HUD_TAG);
            joystickController = (ARJoystickController) fm.findFragmentByTag(JOYSTICK_CONTROLLER_TAG);
            touchController = (ARTouchController)fm.findFragmentByTag(TOUCH_CONTROLLER_LAYER_TAG);
            videoController = (ARVideoViewController) fm.findFragmentByTag(VIDEO_CONTROLLER_TAG);
            backgroundFragment = (MiniDroneHUDBackground)fm.findFragmentByTag(HUD_BACKGROUND_TAG);
			lightController = (ARLightController) fm.findFragmentByTag(LIGHT_CONTROLLER_TAG);
            followMeLayer = (FollowMeLayer) fm.findFragmentByTag(FOLLOW_ME_LAYER_TAG);

            drone3Layer = (ARDrone3Layer) fm.findFragmentByTag(DRONE3_LAYER_TAG);
            drone3ArtificialHorizon = (Drone3ArtificialHorizon) fm.findFragmentByTag(DRONE3_ARTIFICIAL_HORIZON_TAG);
            drone3Radar = (Drone3Radar) fm.findFragmentByTag(DRONE3_RADAR_TAG);
            ardrone3GpsMapController = (ARDrone3GpsMapController) fm.findFragmentByTag(DRONE3_GPS_MAP_CONTROLLER_TAG);
            ardrone3CameraMoveController = (ARDrone3CameraController) fm.findFragmentByTag(DRONE3_CAMERA_CONTROLLER_LAYER_TAG);
            drone3SkyControllerLayer = (Drone3SkyControllerLayer) fm.findFragmentByTag(DRONE3_SKY_CONTROLLER_TAG);

            fixedWingLayer = (FixedWingLayer) fm.findFragmentByTag(FIXED_WING_LAYER_TAG);
            fixedWingArtificialHorizon = (FixedWingArtificialHorizon) fm.findFragmentByTag(FIXED_WING_ARTIFICIAL_HORIZON_TAG);
            fixedWingRadar = (FixedWingRadar) fm.findFragmentByTag(FIXED_WING_RADAR_TAG);
            fixedWingGpsMapController = (FixedWingGpsMapController) fm.findFragmentByTag(FIXED_WING_GPS_MAP_CONTROLLER_TAG);
            fixedWingCameraMoveController = (FixedWingCameraController) fm.findFragmentByTag(FIXED_WING_CAMERA_CONTROLLER_LAYER_TAG);
            fixedWingSkyControllerLayer = (FixedWingSkyControllerLayer) fm.findFragmentByTag(FIXED_WING_SKY_CONTROLLER_TAG);
        }

        // The generic HUD is the only fragment created here regardless of product; every product
        // branch links to it.
        boolean updateGenericHud = genericHUD == null;
        if (updateGenericHud) {
            genericHUD = new ARGenericHUD();
        }

        boolean updateDeviceHud = deviceHUD == null;

        boolean updateJoystickController = joystickController == null;

        boolean updateVideoController = videoController == null;

        boolean updateBackgroundFragment = backgroundFragment == null;

        boolean updateArTouchController = touchController == null;

        boolean updateLightController = lightController == null;

        boolean updateFollowMeLayer = followMeLayer == null;

        boolean udpateDrone3Layer = drone3Layer == null;

        boolean updateDrone3ArtificialHorizon = drone3ArtificialHorizon == null;

        boolean updateDrone3Radar = drone3Radar == null;

        boolean updateDrone3GpsMapController = ardrone3GpsMapController == null;

        boolean updateDrone3CameraController = ardrone3CameraMoveController == null;

        boolean updateDrone3SkyControllerLayer = drone3SkyControllerLayer == null;

        boolean updateFixedWingLayer = fixedWingLayer == null;

        boolean updateFixedWingArtificialHorizon = fixedWingArtificialHorizon == null;

        boolean updateFixedWingRadar = fixedWingRadar == null;

        boolean updateFixedWingGpsMapController = fixedWingGpsMapController == null;

        boolean updateFixedWingCameraController = fixedWingCameraMoveController == null;

        boolean updateFixedWingSkyControllerLayer = fixedWingSkyControllerLayer == null;

        // realProduct is the exact model and goes to factories and variant checks (follow-me,
        // lights). product is the family default from ARProductUtils, and both switches branch on
        // it.
        ARDISCOVERY_PRODUCT_ENUM realProduct = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());

        ARDISCOVERY_PRODUCT_ENUM product = ARProductUtils.getDefaultProduct(realProduct);
        // The family product is recorded as connected, and so is the SkyController when its
        // service is present in the extras.
        facebookRegisteredProductConnected(product);

        if (skyControllerDeviceService != null) {
            ARDISCOVERY_PRODUCT_ENUM skyConrollerProduct = ARDiscoveryService.getProductFromProductID(skyControllerDeviceService.getProductID());
            facebookRegisteredProductConnected(skyConrollerProduct);
        }

        // On a phone or tablet, a joystick is made by the factory for the exact product when none
        // was found. On a SkyController device none is created, so joystickController stays null
        // unless one was attached earlier; the later null checks depend on this.
        if (!DeviceUtils.isSkycontroller() && joystickController == null)
            joystickController = DroneJoystickControllerFactory.createJoystickControllerForProduct(realProduct);

        // Each branch creates its missing device fragments and links them. The casts of deviceHUD
        // assume that the fragment found under DEVICE_HUD_TAG belongs to the same family as the
        // current product.
        switch (product) {
            case ARDISCOVERY_PRODUCT_SKYCONTROLLER:
            case ARDISCOVERY_PRODUCT_ARDRONE:{
                Log.d(TAG, "DRONE3");
                if (deviceHUD == null) {
                    deviceHUD = ARDrone3HUD.newInstance(realProduct);
                }
                ARDrone3HUD drone3HUD = (ARDrone3HUD) deviceHUD;

                // Drone3-family video uses the H.264 FFmpeg codec and is bound to
                // ARDrone3DeviceController.
                if (videoController == null) {
                    videoController = new ARVideoViewController(ARCODECS_TYPE_ENUM.ARCODECS_TYPE_VIDEO_H264_FFMPEG, false, ARDrone3DeviceController.class);
                }

                if (drone3Radar == null) {
                    drone3Radar = Drone3Radar.newInstance(realProduct);
                }
                if (drone3ArtificialHorizon == null) {
                    drone3ArtificialHorizon = new Drone3ArtificialHorizon();
                }
                // On a SkyController device, the sky controller layer takes over alert sounds and
                // GPS. The map, follow-me, camera and touch fragments are then left unset, and the
                // joystick is only wired in the phone branch.
                if (DeviceUtils.isSkycontroller()) {
                    if (drone3SkyControllerLayer == null) {
                        drone3SkyControllerLayer = new Drone3SkyControllerLayer();
                    }
                    drone3HUD.setSkyControllerAlertSoundPlayerListener(drone3SkyControllerLayer);
                    drone3HUD.setARGpsListener(drone3SkyControllerLayer);
                }
                else {
                    // In the phone branch, joystickController was produced by the factory or found
                    // attached. It is cast to ARDrone3JoystickController, so the factory must
                    // return that type for these products.
                    if (ardrone3GpsMapController == null)
                        ardrone3GpsMapController = new ARDrone3GpsMapController();
                    // Bebop 2 only
                    if (followMeLayer == null && realProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2) {
                        followMeLayer = new FollowMeLayer();
                    }
                    // Whether the flight plan is bought is read from the in-app purchase inventory
                    // each time the screen is configured.
                    drone3HUD.setFlightPlanIsBought(ARFlightPlan.isBought(getInAppPurchaseInventory()));

                    ARDrone3JoystickController drone3JoystickController = (ARDrone3JoystickController) joystickController;
                    drone3JoystickController.setJoysticksListener(drone3HUD);
                    drone3HUD.setJoystickController(drone3JoystickController);

                    if (ardrone3CameraMoveController == null) {
                        ardrone3CameraMoveController = new ARDrone3CameraController();
                    }

                    // Camera gestures flow from the camera controller into the HUD, and the HUD
                    // forwards them to the joystick controller, which must implement
                    // ARCameraListener for this cast.
                    ardrone3CameraMoveController.setCameraListener(drone3HUD);
                    drone3HUD.setCameraListener((ARCameraListener)joystickController);

                    // Touch routing: one-finger drags go to the joystick, a one-finger double tap
                    // goes to the HUD, and two-finger drags and double taps go to the camera
                    // controller.
                    if (touchController == null) {
                        touchController = new ARTouchController();
                    }
                    touchController.setOneFingerTouchListener(joystickController);
                    touchController.setOneFingerDoubleTabListener(drone3HUD);
                    touchController.setTwoFingerTouchListener(ardrone3CameraMoveController);
                    touchController.setTwoFingerDoubleTabListener(ardrone3CameraMoveController);
                }
                // Two-way link: the device HUD holds the generic HUD, and the generic HUD calls
                // back into the device HUD.
                drone3HUD.setGenericHUD(genericHUD);
                genericHUD.setGenericListener(drone3HUD);

                break;
            }
            // Mirrors the drone3 branch with fixed-wing classes: the same video codec bound to
            // FixedWingDeviceController, a radar, a horizon, and the same
            // SkyController-versus-phone split, but no follow-me layer.
            case ARDISCOVERY_PRODUCT_EVINRUDE: {
                Log.d(TAG, "EVINRUDE");

                if (deviceHUD == null) {
                    deviceHUD = FixedWingHUD.newInstance(realProduct);
                }
                FixedWingHUD fixedWingHUD = (FixedWingHUD) deviceHUD;

                if (videoController == null) {
                    videoController = new ARVideoViewController(ARCODECS_TYPE_ENUM.ARCODECS_TYPE_VIDEO_H264_FFMPEG, false, FixedWingDeviceController.class);
                }

                if (fixedWingRadar == null) {
                    fixedWingRadar = FixedWingRadar.newInstance(realProduct);
                }
                if (fixedWingArtificialHorizon == null) {
                    fixedWingArtificialHorizon = new FixedWingArtificialHorizon();
                }

                if (DeviceUtils.isSkycontroller()) {
                    if (fixedWingSkyControllerLayer == null) {
                        fixedWingSkyControllerLayer = new FixedWingSkyControllerLayer();
                    }
                    fixedWingHUD.setSkyControllerAlertSoundPlayerListener(fixedWingSkyControllerLayer);
                    fixedWingHUD.setARGpsListener(fixedWingSkyControllerLayer);
                }
                else {
                    if (fixedWingGpsMapController == null)
                        fixedWingGpsMapController = new FixedWingGpsMapController();

                    fixedWingHUD.setFlightPlanIsBought(ARFlightPlan.isBought(getInAppPurchaseInventory()));

                    FixedWingJoystickController fixedWingJoystickController = (FixedWingJoystickController) joystickController;
                    fixedWingJoystickController.setJoysticksListener(fixedWingHUD);
                    fixedWingHUD.setJoystickController(fixedWingJoystickController);

                    if (fixedWingCameraMoveController == null) {
                        fixedWingCameraMoveController = new FixedWingCameraController();
                    }

                    fixedWingCameraMoveController.setCameraListener(fixedWingHUD);
                    fixedWingHUD.setCameraListener((ARCameraListener) joystickController);

                    if (touchController == null) {
                        touchController = new ARTouchController();
                    }
                    touchController.setOneFingerTouchListener(joystickController);
                    touchController.setOneFingerDoubleTabListener(fixedWingHUD);
                    touchController.setTwoFingerTouchListener(fixedWingCameraMoveController);
                    touchController.setTwoFingerDoubleTabListener(fixedWingCameraMoveController);
                }
                fixedWingHUD.setGenericHUD(genericHUD);
                genericHUD.setGenericListener(fixedWingHUD);

                break;
            }
            // Minidrone screens create no video controller and use a background fragment behind
            // the HUD instead. The joystick cast assumes the factory returned a
            // MiniDroneJoystickController.
            case ARDISCOVERY_PRODUCT_MINIDRONE: {
                Log.d(TAG, "MINIDRONE");
                if (deviceHUD == null) {
                    deviceHUD = MiniDroneHUD.newInstance(realProduct);
                }
                MiniDroneHUD miniDroneHUD = (MiniDroneHUD) deviceHUD;

                miniDroneHUD.setGenericHUD(genericHUD);
                genericHUD.setGenericListener(miniDroneHUD);

                MiniDroneJoystickController miniDroneJoystickController = (MiniDroneJoystickController) joystickController;
                miniDroneHUD.setJoystickController(miniDroneJoystickController);

				if (realProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT) {
					// Only the EVO_LIGHT variant gets a light controller, inflated from the
					// minidrone light layout and handed to the HUD.
					lightController = ARLightController.newInstance(R.layout.minidronelightcontroller);
					miniDroneHUD.setLightController(lightController);
				}

                if (backgroundFragment == null) {
                    backgroundFragment = MiniDroneHUDBackground.newInstance(realProduct);
                }
                miniDroneHUD.setBackgroundFragment(backgroundFragment);

                break;
            }
            // Jumping-sumo video uses the MJPEG libjpeg-turbo codec. Unlike the drone3 and
            // fixed-wing branches, the HUD receives the video controller reference directly, and
            // the alternative piloting tile flag is passed to its factory.
            case ARDISCOVERY_PRODUCT_JS: {
                Log.d(TAG, "JUMPING SUMO");
                if (deviceHUD == null) {
                    deviceHUD = JumpingSumoHUD.newInstance(realProduct, alternativePilotingTile);
                }
                JumpingSumoHUD jsHUD = (JumpingSumoHUD) deviceHUD;

                jsHUD.setGenericHUD(genericHUD);
                genericHUD.setGenericListener(jsHUD);
                JumpingSumoJoystickController jsJoystickController = (JumpingSumoJoystickController) joystickController;
                jsHUD.setJoystickController(jsJoystickController);

                if (videoController == null) {
                    videoController = new ARVideoViewController(ARCODECS_TYPE_ENUM.ARCODECS_TYPE_VIDEO_MJPEG_LIBJPEGTURBO, false, JumpingSumoDeviceController.class);
                }

                jsHUD.setVideoController(videoController);

                // Example: a JS_EVO_LIGHT connection maps to this branch and also gets a light
                // controller from the jumping-sumo layout. JS and JS_EVO_RACE get none, so
                // lightController stays null and no light tag is set later.
                if (realProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT) {
                    lightController = ARLightController.newInstance(R.layout.jumpingsumolightcontroller);
                    jsHUD.setLightController(lightController);
                }
                break;
            }
            // An unrecognized family only logs an error; the switch creates no device fragments
            // for it.
            default:
                Log.e(TAG,"Unrecognized device");
        }
        deviceHUD.setHideInPortrait(true);
        genericHUD.setHideInPortrait(true);

        if (joystickController != null) {
            joystickController.setHideInPortrait(true);
        }

        // The light controller is null for products without lights, so the controller only
        // receives it when one exists and it was not found already attached.
        if (lightController != null) {
            lightController.setHideInPortrait(true);
            if (updateLightController)
                mfc.insertFragment(lightController, LIGHT_CONTROLLER_TAG);
        }

        mfc.setForceLandscape(true);

        // Among the main layers, the device HUD is inserted first. The radar, flight layers,
        // horizons, generic HUD, touch, camera and joystick fragments follow in the order below.
        if (updateDeviceHud)
            mfc.insertFragment(deviceHUD, DEVICE_HUD_TAG);

        // Flight layers, radar and horizons are only considered for ARDRONE, BEBOP_2 and EVINRUDE
        // families. A SKYCONTROLLER product skips this block even though it shares the drone3
        // branch above.
        if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE ||
                product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2 ||
                product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE) {

            // On a SkyController device, the radar is inserted when newly created and the no-HUD
            // pro feature is off. The sky controller layer is inserted whenever it is new.
            // Example: a proFeatures bitmask with FEATURE_NO_SK_HUD set leaves the radar out of
            // the screen entirely.
            if (DeviceUtils.isSkycontroller()) {
                if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE) {
                    if (updateFixedWingRadar && !hasFeatureNoHud) {
                        mfc.insertFragment(fixedWingRadar, FIXED_WING_RADAR_TAG);
                    }
                    if (updateFixedWingSkyControllerLayer)
                        mfc.insertFragment(fixedWingSkyControllerLayer, FIXED_WING_SKY_CONTROLLER_TAG);
                }
                else {
                    if (updateDrone3Radar && !hasFeatureNoHud) {
                        mfc.insertFragment(drone3Radar, DRONE3_RADAR_TAG);
                    }

                    if (updateDrone3SkyControllerLayer)
                        mfc.insertFragment(drone3SkyControllerLayer, DRONE3_SKY_CONTROLLER_TAG);
                }
            }
            else {
                // On a phone, the fixed-wing layer is created or reused. It learns the device HUD
                // tag for calibration state and gets the joystick when one exists. It is only
                // inserted and registered as the HUD's GPS listener when it was newly created.
                if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE) {
                    if(fixedWingLayer == null) {
                        fixedWingLayer = FixedWingLayer.newInstance(realProduct);
                    }

                    fixedWingLayer.setCalibrationStateListenerTag(DEVICE_HUD_TAG);
                    if (joystickController != null) {
                        fixedWingLayer.setJoystickController((FixedWingJoystickController) joystickController);
                    }

                    if (updateFixedWingLayer) {
                        mfc.insertFragment(fixedWingLayer, FIXED_WING_LAYER_TAG);
                        if (deviceHUD instanceof FixedWingHUD) {
                            ((FixedWingHUD) deviceHUD).setARGpsListener(fixedWingLayer);
                        }
                    }
                    // On a phone, the radar is only added when a SkyController service is also
                    // present in the extras; the no-HUD pro feature is not consulted here.
                    if(skyControllerDeviceService != null) {
                        if (updateFixedWingRadar) {
                            mfc.insertFragment(fixedWingRadar, FIXED_WING_RADAR_TAG);
                        }
                    }
                }
                else {
                    // Drone3 counterpart of the fixed-wing block above, with the same calibration
                    // tag, joystick hand-off, insert-when-new rule and conditional radar.
                    if(drone3Layer == null) {
                        drone3Layer = ARDrone3Layer.newInstance(realProduct);
                    }

                    drone3Layer.setCalibrationStateListenerTag(DEVICE_HUD_TAG);
                    if (joystickController != null) {
                        drone3Layer.setJoystickController((ARDrone3JoystickController) joystickController);
                    }

                    if (udpateDrone3Layer) {
                        mfc.insertFragment(drone3Layer, DRONE3_LAYER_TAG);
                        if (deviceHUD instanceof ARDrone3HUD) {
                            ((ARDrone3HUD) deviceHUD).setARGpsListener(drone3Layer);
                        }
                    }
                    if(skyControllerDeviceService != null) {
                        if (updateDrone3Radar) {
                            mfc.insertFragment(drone3Radar, DRONE3_RADAR_TAG);
                        }
                    }
                }
            }

            if (updateFixedWingArtificialHorizon) {
                mfc.insertFragment(fixedWingArtificialHorizon, FIXED_WING_ARTIFICIAL_HORIZON_TAG);
            }
            if (updateDrone3ArtificialHorizon) {
                mfc.insertFragment(drone3ArtificialHorizon, DRONE3_ARTIFICIAL_HORIZON_TAG);
            }
        }

        // The remaining shared fragments are inserted only when newly created. Fragments that
        // exist only for some branches are null-checked first.
        if (updateGenericHud)
            mfc.insertFragment(genericHUD, GENERIC_HUD_TAG);

        if (updateArTouchController)
            mfc.insertFragment(touchController, TOUCH_CONTROLLER_LAYER_TAG);

        if (updateDrone3CameraController)
            mfc.insertFragment(ardrone3CameraMoveController, DRONE3_CAMERA_CONTROLLER_LAYER_TAG);

        if (updateFixedWingCameraController)
            mfc.insertFragment(fixedWingCameraMoveController, FIXED_WING_CAMERA_CONTROLLER_LAYER_TAG);

        if (updateJoystickController)
            mfc.insertFragment(joystickController, JOYSTICK_CONTROLLER_TAG);

        // Follow-me exists only for BEBOP_2 on a phone. setHideInPortrait is reapplied on every
        // call, but insertion only happens when the fragment is new.
        if (followMeLayer != null) {
            followMeLayer.setHideInPortrait(true);
            if (updateFollowMeLayer)
                mfc.insertFragment(followMeLayer, FOLLOW_ME_LAYER_TAG);
        }

        // Only one of the two map controllers is created, depending on family, and neither is
        // created on a SkyController device.
        if (ardrone3GpsMapController != null) {
            ardrone3GpsMapController.setHideInPortrait(true);
            if (updateDrone3GpsMapController)
                mfc.insertFragment(ardrone3GpsMapController, DRONE3_GPS_MAP_CONTROLLER_TAG);
        }

        if (fixedWingGpsMapController != null) {
            fixedWingGpsMapController.setHideInPortrait(true);
            if (updateFixedWingGpsMapController)
                mfc.insertFragment(fixedWingGpsMapController, FIXED_WING_GPS_MAP_CONTROLLER_TAG);
        }

        // Minidrone screens have no video controller; the others create or reuse one per family
        // codec.
        if (videoController != null)
        {
            videoController.setHideInPortrait(true);
            if (updateVideoController)
                mfc.insertFragment(videoController, VIDEO_CONTROLLER_TAG);
        }

        // Only the minidrone branch creates a background fragment.
        if (backgroundFragment != null)
        {
            backgroundFragment.setHideInPortrait(true);
            if (updateBackgroundFragment)
                mfc.insertFragment(backgroundFragment, HUD_BACKGROUND_TAG);
        }

        // The generic HUD and the joystick reach the device HUD by tag rather than by reference.
        genericHUD.setGenericListenerTag(DEVICE_HUD_TAG);
        if (joystickController != null)
            joystickController.setJoysticksListenerTag(DEVICE_HUD_TAG);

        // Gives the device HUD the tags of its sibling fragments so it can look them up in the
        // same FragmentManager. There is no default case, so an unrecognized family gets no tags.
        // Light tags are only set when a light controller exists.
        switch (product)
        {
            case ARDISCOVERY_PRODUCT_JS:
                ((JumpingSumoHUD) deviceHUD).setGenericHUDTag(GENERIC_HUD_TAG);
                ((JumpingSumoHUD) deviceHUD).setVideoControllerTag(VIDEO_CONTROLLER_TAG);
                ((JumpingSumoHUD) deviceHUD).setJoystickControllerTag(JOYSTICK_CONTROLLER_TAG);
                // Jumping sumo
                if (lightController != null) {
                    ((JumpingSumoHUD) deviceHUD).setLightControllerTag(LIGHT_CONTROLLER_TAG);
                }
                break;
            case ARDISCOVERY_PRODUCT_ARDRONE:
            case ARDISCOVERY_PRODUCT_SKYCONTROLLER:
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                ((ARDrone3HUD) deviceHUD).setVideoControllerTag(VIDEO_CONTROLLER_TAG);
                ((ARDrone3HUD) deviceHUD).setJoystickControllerTag(JOYSTICK_CONTROLLER_TAG);
                ((ARDrone3HUD) deviceHUD).setArtificialHorizonTag(DRONE3_ARTIFICIAL_HORIZON_TAG);
                ((ARDrone3HUD) deviceHUD).setDroneRadarTag(DRONE3_RADAR_TAG);
                // Also true for a SKYCONTROLLER product on a phone. In that case the HUD only
                // receives the sky controller layer tag besides the four set just above.
                if (DeviceUtils.isSkycontroller() || product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
                    ((ARDrone3HUD) deviceHUD).setSkyControllerLayerTag(DRONE3_SKY_CONTROLLER_TAG);
                }
                else {
                    ((ARDrone3HUD) deviceHUD).setDrone3LayerTag(DRONE3_LAYER_TAG);
                    ((ARDrone3HUD) deviceHUD).setCameraControllerTag(DRONE3_CAMERA_CONTROLLER_LAYER_TAG);
                    ((ARDrone3HUD) deviceHUD).setGenericHUDTag(GENERIC_HUD_TAG);
                    ((ARDrone3HUD) deviceHUD).setVideoControllerTag(VIDEO_CONTROLLER_TAG);
                    ((ARDrone3HUD) deviceHUD).setJoystickControllerTag(JOYSTICK_CONTROLLER_TAG);
                    ((ARDrone3HUD) deviceHUD).setTouchControllerTag(TOUCH_CONTROLLER_LAYER_TAG);
                    ((ARDrone3HUD) deviceHUD).setFollowMeLayerTag(FOLLOW_ME_LAYER_TAG);
                    ((ARDrone3HUD) deviceHUD).setArtificialHorizonTag(DRONE3_ARTIFICIAL_HORIZON_TAG);
                    ((ARDrone3HUD) deviceHUD).setGpsMapControllerTag(DRONE3_GPS_MAP_CONTROLLER_TAG);
                }
                break;
            // Fixed-wing counterpart of the drone3 case, without the follow-me tag.
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                ((FixedWingHUD) deviceHUD).setVideoControllerTag(VIDEO_CONTROLLER_TAG);
                ((FixedWingHUD) deviceHUD).setJoystickControllerTag(JOYSTICK_CONTROLLER_TAG);
                ((FixedWingHUD) deviceHUD).setArtificialHorizonTag(FIXED_WING_ARTIFICIAL_HORIZON_TAG);
                ((FixedWingHUD) deviceHUD).setDroneRadarTag(FIXED_WING_RADAR_TAG);
                if (DeviceUtils.isSkycontroller() || product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
                    ((FixedWingHUD) deviceHUD).setSkyControllerLayerTag(FIXED_WING_SKY_CONTROLLER_TAG);
                }
                else {
                    ((FixedWingHUD) deviceHUD).setFixedWingLayerTag(FIXED_WING_LAYER_TAG);
                    ((FixedWingHUD) deviceHUD).setCameraControllerTag(FIXED_WING_CAMERA_CONTROLLER_LAYER_TAG);
                    ((FixedWingHUD) deviceHUD).setGenericHUDTag(GENERIC_HUD_TAG);
                    ((FixedWingHUD) deviceHUD).setVideoControllerTag(VIDEO_CONTROLLER_TAG);
                    ((FixedWingHUD) deviceHUD).setJoystickControllerTag(JOYSTICK_CONTROLLER_TAG);
                    ((FixedWingHUD) deviceHUD).setTouchControllerTag(TOUCH_CONTROLLER_LAYER_TAG);
                    ((FixedWingHUD) deviceHUD).setArtificialHorizonTag(FIXED_WING_ARTIFICIAL_HORIZON_TAG);
                    ((FixedWingHUD) deviceHUD).setGpsMapControllerTag(FIXED_WING_GPS_MAP_CONTROLLER_TAG);
                }
                break;
            // Minidrone HUDs receive the generic HUD, background and joystick tags, plus the light
            // tag for the EVO_LIGHT variant.
            case ARDISCOVERY_PRODUCT_MINIDRONE:
                ((MiniDroneHUD) deviceHUD).setGenericHUDTag(GENERIC_HUD_TAG);
                ((MiniDroneHUD) deviceHUD).setBackfroundFragmentTag(HUD_BACKGROUND_TAG);
				((MiniDroneHUD) deviceHUD).setJoystickControllerTag(JOYSTICK_CONTROLLER_TAG);
				if (lightController != null) {
					((MiniDroneHUD) deviceHUD).setLightControllerTag(LIGHT_CONTROLLER_TAG);
				}
                break;
        }

        return mfc;
    }

    /**
     * Records a connected product family under FBProductConnectedKey in private shared
     * preferences. The entry is the product name with spaces removed plus "Connected"; for
     * example, a name "Foo Bar" becomes "FooBarConnected".
     */
    void facebookRegisteredProductConnected(ARDISCOVERY_PRODUCT_ENUM product) {
        String droneNameWithoutSpace = ARDiscoveryService.getProductName(product).replace(" ","");
        String droneNameConnected = droneNameWithoutSpace + "Connected";

        SharedPreferences sharedPreferences = ARApplication.getAppContext()
                .getSharedPreferences("com.renrinix.freeflight3.menumanager.MainNavigationController.sharedPreferences", Activity.MODE_PRIVATE);
        Set<String> savedItems = sharedPreferences.getStringSet("FBProductConnectedKey", null);
        Set<String> newItems;

        // The stored set is copied into a new set before the add, since the instance returned by
        // getStringSet should not be modified in place. The cast assumes the stored set is a
        // HashSet.
        if (savedItems != null) {
            newItems = (HashSet<String>)((HashSet<String>)savedItems).clone();
        } else {
            newItems = new HashSet<>();
        }

        // Set semantics make a repeated connection of the same product a no-op, so each name
        // appears once.
        newItems.add(droneNameConnected);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("FBProductConnectedKey",newItems);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }
}
