/*
 * Static helpers that identify the connected product and map product and model enums to a family,
 * a drawable and a display name. The product is found through the activity's navigation
 * controller, using its current service or else its Skycontroller service. Evo checks decide
 * whether a model style name is shown; otherwise the discovery product name is used.
 */
package com.renrinix.freeflight3.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.menusmanager.MainNavigationController;

public class ARProductUtils {

    @NonNull
    public static ARDISCOVERY_PRODUCT_ENUM getCurrentConnectedProduct(MainARActivity activity) {
        if (activity != null) {
            MainNavigationController controller = activity.getMainNavigationController();
            if (controller != null) {
                ARDiscoveryDeviceService currentService = controller.getCurrentService();
                if (currentService != null) {
                    return ARDiscoveryService.getProductFromProductID(currentService.getProductID());
                }
                else {
                    currentService = controller.getCurrentSkyControllerService();
                    if (currentService != null) {
                        return ARDiscoveryService.getProductFromProductID(currentService.getProductID());
                    }
                }
            }
        }
       return ARDISCOVERY_PRODUCT_ENUM.eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE;
    }

    @NonNull
    public static ARDISCOVERY_PRODUCT_ENUM getCurrentConnectedProduct(ARDiscoveryDeviceService service) {
        if (service != null) {
            return ARDiscoveryService.getProductFromProductID(service.getProductID());
        }
        return ARDISCOVERY_PRODUCT_ENUM.eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE;
    }

    /**
     * True for exactly the five listed discovery products; null gives false.
     */
    public static boolean isEvo(ARDISCOVERY_PRODUCT_ENUM product) {
        boolean evo = false;
        if (product != null) {
            switch (product) {
                case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
                case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
                case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                    evo = true;
                    break;
            }
        }
        return evo;
    }

    /**
     * Subset of the discovery isEvo check: only the two JS Evo products.
     */
    public static boolean isJSEvo(@Nullable ARDISCOVERY_PRODUCT_ENUM product) {
        boolean evo = false;
        if (product != null) {
            switch (product) {
                case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                    evo = true;
                    break;
            }
        }
        return evo;
    }


    /**
     * Works the other way round from the discovery overload: every model except UNKNOWN and MAX
     * counts as Evo; null gives false.
     */
    public static boolean isEvo(ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM product) {
        boolean evo = false;
        if (product != null) {
            switch (product) {
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_UNKNOWN_ENUM_VALUE:
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_MAX:
                    break;
                default:
                    evo = true;
                    break;
            }
        }
        return evo;
    }

    /**
     * True only when the product found through the navigation controller matches one of the listed
     * products and the device controller is STARTED or STARTING. A null activity, a null
     * controller or an empty list gives false.
     */
    public static boolean isConnectedToProducts(@Nullable MainARActivity activity,
                                                @NonNull ARDISCOVERY_PRODUCT_ENUM... products) {
        boolean result = false;
        if (activity != null) {
            DeviceController deviceController = activity.getDeviceController();
            if (deviceController != null) {
                ARDISCOVERY_PRODUCT_ENUM currentProduct = getCurrentConnectedProduct(activity);
                for (ARDISCOVERY_PRODUCT_ENUM prod : products) {
                    if (currentProduct == prod) {
                        result = deviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED
                                || deviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTING;
                        // The first match decides, since the state does not depend on which listed
                        // product matched.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps ARDRONE and BEBOP_2 merged into ARDRONE.
     */
    public static ARDISCOVERY_PRODUCT_ENUM getDefaultProduct(ARDISCOVERY_PRODUCT_ENUM product) {
        return getDefaultProduct(product, false);
    }
    /**
     * Folds variants into their base family: both JS Evo products give JS, and the three minidrone
     * Evo products give MINIDRONE. ARDRONE and BEBOP_2 give ARDRONE unless distinctMilos is true,
     * in which case they are returned unchanged, e.g. BEBOP_2 with true stays BEBOP_2. product
     * must not be null, since switching on a null enum throws NullPointerException.
     */
    public static ARDISCOVERY_PRODUCT_ENUM getDefaultProduct(ARDISCOVERY_PRODUCT_ENUM product, boolean distinctMilos) {
        ARDISCOVERY_PRODUCT_ENUM defaultProduct = null;
        switch (product) {
            case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
            case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                defaultProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                defaultProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE;
                break;
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                defaultProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE;
                break;
            case ARDISCOVERY_PRODUCT_ARDRONE:
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                defaultProduct = distinctMilos ? product : ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
                break;
            default:
                defaultProduct = product;
                break;
        }
        return defaultProduct;
    }

    /**
     * Converts the numeric id through ARDiscoveryService and then uses the enum overload.
     */
    public static int getDroneDrawableResId(int productId) {
        return getDroneDrawableResId(ARDiscoveryService.getProductFromProductID(productId));
    }

    /**
     * Each listed product has its own drawable; product must not be null, for the same switch
     * reason as in getDefaultProduct.
     */
    public static int getDroneDrawableResId(ARDISCOVERY_PRODUCT_ENUM product) {
        int resId;
        switch (product) {
            case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                resId = R.drawable.product_0905_model;
                break;
            case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                resId = R.drawable.product_0906_model;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
                resId = R.drawable.product_0909_model;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                resId = R.drawable.product_090a_model;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
                resId = R.drawable.product_0907_model;
                break;
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                resId = R.drawable.product_090e_model;
                break;
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                resId = R.drawable.product_090c_model;
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE:
                resId = R.drawable.product_0900_model;
                break;
            case ARDISCOVERY_PRODUCT_JS:
                resId = R.drawable.product_0902_model;
                break;
            case ARDISCOVERY_PRODUCT_ARDRONE:
            // ARDRONE shares the fallback drawable with every product that is not listed.
            default:
                resId = R.drawable.product_0901_model;
                break;
        }
        return resId;
    }

    /**
     * Converts the numeric model id with getFromValue before mapping it to a style name.
     */
    public static String getProductStyleName(int productModelId) {
        return getProductStyleName(ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.getFromValue(productModelId));
    }

    public static String getProductStyleName(@NonNull ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM productModelEnum) {
        String productModelString = null;
        // Models that are not listed, including UNKNOWN and MAX, leave the result null, which
        // callers must handle.
        switch (productModelEnum) {
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_BLAZE:
                productModelString = "Blaze";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_MARS:
                productModelString = "Mars";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_MCLANE:
                productModelString = "Maclane";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_NEWZ:
                productModelString = "New Z";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_ORAK:
                productModelString = "Orak";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_SWAT:
                productModelString = "SWAT";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_TRAVIS:
                productModelString = "Travis";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_MARSHALL:
                productModelString = "Marshall";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_DIESEL:
                productModelString = "Diesel";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_BUZZ:
                productModelString = "Buzz";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_MAX:
                productModelString = "Max";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_JETT:
                productModelString = "Jett";
                break;
            case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_TUKTUK:
                productModelString = "Tuk Tuk";
                break;
        }
        return productModelString;
    }

    /**
     * Only for Evo products is the model's style name tried. When the product is not Evo, or its
     * model has no style name, the plain product name from ARDiscoveryService is used instead.
     */
    public static String getProductNameWithStyle(int productId, int productModelId) {
        String productName = null;
        ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(productId);
        if (ARProductUtils.isEvo(product)) {
            productName = getProductStyleName(productModelId);
        }

        if (productName == null) {
            productName = ARDiscoveryService.getProductName(product);
        }
        return productName;
    }
}
