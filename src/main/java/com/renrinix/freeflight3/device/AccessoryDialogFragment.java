/*
 * Builds a dialog that lets the user pick one of the accessories the connected device reports as
 * supported, and sends the chosen one back through the device controller. onCreateDialog takes the
 * device controller from the hosting activity, applies the cancellable flag stored by newDialog
 * and builds the theme. It then fills a layout with one image button per entry in the
 * supported-accessories notification bundle. Each button turns its state-side enum into a config
 * enum and an icon through the two switch helpers. Tapping a button sends that config and
 * dismisses the dialog.
 */
package com.renrinix.freeflight3.device;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;

public class AccessoryDialogFragment extends DialogFragment
{

    private static final String TAG = "AccessoryDialogFragment";

    /**
     * Key for the cancellable flag in the fragment arguments, so the flag is still there when the
     * framework re-creates the fragment from its arguments.
     */
    private static final String CANCELLABLE_ARG = "CANCELLABLE_ARG";

    private Bundle mListOfAccessories;
    private ARTheme mTheme;
    /**
     * Accessory code used to mark one button as selected; it is turned back into an enum with
     * getFromValue in onCreateDialog, and starts at the enum's MAX value.
     */
    private int mCurrentAccessory = ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX.getValue();


    /**
     * The flag goes into the arguments Bundle rather than a field, because onCreateDialog reads it
     * back with getArguments().
     */
    public static AccessoryDialogFragment newDialog(boolean isCancellable) {
        AccessoryDialogFragment frag = new AccessoryDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(CANCELLABLE_ARG, isCancellable);
        frag.setArguments(args);

        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        ARAlertDialog d = null;

        Log.d(TAG, "onCreateDialog ");

        // The cast requires the host activity to be a MainARActivity; any other host throws
        // ClassCastException here.
        DeviceController deviceController = ((MainARActivity) getActivity()).getDeviceController();
        if (null != deviceController) {
            setCancelable(getArguments().getBoolean(CANCELLABLE_ARG));

            // Must run before fillAccessoriesLayout, which gives mTheme to every image it creates.
            initTheme();

            // Each value in this bundle is itself a Bundle that holds one supported accessory
            // code; fillAccessoriesLayout reads it under the accessory key.
            mListOfAccessories = deviceController.getNotificationDictionary().getBundle(
                    "DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotification");

            ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.PI180004));

            // Inflated with no parent and not attached, because the builder takes ownership of the
            // view through setView.
            View mainView = getActivity().getLayoutInflater().inflate(R.layout.accessory_dialog, null, false);

            LinearLayout layoutAccessories = (LinearLayout) mainView.findViewById(R.id.layout_accessories);
            fillAccessoriesLayout(layoutAccessories, mListOfAccessories, deviceController,
                    ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.getFromValue(mCurrentAccessory));

            // Runs after the images are added, so the font pass walks the finished view tree.
            ARFontUtils.applyFont(getActivity(), mainView);
            layoutAccessories.requestLayout();

            builder.setView(mainView);

            d = builder.create();
        }

        return d;
    }


    /**
     * Adds one ARImageView per entry of accessories, in the Bundle's key iteration order. For
     * example, three supported entries give three images, each weighted 1 so they share the
     * layout's spare space equally. An image whose accessory name matches currentAccessory starts
     * selected.
     */
    private void fillAccessoriesLayout(@NonNull LinearLayout layout,
                                       @NonNull Bundle accessories,
                                       @NonNull final DeviceController deviceController,
                                       ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM currentAccessory) {
        int imageSize = getResources().getDimensionPixelSize(R.dimen.accessory_dialog_icon_size);

        for (String key : accessories.keySet()) {
            int supportedAccessoryCode = ((Bundle) accessories.get(key)).getInt("DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotificationAccessoryKey");
            ARImageView arImage = new ARImageView(getActivity());
            arImage.setARTheme(mTheme);
            // Fixed square size from the dimension resource; the weight of 1 splits any leftover
            // space evenly among the images.
            arImage.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize, 1));
            final ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM supportedAccessory = ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM.getFromValue(supportedAccessoryCode);
            Log.d(TAG, "showAccessoryConfigurationPopUp - accessory: " + supportedAccessory);
            // The two enum types differ, so they are compared by their toString text instead of by
            // identity.
            if (supportedAccessory.toString().equals(currentAccessory.toString())) {
                arImage.setSelected(true);
            }
            // supportedAccessory is final, so each listener captures the accessory of its own loop
            // pass.
            arImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Converts to the config enum before sending, then closes the dialog, so each
                    // tap sends exactly one request.
                    deviceController.userRequestSendAccessoryConfig(getAccessoryEnum(supportedAccessory));
                    dismiss();
                }
            });
            arImage.setImageResource(getAccessoryIconId(supportedAccessory));
            layout.addView(arImage);
        }
    }

    /**
     * Maps each of the five known state values to the config value of the same accessory; for
     * example HYDROFOIL becomes the config HYDROFOIL. Any other value becomes the config enum's
     * unknown value.
     */
    private ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM getAccessoryEnum(ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM accessory) {
        ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM res;

        switch (accessory) {
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_HULL:
                res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_HULL;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_HYDROFOIL:
                res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_HYDROFOIL;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_NO_ACCESSORY:
                res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_NO_ACCESSORY;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_STD_WHEELS:
                res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_STD_WHEELS;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_TRUCK_WHEELS:
                res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_TRUCK_WHEELS;
                break;
            default:
                res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.eARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_UNKNOWN_ENUM_VALUE;
                break;
        }

        return res;
    }

    private int getAccessoryIconId(ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM accessory) {
        // Unknown accessories fall back to the "no accessory" icon
        int res = R.drawable.common_icn_accessory_no_accessory;
        switch (accessory) {
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_HULL:
                res = R.drawable.common_icn_accessory_hull;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_HYDROFOIL:
                res = R.drawable.common_icn_accessory_hydrofoil;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_NO_ACCESSORY:
                // Only mini drones get their own no-accessory icon; other devices keep the default
                // set above.
                if (isDeviceAMiniDrone())
                    res = R.drawable.common_icn_accessory_rollingspider_no_accessory;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_STD_WHEELS:
                res = R.drawable.common_icn_accessory_std_wheels;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_TRUCK_WHEELS:
                res = R.drawable.common_icn_accessory_truck_wheels;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Normal state draws black on white, and the highlighted state swaps background and foreground
     * to white on black. Text stays black in both states.
     */
    private void initTheme() {
        mTheme = new ARTheme();
        mTheme.getColorSetNormal().setTextColor(Color.BLACK);
        mTheme.getColorSetHighlighted().setTextColor(Color.BLACK);

        mTheme.getColorSetNormal().setBackgroundColor(Color.WHITE);
        mTheme.getColorSetHighlighted().setBackgroundColor(Color.BLACK);

        mTheme.getColorSetNormal().setForegroundColor(Color.BLACK);
        mTheme.getColorSetHighlighted().setForegroundColor(Color.WHITE);
    }

    /**
     * Reads the controller from the activity again on every call, so the same MainARActivity cast
     * rule applies as in onCreateDialog.
     */
    private boolean isDeviceAMiniDrone() {
        DeviceController deviceController = ((MainARActivity) getActivity()).getDeviceController();
        return deviceController instanceof MiniDroneDeviceController;
    }
}
