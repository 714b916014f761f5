/*
 * A settings page that lets the user assign a flight action to each physical button and axis of a
 * controller pictured on screen, and edit the response curves of the two main stick axes. Mappings
 * are read into currentKeyMapping and currentFilterMapping, either from the ARMapping mapper or
 * from the device controller's notification dictionary, and are then drawn onto the ARButtons in
 * ARButtonsMap. Choosing an action in the selection popup writes it back through the same source,
 * and the page only redraws when that source reports the change. Curve edits in the axis popup are
 * saved after a pause, when switching sticks, or on dismissal. A layout listener places the
 * buttons and the cover view's connecting lines.
 */
package com.renrinix.freeflight3.settings.skycontroller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARBalloonDrawable;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.AutoRoundRectDrawable;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.arsdk.arrouter.ARRouter.InputMappingChangedListener;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.flightplan.ARFlightPlanUtils;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.ui.ARNAPKeyMappingCoverView;
import com.renrinix.freeflight3.ui.ARNAPKeyMappingCoverView.NAPElementsPosition;
import com.renrinix.freeflight3.ui.CurveGridView;
import com.renrinix.freeflight3.utils.ARMapping;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * One instance acts as the click listener for every mapped button. Whether arMapping is null,
 * which is decided in onAttach, selects one of two data paths for the whole page: mapper callbacks
 * and ARMapping setters, or local broadcasts and SkyControllerDeviceController user requests.
 */
public class ARDrone3NAPJoystickConfSettingsPage extends ARFragment implements OnClickListener,
                                                                               InputMappingChangedListener,
                                                                               SkyControllerNotificationDictionaryReceiverDelegate,
                                                                               ARSettingsPageInterface
{
    private static final String     TAG                                 = ARDrone3NAPJoystickConfSettingsPage.class.getSimpleName();

    //key map to ARButton, the Button's Tag is the Action set to ARKeyCode
    private SparseArray<ARButton>   ARButtonsMap;

    /**
     * These two buttons are found with key code -1, so they are kept outside ARButtonsMap, and
     * onClick tells them apart by reference.
     */
    private ARButton                leftMainJSBtn;
    private ARButton                rightMainJSBtn;

    /**
     * Receives the anchor points that resetViewLayoutParams computes for each control and draws
     * from them; it also supplies the pictured element X positions that the button margins are
     * aligned to.
     */
    private ARNAPKeyMappingCoverView coverView;

    //  the key is The KeyCode, value is the mapped action
    private SparseArray<FlightActionEnum>   currentKeyMapping;
    //  the key is The KeyCode, value is the Filter saved string
    private SparseArray<String>             currentFilterMapping;

    /**
     * Non-null only when the page is attached to a MainARActivity and
     * DeviceUtils.isSkycontroller() is true. Every read and write path branches on its nullness.
     */
    private ARMapping               arMapping;
    /**
     * Created on the first click of a mapped button and reused after that.
     */
    private ActionSelectePopupController    actionSelectPopup;
    /**
     * Created on the first click of a main joystick button, once rootView has a width to size it
     * against.
     */
    private JoystickAxisCurvePopupController  joystickAxisCurvePopup;

    /**
     * Non-null exactly while the receiver is registered, so it doubles as the registered flag for
     * registerReceivers and unregisterReceivers.
     */
    private BroadcastReceiver       notificationDictionaryReceiver;
    private View                    rootView;
    /**
     * Resolved in onCreate. resetDefaultNAPSettings also compares it against the small-screen
     * buttons layout to decide which defaults to request.
     */
    private int                     layoutResId;
    /**
     * Key of the button whose action list was last opened, or -1 after it is toggled closed. The
     * single-argument onActionSelected applies the chosen action to this key.
     */
    private int                     openMenuBtnKey = -1;

    /**
     * Used as the key both in the fragment arguments and in the saved instance state.
     */
    public static final String              NAP_JS_Setting_Layout_ResId_Key     = "NAP_JS_Setting_Layout_ResId_Key";

    /**
     *  Creates a page that will inflate the given layout resource.
     *
     * @return an ARDrone3NAPJoystickConfSettingsPage Object 
     */
    public ARDrone3NAPJoystickConfSettingsPage getInstance(int JSSettingsLayoutResId)
    {
        // Builds a new page whose arguments carry the layout id; onCreate reads it back if nothing
        // was saved.
        ARDrone3NAPJoystickConfSettingsPage frag = new ARDrone3NAPJoystickConfSettingsPage();

        Bundle args = new Bundle();
        args.putInt(NAP_JS_Setting_Layout_ResId_Key, JSSettingsLayoutResId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Precedence is saved state, then arguments, then a default chosen by screen size, with -1
        // meaning not yet resolved. For example, a page created with no arguments and no saved
        // state on a large screen inflates the complete configuration layout.
        layoutResId = -1;
        if(savedInstanceState != null)
        {
            layoutResId = savedInstanceState.getInt(NAP_JS_Setting_Layout_ResId_Key, -1);
        }
        if(layoutResId == -1)
        {
            if(getArguments() != null)
            {
                layoutResId = getArguments().getInt(NAP_JS_Setting_Layout_ResId_Key, -1);
            }
        }
        if(layoutResId == -1)
        {
            layoutResId = DeviceUtils.isLargeScreen() ? R.layout.ardrones3_nap_complet_configuration_settings : R.layout.ardrones3_nap_small_screen_buttons_configuration_settings;
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Both maps are created here, before onCreateView runs, because reloadKeyMappings and
        // refreshAllButtonsMapping read them straight away.
        currentKeyMapping = new SparseArray<ARDrone3NAPJoystickConfSettingsPage.FlightActionEnum>();
        currentFilterMapping = new SparseArray<String>();

        // arMapping is only taken on a sky controller. Otherwise it stays null and the page falls
        // back to the device controller's notification dictionary, which onStart registers for.
        if(activity != null && activity instanceof MainARActivity)
        {
            if(DeviceUtils.isSkycontroller())
            {
                arMapping = ((MainARActivity)activity).getARMapper();
                // Fills the maps before any view exists. refreshAllButtonsMapping skips the
                // buttons here because ARButtonsMap is still null, and onCreateView repeats the
                // refresh later.
                reloadKeyMappings();
                arMapping.addChangedListener(this);
            }
        }else
        {
            Log.e(TAG, "Can't find MainARActivity !");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the resolved id, so a recreated page inflates the same layout even if the id came
        // from the screen-size default.
        outState.putInt(NAP_JS_Setting_Layout_ResId_Key, layoutResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached to the container; the fragment machinery adds the returned view itself.
        rootView = inflater.inflate(layoutResId, container ,false);

        coverView = (ARNAPKeyMappingCoverView) rootView.findViewById(R.id.nap_setting_cover_view);

        ARTheme theme = ApplicationTheme.buttonDefaultTheme();

        int keyCode;

        /* init the Buttons with their key codes and a default action */
        ARButtonsMap = new SparseArray<ARButton>();
        // Each call binds a physical key code to a layout button and registers it in ARButtonsMap.
        // Codes 0 to 7 are passed with isNAPButtonKeyCode false, so they start tagged
        // Axis_No_Action; setAxisButtonEnable depends on axes staying in that 0 to 7 range.
        keyCode = 104;
        findARButton(keyCode, theme, R.id.left_middle_first_btn, true, false);
        keyCode = 103;
        findARButton(keyCode, theme, R.id.left_middle_second_btn, true, false);
        keyCode = 98;
        findARButton(keyCode, theme, R.id.left_bottom_btn, true, false);

        keyCode = 101;
        findARButton(keyCode, theme, R.id.right_middle_first_btn, true, false);
        keyCode = 97;
        findARButton(keyCode, theme, R.id.right_middle_second_btn, true, false);
        keyCode = 99;
        findARButton(keyCode, theme, R.id.right_bottom_btn, true, false);

        keyCode = 0;
        findARButton(keyCode, theme, R.id.left_mini_joystick_x_axis, false, false);
        keyCode = 1;
        findARButton(keyCode, theme, R.id.left_mini_joystick_y_axis, false, false);
        keyCode = 96; // left mini joystick key
        // This is the only registration whose button is hidden (GONE) when
        // DeviceUtils.isSkycontroller() is true; it stays in ARButtonsMap regardless.
        findARButton(keyCode, theme, R.id.left_mini_joystick_btn, true, true);

        keyCode = 6;   //	right mini joystick
        findARButton(keyCode, theme, R.id.right_mini_joystick_x_axis, false, false);
        keyCode = 7;   //	right mini joystick
        findARButton(keyCode, theme, R.id.right_mini_joystick_y_axis, false, false);
        keyCode = 100;   // Right mini Joystick key
        findARButton(keyCode, theme, R.id.right_mini_joystick_btn, true, false);

        keyCode = 4;   //	left main joystick
        findARButton(keyCode, theme, R.id.left_main_joystick_x_axis, false, false);
        keyCode = 5;   // left main joystick
        findARButton(keyCode, theme, R.id.left_main_joystick_y_axis, false, false);

        keyCode = 2;   // right main Joystick
        findARButton(keyCode, theme, R.id.right_main_joystick_x_axis, false, false);
        keyCode = 3;   // right main Joystick
        findARButton(keyCode, theme, R.id.right_main_joystick_y_axis, false, false);

        // Runs after every button is registered. It puts any mappings that onAttach has already
        // loaded onto the buttons, and it does nothing if currentKeyMapping is still empty.
        refreshAllButtonsMapping(true);

        /** The main joystick buttons open the axis curve popup instead of an action list,<br>
         * so they are not registered with a key code*/
        leftMainJSBtn = findARButton(-1, theme, R.id.left_main_joystick_btn,true ,false);
        rightMainJSBtn = findARButton(-1, theme, R.id.right_main_joystick_btn ,true ,false);

        // Line positions and margins depend on measured sizes, so they are recomputed from this
        // listener rather than here.
        rootView.addOnLayoutChangeListener(layoutChangeListener);

        return rootView;
    }

    /**
     * Themes and wires a layout button and stretches its left icon to the button height. It
     * returns null when the inflated layout lacks resId, and every later lookup null-checks. A
     * negative keyCode skips both the default tag and the registration.
     */
    private ARButton findARButton(int keyCode, ARTheme btnTheme ,int resId , boolean isNAPButtonKeyCode, boolean hideOnSkyController)
    {
        ARButton btn = (ARButton)rootView.findViewById(resId);
        if(btn != null)
        {
            btn.setOnClickListener(this);
            btn.setARTheme(btnTheme);
            btn.setBackground(new AutoRoundRectDrawable());
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)btn.getLeftIcon().getLayoutParams();
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
            btn.getLeftIcon().setLayoutParams(p);
            btn.getLeftIcon().setAdjustViewBounds(true);

            if(DeviceUtils.isSkycontroller() && hideOnSkyController)
            {
                btn.setVisibility(View.GONE);
            }

            if(keyCode >= 0)
            {
                // The initial tag records whether this control is a button or an axis. onClick
                // titles and refreshAllButtonsMapping fallbacks read that kind back from the tag.
                refreshButtonContent(btn, isNAPButtonKeyCode ? FlightActionEnum.Button_No_Action : FlightActionEnum.Axis_No_Action);
                ARButtonsMap.put(keyCode, btn);
            }
        }
        return btn;
    }

    private void registerReceivers()
    {
        // Guards against registering twice if onStart runs again without an onStop in between.
        if(notificationDictionaryReceiver == null)
        {
            // The receiver is built with this page as its delegate, so matching broadcasts end up
            // in onSkyControllerNotificationDictionaryChanged.
            notificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
            lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));
        }
    }

    private void unregisterReceivers()
    {
        if (notificationDictionaryReceiver != null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
            lbm.unregisterReceiver(notificationDictionaryReceiver);
            // Cleared so that the next onStart can register a fresh receiver.
            notificationDictionaryReceiver = null;
        }
    }

    private OnLayoutChangeListener   layoutChangeListener = new OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // Only a change in height triggers a recompute; a change in width alone keeps the old
            // lines and margins. The first layout always qualifies, because the old bounds are all
            // 0.
            int height = bottom - top;
            int oldHeight = oldBottom - oldTop;
            if(height != oldHeight)
            {
                View napControllerView = rootView.findViewById(R.id.nap_controller);
                // The pictured controller's bounds go to the cover view first, because
                // resetViewLayoutParams reads element X positions back from the cover view.
                coverView.setNAPImagePositionInfo(napControllerView.getLeft(), napControllerView.getTop(), napControllerView.getWidth(), napControllerView.getHeight());

                resetViewLayoutParams();
                coverView.invalidate();
            }
        }
    };

    /**
     * For each control group, computes an anchor point in rootView coordinates and hands it to
     * coverView.addDrawLineInfo together with its key code, pictured element and side (true for
     * left). For the bottom and middle buttons it also rewrites their RelativeLayout margins so
     * they line up under the pictured elements.
     */
    private void resetViewLayoutParams()
    {
        View content;
        int[] location = new int[2];
        int keyCode;
        NAPElementsPosition napElementsPosition;

        RelativeLayout.LayoutParams lp ;

        // Some layouts have no mini joystick group view, and then the mini joystick button
        // registered under key 96 serves as the anchor.
        View leftMiniJSGroupView = rootView.findViewById(R.id.left_mini_joystick_group_view);
        if(leftMiniJSGroupView == null)
        {
            leftMiniJSGroupView = ARButtonsMap.get(96);
        }
        if(getLocationInRootView(leftMiniJSGroupView ,rootView, location))
        {
            keyCode = 96;
            napElementsPosition = NAPElementsPosition.Mini_Joystick_Position;
            // Horizontal centre of the view: location 100 plus width 60 halved gives 130.
            int toX = location[0] + (leftMiniJSGroupView.getWidth() >>> 1) ;
            lp = (RelativeLayout.LayoutParams)leftMiniJSGroupView.getLayoutParams();
            // RelativeLayout stores a set verb rule as -1 (TRUE). A view pinned to the parent
            // bottom gets its line ending at its top edge; any other view gets it at its bottom
            // edge.
            int toY = lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == -1 ?
                        location[1] : (location[1] + leftMiniJSGroupView.getHeight());
            coverView.addDrawLineInfo(keyCode, napElementsPosition,true, toX ,toY);
        }

        // Main joystick lines always end at the bottom centre of the joystick view and are
        // registered under the X axis code (4 on the left, 2 on the right).
        content =  rootView.findViewById(R.id.left_main_joystick_view);
        if(getLocationInRootView(content ,rootView, location))
        {
            keyCode = 4;
            napElementsPosition = NAPElementsPosition.Main_Joystick_Position;
            int toX = location[0] + (content.getWidth() >>> 1);
            int toY = location[1] + content.getHeight();
            coverView.addDrawLineInfo(keyCode, napElementsPosition,true ,toX, toY);
        }

        View rightMiniJSGroupView = rootView.findViewById(R.id.right_mini_joystick_group_view);
        if(rightMiniJSGroupView == null)
        {
            // Same fallback as on the left, using the mini joystick button registered under key
            // 100.
            rightMiniJSGroupView = ARButtonsMap.get(100);
        }
        if(getLocationInRootView(rightMiniJSGroupView, rootView, location))
        {
            keyCode = 100;
            napElementsPosition = NAPElementsPosition.Mini_Joystick_Position;
            int toX = location[0] + (rightMiniJSGroupView.getWidth() >>> 1) ;
            lp = (RelativeLayout.LayoutParams)rightMiniJSGroupView.getLayoutParams();
            int toY = lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == -1 ?
                        location[1] : (location[1] + rightMiniJSGroupView.getHeight());
            coverView.addDrawLineInfo(keyCode, napElementsPosition,false, toX, toY);
        }

        content = rootView.findViewById(R.id.right_main_joystick_view);
        if(getLocationInRootView(content ,rootView, location))
        {
            keyCode = 2;
            napElementsPosition = NAPElementsPosition.Main_Joystick_Position;
            int toX = location[0] + (content.getWidth() >>> 1) ;
            int toY = location[1] + content.getHeight();
            coverView.addDrawLineInfo(keyCode, napElementsPosition,false ,toX, toY);
        }

        /* Bottom Btn --*/
        int NAPLeftBottomBtnX = coverView.getNAPElementXPosition(NAPElementsPosition.Bottom_Btn_Position, true);
        // Horizontal gap between the two middle buttons of one side.
        int commonMargin = ARApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.piloting_nap_joystick_mapping_btn_LR_margin);
        ARButton leftBottomBtn = ARButtonsMap.get(98);
        if(leftBottomBtn  != null)
        {
            coverView.addDrawLineInfo(98, NAPElementsPosition.Bottom_Btn_Position,true, NAPLeftBottomBtnX, leftBottomBtn.getTop());

            lp = (RelativeLayout.LayoutParams)leftBottomBtn.getLayoutParams();
            // Centres the bottom button under the pictured element. With an element X of 200 and a
            // button width of 80, the left margin becomes 160.
            lp.leftMargin = NAPLeftBottomBtnX - (leftBottomBtn.getWidth() >>> 1);
        }

        ARButton leftMiddleFirstBtn = ARButtonsMap.get(104);
        if(leftMiddleFirstBtn  != null)
        {
            // Places the first middle button so that its right edge sits half a gap left of the
            // bottom element X, clamped at 0. With X 200, a gap of 20 and a width of 80, the
            // margin is 200 - 10 - 80 = 110.
            int leftMargin = NAPLeftBottomBtnX - (commonMargin>>>1) - leftMiddleFirstBtn.getWidth();
            if(leftMargin < 0)
                leftMargin = 0;
            coverView.addDrawLineInfo(104, NAPElementsPosition.Middle_Left_Btn_Position,true, leftMargin + (leftMiddleFirstBtn.getWidth() >>> 1), leftMiddleFirstBtn.getTop());

            ARButton btn = ARButtonsMap.get(103);
            if(btn != null)
            {
                // The second middle button follows one gap after the first. Its line ends at its
                // centre: 110 + 80 + 20 + half its own width.
                coverView.addDrawLineInfo(103, NAPElementsPosition.Middle_Right_Btn_Position, true, leftMargin + leftMiddleFirstBtn.getWidth() + commonMargin + (btn.getWidth() >>> 1), leftMiddleFirstBtn.getTop());
            }

            lp = (RelativeLayout.LayoutParams)leftMiddleFirstBtn.getLayoutParams();
            lp.leftMargin = leftMargin;
        }

        int NAPRightBottomBtnX = coverView.getNAPElementXPosition(NAPElementsPosition.Bottom_Btn_Position, false);
        ARButton rightBottomBtn = ARButtonsMap.get(99);
        if(rightBottomBtn != null)
        {
            // The right bottom line runs from the pictured element X on the right down to the top
            // of the button.
            coverView.addDrawLineInfo(99, NAPElementsPosition.Bottom_Btn_Position, false, NAPRightBottomBtnX, rightBottomBtn.getTop());

            lp = (RelativeLayout.LayoutParams)rightBottomBtn.getLayoutParams();
            lp.rightMargin =  NAPLeftBottomBtnX - (rightBottomBtn.getWidth() >>> 1);
        }

        ARButton rightMiddleSecodBtn = ARButtonsMap.get(97);
        if (rightMiddleSecodBtn != null){
            // Mirrors the left middle computation as a right margin. The line X values below treat
            // NAPRightBottomBtnX + NAPLeftBottomBtnX as the right reference edge and subtract the
            // margin from it.
            int rightMargin = NAPLeftBottomBtnX - (commonMargin >>> 1) - rightMiddleSecodBtn.getWidth();
            if (rightMargin < 0) {
                rightMargin = 0;
            }
            coverView.addDrawLineInfo(97, NAPElementsPosition.Middle_Right_Btn_Position, false, NAPRightBottomBtnX + NAPLeftBottomBtnX - rightMargin - (rightMiddleSecodBtn.getWidth() >>> 1), rightMiddleSecodBtn.getTop());

            ARButton btn = ARButtonsMap.get(101);
            if (btn != null){
                coverView.addDrawLineInfo(101, NAPElementsPosition.Middle_Left_Btn_Position, false, NAPRightBottomBtnX + NAPLeftBottomBtnX - rightMargin - rightMiddleSecodBtn.getWidth() - commonMargin - (btn.getWidth() >>> 1), btn.getTop());
            }

            lp = (RelativeLayout.LayoutParams)rightMiddleSecodBtn.getLayoutParams();
            lp.rightMargin = rightMargin;
        }
    }

    @Override
    public void onClick(View v)
    {
        // The main joystick buttons open the curve popup. Every other button is found by reference
        // in ARButtonsMap, and its key is what the action popup edits.
        if(v == leftMainJSBtn || v == rightMainJSBtn)
        {
            if(joystickAxisCurvePopup == null)
            {
                initJoystickAxisCurvePopup();
            }

            int jsType = v == leftMainJSBtn ?
                            JoystickAxisCurvePopupController.Left_Main_Joystick : JoystickAxisCurvePopupController.Right_Main_Joystick;
            // checkJoystick toggles, so clicking the joystick that is already open closes the
            // popup.
            joystickAxisCurvePopup.checkJoystick(jsType ,v);
        }else
        {
            for(int index=0 ; index < ARButtonsMap.size(); index++)
            {
                ARButton button = ARButtonsMap.valueAt(index);
                if(button == v)
                {
                    int btnKey = ARButtonsMap.keyAt(index);
                    if(actionSelectPopup == null)
                    {
                        actionSelectPopup = new ActionSelectePopupController(ARApplication.getAppContext());
                    }
                    // Clicking the same button while its list is open closes the list. Any other
                    // click opens the list for the clicked button; showActionListMenu closes a
                    // previous list first.
                    if(openMenuBtnKey == btnKey && actionSelectPopup.isActionSelectMenuOpen() )
                    {
                        actionSelectPopup.closeActionListMenu();
                        openMenuBtnKey = -1;
                    }else
                    {
                        // The popup title is picked from the kind of action the button currently
                        // holds, button or axis.
                        String popupTitle = FlightActionEnum.isButtonActionEnum((FlightActionEnum)button.getTag()) ?
                                        getString(R.string.PI160008) : getString(R.string.PI160009);
                        // The list never includes the current action, so every choice is an actual
                        // change.
                        actionSelectPopup.showActionListMenu(button, popupTitle, getNAPActionsList((FlightActionEnum)button.getTag()));
                        openMenuBtnKey = btnKey;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Sizes and places the curve popup once. It is centred if it fits inside rootView with the
     * padding on both sides; otherwise it is shrunk to the width minus that padding. Example: a
     * width of 1000, a popup of 700 and padding of 20 leave 260, so x = 150. A width of 600 gives
     * a negative result, so x = 20 and the width becomes 560.
     */
    private void initJoystickAxisCurvePopup()
    {
        joystickAxisCurvePopup = new JoystickAxisCurvePopupController();

        int totalWidth = rootView.getWidth();
        int popupWidth = joystickAxisCurvePopup.getWidth();
        int defaultWidth = ARApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.piloting_nap_joystick_mapping_bg_padding);
        int locationX ;
        if(totalWidth - popupWidth - (defaultWidth<<1) < 0)
        {
            locationX = defaultWidth;
            joystickAxisCurvePopup.setWidth((totalWidth - (locationX << 1)));
        }else
        {
            locationX = (totalWidth - popupWidth) >>> 1;
        }

        int[] anchorLocation = new int[2];

        getLocationInRootView(leftMainJSBtn, rootView, anchorLocation);
        // Distance from the popup's left edge to the centre of the left main joystick button.
        // Divided by the popup width it gives the fraction where the balloon pointer sits; a
        // centre at 300 with x 150 and width 700 gives about 0.21.
        int leftLen = anchorLocation[0] + (leftMainJSBtn.getWidth() >>> 1) - locationX;
        getLocationInRootView(rightMainJSBtn, rootView, anchorLocation);
        int rightLen = anchorLocation[0] + (rightMainJSBtn.getWidth() >>> 1) - locationX;

        joystickAxisCurvePopup.setLocationInfo(locationX, (float)leftLen/ joystickAxisCurvePopup.getWidth(), (float)rightLen/ joystickAxisCurvePopup.getWidth());
    }


    /* methods called by ActionSelectePopupController */
    private void onActionSelected(FlightActionEnum actionEnum)
    {
        // Entry point for the action popup's rows, which do not know their key; the key comes from
        // the button that opened the list.
        onActionSelected(openMenuBtnKey, actionEnum);
    }

    private void onActionSelected(int keyCode, FlightActionEnum actionEnum)
    {
        // Does nothing when no list is open or the chosen action is already shown. The lookup
        // assumes the key is in ARButtonsMap, which holds because openMenuBtnKey is only taken
        // from that map.
        if(keyCode != -1 && ARButtonsMap.get(keyCode).getTag() != actionEnum)
        {
            // Button or axis is decided by the chosen action's ordinal, not by the key code.
            boolean isButtonActionEnum =  FlightActionEnum.isButtonActionEnum(actionEnum);
            if(arMapping != null)
            {
                if(isButtonActionEnum)
                {
                    // The buttons are not updated here. The new action shows up only when
                    // didUpdateKeys, didUpdateAxis or a controller notification reports it back.
                    arMapping.setKeyMapping(keyCode, actionEnum.actionName);
                }else
                {
                    arMapping.setAxisMapping(keyCode, actionEnum.actionName);
                }
            }else
            {
                SkyControllerDeviceController deviceController = getSkyDeviceController();
                if(deviceController != null)
                {
                    if(isButtonActionEnum)
                    {
                        deviceController.userSetButtonMapping(keyCode, actionEnum.actionName);
                    }else
                    {
                        deviceController.userSetAxisMapping(keyCode, actionEnum.actionName);
                        // Axis buttons stay disabled until a gamepad-control or axis-mapping
                        // notification calls refreshAllButtonsMapping(true), which re-enables
                        // them; a button-mapping notification does not.
                        setAxisButtonEnable(false);
                    }
                }
            }
        }
    }

    /**
     * Only key codes 0 to 7 are touched, which are the axis registrations made in onCreateView.
     */
    private void setAxisButtonEnable(boolean isEnable)
    {
        if(ARButtonsMap != null && ARButtonsMap.size() > 0)
        {
            for(int i=0 ; i < ARButtonsMap.size() ; i++)
            {
                int key = ARButtonsMap.keyAt(i);
                // axis key codes
                if(key >= 0 && key <= 7)
                    ARButtonsMap.valueAt(i).setEnabled(isEnable);
            }
        }
    }

    /* Reset handling for the settings page */
    public void resetDefaultNAPSettings()
    {
        if(arMapping != null)
        {
            arMapping.resetDefaultKeyMappings();
            arMapping.resetDefaultAxisMappings();
            arMapping.resetDefaultAxisFilters();
        }else
        {
            SkyControllerDeviceController deviceController = getSkyDeviceController();
            if(deviceController != null)
            {
                if(DeviceUtils.isLargeScreen())
                {
                    deviceController.userRequestedDefaultButtonMappings();
                    deviceController.userRequestedDefaultAxisMappings();
                    deviceController.userRequestedDefaultAxisFilters();
                }else
                {
                    if(layoutResId == R.layout.ardrones3_nap_small_screen_buttons_configuration_settings )
                    {
                        deviceController.userRequestedDefaultButtonMappings();
                    }else
                    {
                        deviceController.userRequestedDefaultAxisMappings();
                        deviceController.userRequestedDefaultAxisFilters();
                    }
                }
            }
        }
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        // This page always offers a reset button, which leads to resetDefaultNAPSettings.
        return true;
    }
    /* end of ARSettingsPageInterface's interface*/

    private void reloadKeyMappings()
    {
        Map<Integer, String> keyMapping = arMapping.getCurrentKeyMappings();
        Map<Integer, String> axisMapping = arMapping.getCurrentAxisMappings();
        Map<Integer, String> axisFilterMapping = arMapping.getCurrentAxisFilters();

        for (Integer index : keyMapping.keySet())
        {
            currentKeyMapping.put(index, FlightActionEnum.getButtonActionEnum(keyMapping.get(index)));
        }
        for (Integer index : axisMapping.keySet())
        {
            currentKeyMapping.put(index, FlightActionEnum.getAxisActionEnum(axisMapping.get(index)));
        }
        for(Integer index : axisFilterMapping.keySet())
        {
            currentFilterMapping.put(index, axisFilterMapping.get(index));
        }

        refreshAllButtonsMapping(true);
        // Curve data may have changed, but the reload is debounced and only happens while the
        // popup is showing.
        if(joystickAxisCurvePopup != null && joystickAxisCurvePopup.isShowing())
        {
            joystickAxisCurvePopup.reloadCurveView();
        }
    }

    /**
     * Nothing happens while currentKeyMapping is empty, so the default tags from findARButton
     * stay. A key with no entry falls back to No_Action of the kind in its current tag.
     * needEnableButtons re-enables buttons that setAxisButtonEnable disabled.
     */
    private void refreshAllButtonsMapping(boolean needEnableButtons)
    {
        if(ARButtonsMap != null && currentKeyMapping.size() > 0)
        {
            for(int index=0 ; index < ARButtonsMap.size(); index++)
            {
                ARButton button = ARButtonsMap.valueAt(index);
                FlightActionEnum actionEnum = currentKeyMapping.get(ARButtonsMap.keyAt(index));
                if(actionEnum == null)
                {
                    if(FlightActionEnum.isButtonActionEnum((FlightActionEnum)button.getTag()))
                    {
                        actionEnum = FlightActionEnum.Button_No_Action;
                    }else
                    {
                        actionEnum = FlightActionEnum.Axis_No_Action;
                    }
                }
                if(needEnableButtons && !button.isEnabled())
                {
                    button.setEnabled(true);
                }
                refreshButtonContent(button, actionEnum);
            }
        }
    }

    /**
     * Returns every real action of the same kind as exceptActionEnum, minus exceptActionEnum
     * itself; it returns null for null input. Example: Button_Photo gives range [1, 8], size 8
     * minus 1, so 7 entries. Button_No_Action lies outside the range, so it gives all 8 entries.
     */
    private FlightActionEnum[] getNAPActionsList(FlightActionEnum exceptActionEnum)
    {
        int[] actionRange = null;
        FlightActionEnum[] actionEnums = null;

        if(exceptActionEnum != null)
        {
            int enumSize ;
            if(FlightActionEnum.isButtonActionEnum(exceptActionEnum))
            {
                actionRange = FlightActionEnum.getButtonActionRange();
                enumSize = actionRange[1] - actionRange[0] + 1;
                // The No_Action entries sit outside their ranges, so the loop never meets them,
                // and the array size is only reduced when the excluded action lies inside the
                // range.
                if(exceptActionEnum != FlightActionEnum.Button_No_Action)
                    enumSize--;
            }else
            {
                actionRange = FlightActionEnum.getAxisActionRange();
                enumSize = actionRange[1] - actionRange[0] + 1;
                if(exceptActionEnum != FlightActionEnum.Axis_No_Action)
                    enumSize--;
            }

            actionEnums = new FlightActionEnum[enumSize];
            int index = 0;
            for(int i= actionRange[0]; i<= actionRange[1]; i++)
            {
                if(FlightActionEnum.values()[i] != exceptActionEnum)
                    actionEnums[index++] = FlightActionEnum.values()[i];
            }
        }
        return actionEnums;
    }

    /**
     * Refreshes one key from the current mapping. A key with no mapping, or one not registered,
     * leaves its button unchanged.
     */
    private void refreshButtonContent(int keyId)
    {
        if(currentKeyMapping != null && ARButtonsMap != null)
        {
            ARButton btn = ARButtonsMap.get(keyId);
            FlightActionEnum buttonEnum = currentKeyMapping.get(keyId);
            refreshButtonContent(btn, buttonEnum);
        }
    }

    private void refreshButtonContent(ARButton btn, FlightActionEnum buttonEnum)
    {
        // Tags are compared by reference, so the icon and text are only reset when the action
        // really differs. A null action changes nothing.
        if(btn != null && buttonEnum != null && btn.getTag() != buttonEnum)
        {
            btn.setTag(buttonEnum);
            btn.getLeftIcon().setImageResource(buttonEnum.iconResId);
            btn.setText(buttonEnum.getString());
        }
    }

    /**
     * Adds up left and top offsets up the parent chain, subtracting each ancestor's scroll, until
     * rootView is reached. Example: a child at (10, 20) inside a parent at (100, 50) with no
     * scroll, whose parent is rootView, gives (110, 70). It returns false and leaves location
     * untouched on null or short input.
     */
    private boolean getLocationInRootView(View childView, View rootView, int[] location)
    {
        boolean retVal = true;
        if(childView == null || rootView == null || location == null || location.length <= 1)
        {
            retVal = false;
        }else
        {
            location[0] = childView.getLeft();
            location[1] = childView.getTop();

            ViewParent parentView = childView.getParent();

            while(parentView != null && parentView instanceof View && parentView != rootView)
            {
                View child = (View)parentView;

                location[0] -= child.getScrollX();
                location[1] -= child.getScrollY();
                location[0] += child.getLeft();
                location[1] += child.getTop();

                parentView = child.getParent();
            }
        }

        return retVal;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // In device-controller mode, a null dictionary makes the handler reread every section, so
        // the page catches up on state that changed while it was paused.
        if(arMapping == null && getSkyDeviceController() != null)
        {
            onSkyControllerNotificationDictionaryChanged(null);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Listeners are added in onStart and removed in onStop through whichever path arMapping
        // selects.
        if(arMapping != null)
        {
            arMapping.addChangedListener(this);
        }else
        {
            registerReceivers();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(arMapping != null)
        {
            arMapping.removeChangedListener(this);
        }else
        {
        	unregisterReceivers();
        }
    }

    @Override
    public void onDestroy()
    {
        // Saves the curve currently shown before closing. If the popup is still showing, dismiss()
        // also runs onDismiss, which saves again.
        if(joystickAxisCurvePopup != null)
        {
            joystickAxisCurvePopup.saveAxisFilter();
            joystickAxisCurvePopup.dismiss();
        }
        if(actionSelectPopup != null)
        {
            actionSelectPopup.closeActionListMenu();
        }

        super.onDestroy();
    }

    /* InputMappingChangedListener implement */
    @Override
    public void didUpdateKeys(List<Integer> changedKeys)
    {
        // The mapping array is updated on the calling thread, while the button refresh is posted
        // to the UI thread. Passing false leaves disabled buttons as they are.
        if(changedKeys != null)
        {
            Map<Integer, String> keyMapping = arMapping.getCurrentKeyMappings();
            for (Integer index : changedKeys)
            {
                currentKeyMapping.put(index, FlightActionEnum.getButtonActionEnum(keyMapping.get(index)));
            }
        }

        if(getActivity() != null)
        {
            // Skipped when the page is detached; the maps still hold the update for the next
            // refresh.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshAllButtonsMapping(false);
                }
            });
        }
    }

    @Override
    public void didUpdateAxis(List<Integer> changedAxis)
    {
        // Same pattern as didUpdateKeys, but names are resolved against the axis actions.
        if(changedAxis != null)
        {
            Map<Integer, String> axisMapping = arMapping.getCurrentAxisMappings();
            for(Integer index : changedAxis)
            {
                currentKeyMapping.put(index, FlightActionEnum.getAxisActionEnum(axisMapping.get(index)));
            }
        }

        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshAllButtonsMapping(false);
                }
            });
        }
    }

    @Override
    public void didUpdateFilters(List<Integer> changedFilters)
    {
        // Updates the filter strings only; the mapping buttons do not show filters.
        if(changedFilters != null)
        {
            Map<Integer, String> axisFilterMapping = arMapping.getCurrentAxisFilters();
            for (Integer index : changedFilters)
            {
                currentFilterMapping.put(index, axisFilterMapping.get(index));
            }
        }

        if(joystickAxisCurvePopup != null)
        {
            if(joystickAxisCurvePopup.isShowing())
                joystickAxisCurvePopup.reloadCurveView();
            else
            {
                // Makes the next checkJoystick treat the stick as new, so it reloads the curves
                // from the updated filters instead of showing stale data.
                joystickAxisCurvePopup.lastShowingJSType = JoystickAxisCurvePopupController.No_Joystick;
            }
        }
    }
    /* End of InputMappingChangedListener's implements */

    /* <SkyControllerNotificationDictionaryReceiverDelegate> */
    @Override
    public void onSkyControllerNotificationDictionaryChanged(Bundle dictionary)
    {
        // Broadcasts can arrive after the page is detached or while the activity is finishing, and
        // then nothing is read.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
        {
            return;
        }
        boolean needRefreshBtns = false;
        boolean needAutoEnable = false;

        DeviceController skyDeviceController = getSkyDeviceController();
        if (skyDeviceController != null)
        {
            ARBundle incomingBundle = skyDeviceController.getNotificationDictionary();

            // A null dictionary means reread everything. Otherwise a section is processed only
            // when its all-sent key is present. Item data is always read from the controller's
            // stored dictionary, not from the broadcast bundle.
            if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerGamepadInfosStateAllGamepadControlsSentNotification"))
            {
                Bundle notificationBundle = incomingBundle.getBundle("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification");

                if (notificationBundle != null)
                {
                    for (String dataKey : notificationBundle.keySet())
                    {
                        Bundle data = notificationBundle.getBundle(dataKey);

                        // Each entry carries a control type, an id and an action name; the type
                        // decides whether the name is resolved as a button action or an axis
                        // action.
                        int controlType = data.getInt("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationTypeKey");
                        int controlId = data.getInt("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationIdKey");
                        String controlName = data.getString("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationNameKey");

                        // The type is decoded through getFromValue, and any type other than button
                        // or axis is only logged.
                        ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM typeEnum = ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM.getFromValue(controlType);
                        switch (typeEnum)
                        {
                            case ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_BUTTON:
                            {
                                currentKeyMapping.put(controlId, FlightActionEnum.getButtonActionEnum(controlName));
                                break;
                            }
                            case ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_AXIS:
                            {
                                currentKeyMapping.put(controlId, FlightActionEnum.getAxisActionEnum(controlName));
                                break;
                            }
                            default:
                            {
                                Log.e(TAG, "unknown controlType : " + typeEnum);
                                break;
                            }
                        }
                    }
                    // needAutoEnable also re-enables the axis buttons that onActionSelected
                    // disabled after userSetAxisMapping.
                    needRefreshBtns = true;
                    needAutoEnable = true;
                }
            }

            if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerAxisMappingsStateAllCurrentAxisMappingsSentNotification"))
            {
                Bundle notificationBundle = incomingBundle.getBundle("SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotification");

                if (notificationBundle != null)
                {
                    for (String dataKey : notificationBundle.keySet())
                    {
                        Bundle data = notificationBundle.getBundle(dataKey);

                        int axisId = data.getInt("SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotificationAxisIdKey");
                        String actionName = data.getString("SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotificationMappingUidKey");

                        // Axis ids share currentKeyMapping with button ids, as in
                        // reloadKeyMappings.
                        currentKeyMapping.put(axisId, FlightActionEnum.getAxisActionEnum(actionName));
                    }
                    needRefreshBtns = true;
                    needAutoEnable = true;
                }
            }

            if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerButtonMappingsStateAllCurrentButtonMappingsSentNotification"))
            {
                Bundle notificationBundle = incomingBundle.getBundle("SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotification");

                if (notificationBundle != null)
                {
                    for (String dataKey : notificationBundle.keySet())
                    {
                        Bundle data = notificationBundle.getBundle(dataKey);

                        int buttonId = data.getInt("SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotificationKeyIdKey");
                        String actionName = data.getString("SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotificationMappingUidKey");
                        currentKeyMapping.put(buttonId, FlightActionEnum.getButtonActionEnum(actionName));
                    }
                    // Button mappings refresh the labels but do not re-enable disabled axis
                    // buttons.
                    needRefreshBtns = true;
                }
            }

            if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerAxisFiltersStateAllCurrentFiltersSentNotification"))
            {
                Bundle notificationBundle = incomingBundle.getBundle("SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotification");

                if (notificationBundle != null)
                {
                    for (String dataKey : notificationBundle.keySet())
                    {
                        Bundle data = notificationBundle.getBundle(dataKey);

                        int filterAxisId = data.getInt("SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotificationAxisIdKey");
                        String filterSaveString = data.getString("SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotificationFilterUidOrBuilderKey");
                        currentFilterMapping.put(filterAxisId, filterSaveString);
                    }

                    // Filter changes only affect the curve popup, and only while it is showing;
                    // the reload is debounced.
                    if(joystickAxisCurvePopup != null && joystickAxisCurvePopup.isShowing())
                    {
                        joystickAxisCurvePopup.reloadCurveView();
                    }
                }
            }

            // All sections are gathered first, so at most one refresh runs for a full reread.
            if(needRefreshBtns)
            {
                refreshAllButtonsMapping(needAutoEnable);
            }
        }
    }
    /* </SkyControllerNotificationDictionaryReceiverDelegate> */

    private SkyControllerDeviceController getSkyDeviceController()
    {
        // Returns null when the page is detached, the activity is not a MainARActivity, or its
        // controller is of another type; callers then skip the write.
        SkyControllerDeviceController skydeviceController = null;
        Activity activity = getActivity();
        if(activity != null && activity instanceof MainARActivity)
        {
            DeviceController deviceController = ((MainARActivity)getActivity()).getSkyControllerDeviceController();
            if(deviceController instanceof SkyControllerDeviceController)
            {
                skydeviceController = (SkyControllerDeviceController)deviceController;
            }
        }

        return skydeviceController;
    }

    /**
     * Ordinals are 0 to 8 for button entries and 9 to 15 for axis entries. The range helpers and
     * isButtonActionEnum read those ordinals, so a new value must go inside its block, and the
     * range ends or Button_Emergency must be updated to match.
     */
    private enum FlightActionEnum
    {
        //the order of Sequence is important , should be compact for correct value address and  getButtonActionEnum & getAxisActionEnum Method
        Button_No_Action("No Action", R.drawable.product_0903_icn_no_action, R.string.PI_no_action),
        Button_Back("Back", R.drawable.product_0903_icn_back, R.string.PI_back),
        Button_Setting("Settings", R.drawable.product_0903_icn_settings, R.string.PI_settings),
        Button_Takeoff_landing("Takeoff/Landing", R.drawable.product_0903_icn_takeoff_landing, R.string.PI_takeoff_landing),
        Button_Record("Record", R.drawable.product_0903_icn_record, R.string.PI_record),
        Button_Return_Home("Return Home", R.drawable.product_0903_icn_return_home, R.string.PI_return_home),
        Button_Photo("Photo", R.drawable.product_0903_icn_photo, R.string.PI_photo),
        Button_Reset_Camera("Reset Camera", R.drawable.product_0903_icn_reset_camera, R.string.PI_reset_camera),
        Button_Emergency("Emergency", R.drawable.product_0903_icn_emergency, R.string.PI_emergency),

        Axis_No_Action("No Action", R.drawable.product_0903_icn_no_action, R.string.PI_no_action),
        Axis_Roll("Roll", R.drawable.product_0903_icn_roll, R.string.PI_roll),
        Axis_Pitch("Pitch", R.drawable.product_0903_icn_pitch, R.string.PI_pitch),
        Axis_Yaw("Yaw", R.drawable.product_0903_icn_yaw, R.string.PI_yaw),
        Axis_Gaz("Gaz", R.drawable.product_0903_icn_gaz, R.string.PI_gaz),
        Axis_Camera_Pan("Camera Pan", R.drawable.product_0903_icn_camera_pan, R.string.PI_camera_pan),
        Axis_Camera_Tilt("Camera Tilt", R.drawable.product_0903_icn_camera_tilt, R.string.PI_camera_tilt);

        /**
         * The string exchanged with the mapper and the device controller; lookups compare against
         * it.
         */
        private String actionName;
        /**
         * Drawable set as the button's left icon.
         */
        private int iconResId;
        private int stringResId;

        FlightActionEnum(String actionName ,int iconResId ,int textResId)
        {
            this.actionName = actionName;
            this.iconResId = iconResId;
            stringResId = textResId;
        }

        public static FlightActionEnum getButtonActionEnum(String strValue)
        {
            // An unmatched or null name gives Button_No_Action. The range skips Button_No_Action,
            // so a "No Action" name also reaches it through this default. The match ignores case.
            FlightActionEnum retVal =  Button_No_Action;

            int[] range = getButtonActionRange();
            for(int i= range[0]; i<= range[1] ; i++ )
            {
                if(values()[i].actionName.equalsIgnoreCase(strValue))
                {
                    retVal = values()[i];
                    break;
                }
            }
            return retVal;
        }

        public static FlightActionEnum getAxisActionEnum(String strValue)
        {
            FlightActionEnum retVal =  Axis_No_Action;

            int[] range = getAxisActionRange();
            for(int i= range[0]; i<= range[1] ; i++ )
            {
                // Unlike the button lookup, this match is case-sensitive. An unmatched or null
                // name gives Axis_No_Action.
                if(values()[i].actionName.equals(strValue))
                {
                    retVal = values()[i];
                    break;
                }
            }
            return retVal;
        }

        public static int[] getButtonActionRange()
        {
            // Builds a new array on each call, [1, 8] with the current order. Callers use it as an
            // inclusive range.
            return new int[]{Button_Back.ordinal(), Button_Emergency.ordinal()};
        }

        public static int[] getAxisActionRange()
        {
            // [10, 15] with the current order, leaving out Axis_No_Action at 9.
            return new int[]{Axis_Roll.ordinal(), Axis_Camera_Tilt.ordinal()};
        }

        public static boolean isButtonActionEnum(FlightActionEnum actionEnum)
        {
            // Every ordinal up to 8 counts as a button action, Button_No_Action included.
            return actionEnum.ordinal() <= Button_Emergency.ordinal();
        }

        public String getString()
        {
            // Label shown on buttons and rows. It is the localized resource unless stringResId is
            // 1, in which case the raw actionName is shown.
            return stringResId == 1 ? actionName : ARApplication.getAppContext().getString(stringResId);
        }
    }

    /** This Class wraps all actions about showing the action selection PopupWindow */
    private class ActionSelectePopupController implements OnClickListener
    {
        private Context                 mContext;
        private LinearLayout            contentLayout;
        private LinearLayout.LayoutParams selectItemLayoutParams;
        private ARBalloonDrawable       contentLayoutBackground;
        private PopupWindow             actionListMenu;

        /**
         * Row height of 30dp, used both for row layout params and for the menu height estimate in
         * getCurrentMenuHeight.
         */
        private int buttonHeight        = (int) ARFlightPlanUtils.dp2pixel(30);
        /**
         * Measured height of the title, divider and padding with no rows; smartShowPopup adds rows
         * to it to position the menu.
         */
        private int noButtonsMenuHeight ;
        private int contentPadding;

        /**
         * Rows removed from the menu are kept here and reused by getRecycledARButton.
         */
        private Queue<ARButton>       mRemovedViewsCache = new ArrayDeque<ARButton>();
        /**
         * Index of the first action row, after the title and divider. setPopupTitle relies on the
         * title staying at child 0.
         */
        private final int               First_ARButton_Index;

        public ActionSelectePopupController(Context context)
        {
            mContext = context;
            selectItemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);

            contentLayout = new LinearLayout(mContext);
            contentLayoutBackground = new ARBalloonDrawable(Color.DKGRAY);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                contentLayout.setBackgroundDrawable(contentLayoutBackground);
            }else
            {
                contentLayout.setBackground(contentLayoutBackground);
            }
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentPadding = (int)ARFlightPlanUtils.dp2pixel(DeviceUtils.isLargeScreen() ? 10 : 5);
            contentLayout.setPadding(contentPadding ,contentPadding ,contentPadding ,contentPadding);

            TextView titleTV = new TextView(mContext);
            titleTV.setTextSize(20);
            titleTV.setTextColor(Color.WHITE);
            contentLayout.addView(titleTV);

            View divideLine = new View(mContext);
            divideLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
            divideLine.setBackgroundColor(Color.WHITE);
            contentLayout.addView(divideLine);

            // Measured with no size limits to get the natural height of the fixed part before any
            // rows are added.
            contentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            noButtonsMenuHeight = contentLayout.getMeasuredHeight();

            First_ARButton_Index = contentLayout.getChildCount();
        }

        public void showActionListMenu(View anchor ,final String title ,FlightActionEnum[] actionEnums)
        {
            if(anchor != null && actionEnums != null && actionEnums.length > 0)
            {
                // Closing before rebuilding keeps one list at a time and lets the shared content
                // layout be reused.
                closeActionListMenu();

                setPopupTitle(title);
                refreshContentLayout(actionEnums);

                if(actionListMenu == null)
                {
                    // Created once and focusable. An empty background drawable plus
                    // outside-touchable lets a tap outside close the window.
                    actionListMenu = new PopupWindow(contentLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                    actionListMenu.setWidth((int)ARFlightPlanUtils.dp2pixel(150));
                    actionListMenu.setBackgroundDrawable(new BitmapDrawable());
                    actionListMenu.setOutsideTouchable(true);
                }
                smartShowPopup(anchor ,actionEnums.length );
            }
        }

        public void closeActionListMenu()
        {
            if(actionListMenu != null)
            {
                actionListMenu.dismiss();
            }
        }

        public boolean isActionSelectMenuOpen()
        {
            return actionListMenu != null && actionListMenu.isShowing();
        }

        /**
         * Picks the side with more horizontal room and vertically centres the menu on the anchor,
         * clamped to rootView. Example: anchor height 40 and menu height 300 give y = -170. With
         * the anchor top at 100, 140 < 170, so y = -140 and the menu top meets rootView's top. The
         * pointer sits at (140 - 20) / 300 = 0.4.
         */
        private void smartShowPopup(View anchor, int buttonItemNum)
        {
            if(rootView != null)
            {
                boolean showInRightSide;
                int[] anchorLocation = new int[2];
                getLocationInRootView(anchor, rootView, anchorLocation);

                // The menu goes right when the space left of the anchor is less than the space
                // right of it.
                showInRightSide = anchorLocation[0] < (rootView.getWidth() - anchorLocation[0] - anchor.getWidth());

                contentLayoutBackground.setBallonDirection(showInRightSide ? ARBalloonDrawable.DIRECTION_LEFT : ARBalloonDrawable.DIRECTION_RIGHT);

                int menuHeight = getCurrentMenuHeight(buttonItemNum);

                int y = -(anchor.getHeight() >>> 1) - (menuHeight >>> 1);

                int temp = anchor.getHeight() + anchorLocation[1];
                if(temp < -y)
                {
                    y = -temp;
                }else
                {
                    // How far the centred menu would run past rootView's bottom; when that is
                    // positive the menu is moved up by that amount.
                    temp = (menuHeight >>> 1) - (rootView.getHeight() - anchorLocation[1] - (anchor.getHeight() >>> 1));
                    if(temp > 0)
                        y -= temp;
                }

                contentLayoutBackground.setBallonPosition((-y - (anchor.getHeight() >>> 1))/(float)menuHeight);
                contentLayoutBackground.forceReSize();

                // Adds the pointer's height to the padding on the pointer side, so rows do not sit
                // on the balloon tail.
                if(showInRightSide)
                    contentLayout.setPadding((int)(contentPadding + contentLayoutBackground.getMaxPointerHeight()) ,contentPadding ,contentPadding ,contentPadding);
                else
                    contentLayout.setPadding(contentPadding ,contentPadding ,(int)(contentPadding + contentLayoutBackground.getMaxPointerHeight()) ,contentPadding);

                // Position is recomputed in window coordinates, because showAtLocation works in
                // the window rather than in rootView.
                anchor.getLocationInWindow(anchorLocation);
                int x = showInRightSide ? anchorLocation[0] + anchor.getWidth() : anchorLocation[0] - actionListMenu.getWidth();
                y = anchorLocation[1] + y + anchor.getHeight();
                // Only one of the two popups shows at a time.
                if(joystickAxisCurvePopup != null && joystickAxisCurvePopup.isShowing())
                    joystickAxisCurvePopup.dismiss();
                actionListMenu.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
            }
        }

        private int getCurrentMenuHeight(int buttonItemNum)
        {
            return noButtonsMenuHeight + buttonHeight * buttonItemNum;
        }

        private void refreshContentLayout(FlightActionEnum[] actionEnums)
        {
            // A positive delta removes surplus rows from the front into the cache; a negative one
            // adds rows from the cache. Example: 7 rows and 8 actions give -1, so one row is
            // added.
            int deltaNum = contentLayout.getChildCount() - First_ARButton_Index - actionEnums.length;
            ARButton btn;
            for(int i=0 ; i < Math.abs(deltaNum) ; i++)
            {
                if(deltaNum > 0)
                {
                    recycleARButton((ARButton)contentLayout.getChildAt(First_ARButton_Index));
                    contentLayout.removeViewAt(First_ARButton_Index);
                }else
                {
                    contentLayout.addView(getRecycledARButton(), selectItemLayoutParams);
                }
            }

            for(int i=0 ; i < actionEnums.length ; i++)
            {
                btn = (ARButton)contentLayout.getChildAt(First_ARButton_Index + i);
                // Rows are only rebound when their tag differs, so reopening the same list costs
                // no icon reloads.
                if(btn.getTag() != actionEnums[i])
                {
                    btn.setTag(actionEnums[i]);
                    btn.getLeftIcon().setImageResource(actionEnums[i].iconResId);
                    btn.setText(actionEnums[i].getString());
                }
            }
        }

        private void setPopupTitle(String title)
        {
            // A null or empty title keeps the previous text.
            if(title != null && !title.isEmpty())
            {
                TextView tv = (TextView)contentLayout.getChildAt(0);
                tv.setText(title);
            }
        }

        private void recycleARButton(ARButton b)
        {
            mRemovedViewsCache.offer(b);
        }

        private ARButton getRecycledARButton()
        {
            // Returns a cached row when there is one; otherwise builds a dark, single-line row
            // that reports clicks to this controller.
            ARButton b = mRemovedViewsCache.poll();
            if(b == null){

                b = new ARButton(mContext);
                ARTheme btnTheme = b.getARTheme();
                btnTheme.getColorSetNormal().setBackgroundColor(Color.DKGRAY);
                b.setARTheme(btnTheme);
                b.setFontSize(mContext.getResources().getDimensionPixelSize(R.dimen.piloting_nap_joystick_mapping_btn_text_size));
                int padding = (int)ARFlightPlanUtils.dp2pixel(3);
                b.setPadding(0, padding, 0, padding);
                b.setTextGravity(Gravity.START);
                b.setSingleLine(true);
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)b.getLeftIcon().getLayoutParams();
                p.height = ViewGroup.LayoutParams.MATCH_PARENT;
                b.getLeftIcon().setLayoutParams(p);
                b.getLeftIcon().setAdjustViewBounds(true);
                b.setOnClickListener(this);
            }

            return b;
        }

        /* implements for OnClickListener */
        @Override
        public void onClick(View v)
        {
            // A row click passes its action on, and any click then closes the menu.
            if(v instanceof ARButton)
            {
                FlightActionEnum actionEnum = (FlightActionEnum)v.getTag();
                if( actionEnum != null)
                    onActionSelected(actionEnum);
                else
                    Log.e(TAG, "ARButton has No tag ! should not happen ");
            }
            closeActionListMenu();
        }
    }

    /**
     * A PopupWindow showing the X and Y axis curves of one main stick at a time. Its segmented
     * controls pick the curve type, a link checkbox ties Y to X, and reset buttons clear a curve.
     * Edits are saved after a pause, before switching sticks, and on dismissal.
     */
    private class JoystickAxisCurvePopupController extends PopupWindow implements 	OnDismissListener
                                                                                    ,ARSegmentedControl.OnSegmentItemCheckedChangeListener
                                                                                    ,CurveGridView.OnCurveChangeListerner
    {
        /**
         * Values for currentJSType and lastShowingJSType; checkJoystick rejects anything outside 0
         * to 2.
         */
        private static final int No_Joystick = 0;
        private static final int Left_Main_Joystick = 1;
        private static final int Right_Main_Joystick = 2;

        private ARBalloonDrawable contentLayoutBackground;

        private CurveGridView	jsXCurveView;
        private CurveGridView	jsYCurveView;
        private ARSegmentedControl jsXCurveType;
        private ARSegmentedControl jsYCurveType;
        private ARCheckBox linkCheckBox;
        
        private int popupLocationX;
        private float leftIndi ,rightIndi;

        /**
         * Stick whose popup is open, or No_Joystick when closed.
         */
        private int currentJSType = No_Joystick;
        /**
         * Stick whose data is loaded in the curve views. saveAxisFilter writes to this stick's
         * axis codes.
         */
        private int lastShowingJSType = No_Joystick;

        /**
         * Link state remembered for each stick while this controller lives; reloadCurveView
         * consults it.
         */
        private boolean isLeftJSAxisLinked = false;
        private boolean isRightJSAxisLinked = false;

        /**
         * Bound to the thread that creates the popup, which is the click handler's thread, so
         * delayed saves and reloads run there.
         */
        private Handler mHandler = new Handler();

        private Runnable    reloadCurveViewRunnable =  new Runnable()
        {
            @Override
            public void run()
            {
                // The delayed reload is dropped if the page has been detached or the popup has
                // closed in the meantime.
                if(ARDrone3NAPJoystickConfSettingsPage.this.isAdded() && isShowing())
                {
                    Log.d(TAG, "Schedule reloadCurveView");
                    reloadCurveView(currentJSType);
                }
            }
        };

        private Runnable    saveCurveDataRunnable =  new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "Schedule saveAxisFilter");
                saveAxisFilter();
            }
        };

        public JoystickAxisCurvePopupController()
        {
            // Both -2 values are WRAP_CONTENT; the width is overridden further down.
            super(-2 ,-2);

            LayoutInflater   inflater = (LayoutInflater)ARApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentLayout = inflater.inflate(R.layout.joystick_axis_curve_popup_layout, null ,false);

            contentLayoutBackground = new ARBalloonDrawable(ARFlightPlanUtils.setColorAlpha(Color.DKGRAY, 225));
            contentLayoutBackground.setBallonDirection(ARBalloonDrawable.DIRECTION_TOP);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                contentLayout.setBackgroundDrawable(contentLayoutBackground);
            }else
            {
                contentLayout.setBackground(contentLayoutBackground);
            }

            ARTheme segmentTheme = ApplicationTheme.getFormScreenSegmentedBarTheme();
            jsXCurveType = (ARSegmentedControl)contentLayout.findViewById(R.id.joystick_left_curve_type);
            jsXCurveType.setARTheme(segmentTheme);
            // onSegmentItemCheckedChanged treats segment 0 as multi-point and segment 1 as
            // quadratic Bezier.
            jsXCurveType.setSegments(ARApplication.getAppContext().getResources().getString(R.string.PI160005), ARApplication.getAppContext().getResources().getString(R.string.PI160006));
            jsXCurveType.setSegmentItemCheckedChangeListener(this);

            jsXCurveView = (CurveGridView)contentLayout.findViewById(R.id.first_curve_view);
            jsXCurveView.addListener(this);

            jsYCurveType = (ARSegmentedControl)contentLayout.findViewById(R.id.joystick_right_curve_type);
            jsYCurveType.setARTheme(segmentTheme);
            jsYCurveType.setSegments(ARApplication.getAppContext().getResources().getString(R.string.PI160005), ARApplication.getAppContext().getResources().getString(R.string.PI160006));
            jsYCurveType.setSegmentItemCheckedChangeListener(this);

            jsYCurveView = (CurveGridView)contentLayout.findViewById(R.id.second_curve_view);
            jsYCurveView.addListener(this);
            
            linkCheckBox = (ARCheckBox)contentLayout.findViewById(R.id.joystick_imitate);
            Drawable linkDrawable = createLinkIcon();
            linkCheckBox.setUncheckedImage(linkDrawable);
            linkCheckBox.setCheckedImage(linkDrawable);
            linkCheckBox.setARTheme(ApplicationTheme.getPilotingButtonsTheme());
            linkCheckBox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener()
            {		
            	@Override
            	public void onCheckedChanged(View v, boolean isChecked) 
            	{
            		// Checking attaches the Y view to the X view as its imitate view and syncs
            		// both segment controls. The new state is stored for whichever stick is
            		// current.
            		if(isChecked)
            		{
            			jsXCurveView.startImitate(jsYCurveView);
            			refreshCurveType(jsXCurveView, jsXCurveType);
            			refreshCurveType(jsYCurveView, jsYCurveType);
            		}else
            		{
            			jsXCurveView.stopImitate();
            		}
            		
            		if(currentJSType == Left_Main_Joystick)
            			isLeftJSAxisLinked = isChecked;
            		else
            			isRightJSAxisLinked = isChecked;
            	}
			});

            contentLayout.findViewById(R.id.joystick_left_curve_reset).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each reset clears only its own curve; the change listener then schedules a
                    // save.
                    jsXCurveView.resetCurve();
                }
            });
            contentLayout.findViewById(R.id.joystick_right_curve_reset).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    jsYCurveView.resetCurve();
                }
            });

            setContentView(contentLayout);
            setFocusable(true);
            // 700dp or 400dp wide; initJoystickAxisCurvePopup may shrink this to fit rootView.
            setWidth((int)ARFlightPlanUtils.dp2pixel(DeviceUtils.isLargeScreen() ? 700 : 400));
            setBackgroundDrawable(new BitmapDrawable());
            setOutsideTouchable(true);
            setOnDismissListener(this);
        }
        
        /**
         * Draws a white filled circle the size of a mapping button and scales the link image over
         * it. The same drawable is used for both check states.
         */
        private Drawable createLinkIcon()
        {
        	Paint	mPaint = new Paint();
        	mPaint.setAntiAlias(true);
    		mPaint.setFilterBitmap(true);
        	
        	int iconSize = ARApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.piloting_nap_joystick_mapping_btn_height);
        	
        	Bitmap iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas(iconBitmap);
        	mPaint.setColor(Color.WHITE);
        	canvas.drawCircle(iconSize/2, iconSize/2, iconSize/2, mPaint);
        	
        	Bitmap bitmap = BitmapFactory.decodeResource(ARApplication.getAppContext().getResources(), R.drawable.product_0903_icn_link);
        	bitmap = Bitmap.createScaledBitmap(bitmap, iconSize ,iconSize, true);
        	canvas.drawBitmap(bitmap, 0f, 0f, mPaint);
        	
			return new BitmapDrawable(ARApplication.getAppContext().getResources(), iconBitmap);
        }

        /**
         * Popup X and the balloon pointer fractions for each stick, as computed by
         * initJoystickAxisCurvePopup.
         */
        public void setLocationInfo(int popupX ,float leftIndicatorLoc ,float rightIndicatorLoc)
        {
            popupLocationX = popupX;
            leftIndi = leftIndicatorLoc;
            rightIndi = rightIndicatorLoc;
        }

        public void checkJoystick(int jsType ,View anchor)
        {
            if(jsType >= No_Joystick && jsType <= Right_Main_Joystick)
            {
                // Clicking the stick that is already open turns into a close request.
                if(jsType == currentJSType)
                    jsType = No_Joystick;
                currentJSType = jsType;

                if(jsType != No_Joystick)
                {
                    // Switching sticks saves the previous stick's edits first, while
                    // lastShowingJSType still names it, and then loads the new stick's data.
                    // Example: left open, then right clicked saves codes 4 and 5 and loads codes 2
                    // and 3.
                    if(jsType != lastShowingJSType)
                    {
                        saveAxisFilter();
                        reloadCurveView(jsType);

                        contentLayoutBackground.setBallonPosition(jsType == Left_Main_Joystick ? leftIndi : rightIndi);
                        contentLayoutBackground.forceReSize();
                    }

                    if(isShowing())
                    {
                        update();
                    }else
                    {
                        int[] anchorLocation = new int[2];
                        anchor.getLocationInWindow(anchorLocation);
                        // Opens just below the anchor, at the precomputed X.
                        showAtLocation(anchor, Gravity.NO_GRAVITY, popupLocationX, anchorLocation[1] + anchor.getHeight());
                    }

                    lastShowingJSType = jsType;
                }else
                {
                    dismiss();
                }
            }
        }

        /**
         * Maps a stick to its axis key code: left gives 4 and 5, right gives 2 and 3, anything
         * else gives -1. These match the main joystick axis registrations in onCreateView.
         */
        private int getJSAxisKeyCode(int jsType ,boolean isXAxis)
        {
            int keyCode = -1;
            switch(jsType)
            {
                case Left_Main_Joystick :
                {
                    keyCode = isXAxis ? 4 : 5;
                    break;
                }
                case Right_Main_Joystick :
                {
                    keyCode = isXAxis ? 2 : 3;
                    break;
                }
            }

            return keyCode;
        }

        /**
         * Moves the segmented control to match the curve's type: multi-point is 0, quadratic
         * Bezier is 1, any other type is -1. It only changes the control when the index differs.
         */
        private void refreshCurveType(CurveGridView curveView, ARSegmentedControl segmentedControl)
        {
            if(curveView != null && segmentedControl != null)
            {
                int checkIndex ;
                switch(curveView.getCurveType())
                {
                    case NAP_Axis_Filter_Multi_Point :
                    {
                        checkIndex = 0;
                        break;
                    }
                    case NAP_Axis_Filter_Bezier_Quadratic:
                    {
                        checkIndex = 1;
                        break;
                    }
                    default:
                    {
                        checkIndex = -1;
                        break;
                    }
                }
                if(segmentedControl.getCheckedSegmentIndex() != checkIndex)
                    segmentedControl.checkSegment(checkIndex);
            }
        }

        /**
         * Writes both curves of lastShowingJSType through the mapper or the device controller.
         * When X imitates Y, the Y axis gets X's string so that both stay identical. With
         * No_Joystick the key codes are -1, and both writes are only logged.
         */
        private void saveAxisFilter()
        {
            String filterSaveString;

            int axisXKeyCode = getJSAxisKeyCode( lastShowingJSType ,true);
            filterSaveString = jsXCurveView.getAxisFilterSaveString();
            if(axisXKeyCode >= 0 && filterSaveString != null)
            {
                Log.d(TAG, "Try save Axis Filter with keyCode : " + axisXKeyCode + " saveString : " + filterSaveString);

                if(arMapping != null)
                {
                    arMapping.setAxisFilter(axisXKeyCode, filterSaveString);
                }else
                {
                    SkyControllerDeviceController deviceController = getSkyDeviceController();
                    if(deviceController != null)
                    {
                        deviceController.userSetAxisFilter(axisXKeyCode, filterSaveString);
                    }
                }
            }else
            {
                Log.e(TAG, "unable to save axis X curve view , AxisKeyCode : " + axisXKeyCode +"  filterSaveString : " + filterSaveString);
            }

            int axisYKeyCode = getJSAxisKeyCode( lastShowingJSType , false);
            filterSaveString = (filterSaveString != null && jsXCurveView.isImitateViewAttached())?
            		filterSaveString :jsYCurveView.getAxisFilterSaveString();
            if(axisYKeyCode > 0 && filterSaveString != null)
            {
                Log.d(TAG, "Try save Axis Filter with keyCode : " + axisYKeyCode + " saveString : " + filterSaveString);

                if(arMapping != null)
                {
                    arMapping.setAxisFilter(axisYKeyCode, filterSaveString);
                }else
                {
                    SkyControllerDeviceController deviceController = getSkyDeviceController();
                    if(deviceController != null)
                    {
                        deviceController.userSetAxisFilter(axisYKeyCode, filterSaveString);
                    }
                }
            }else
            {
                Log.e(TAG, "unable to save axis Y curve view , AxisKeyCode : " + axisYKeyCode +"  filterSaveString : " + filterSaveString);
            }
        }

        /**
         * Debounces reloads to 600 ms, so a burst of notifications reloads once.
         */
        private void reloadCurveView()
        {
            mHandler.removeCallbacks(reloadCurveViewRunnable);
            mHandler.postDelayed(reloadCurveViewRunnable, 600);
        }

        /**
         * Loads the stored filter strings for one stick into the curve views. A link counts only
         * when the stick's flag is set and both strings are equal.
         */
        private void reloadCurveView(int jsType)
        {
            int axisXKeyCode = getJSAxisKeyCode(jsType ,true);
            int axisYKeyCode = getJSAxisKeyCode(jsType, false);
            if(axisXKeyCode >= 0 && axisYKeyCode >= 0)
            {
                String axisXSaveString = currentFilterMapping.get(axisXKeyCode);
                String axisYSaveString = currentFilterMapping.get(axisYKeyCode);

                boolean isDataLinked = isLinked(jsType) && axisXSaveString != null && axisXSaveString.equals(axisYSaveString);
                // performClick runs the checkbox listener, which attaches or detaches the imitate
                // view and updates the current stick's link flag.
                if(jsXCurveView.isImitateViewAttached() != isDataLinked)
                	linkCheckBox.performClick();

                if(axisXSaveString != null)
                {
                	jsXCurveView.refreshCurveWithData(axisXSaveString);
                	refreshCurveType(jsXCurveView, jsXCurveType);
                }
                
                // When linked, the Y view is not loaded separately, and its segment control just
                // follows the X curve's type.
                if(!isDataLinked)
                {
                	if(axisYSaveString != null)
	                {
	                	jsYCurveView.refreshCurveWithData(axisYSaveString);
	                	refreshCurveType(jsYCurveView, jsYCurveType);
	                }
                }else
                {
                	refreshCurveType(jsXCurveView, jsYCurveType);
                }
            } 
        }

        private boolean isLinked(int jsType)
        {
        	 // Returns the remembered link flag for a stick; No_Joystick and unknown values give
        	 // false.
        	 boolean retVal = false;
             switch(jsType)
             {
                 case Left_Main_Joystick:
                 	retVal = isLeftJSAxisLinked;
                 	break;
                 case Right_Main_Joystick:
                 	retVal = isRightJSAxisLinked;
                 	break;
                 default :
                 	break;
             }
             return retVal;
        }

        /* implements for OnDismissListener */
        @Override
        public void onDismiss()
        {
            // Saves the last edits. Resetting currentJSType means the next click on the same stick
            // opens the popup again instead of toggling it off.
            saveAxisFilter();
            currentJSType = No_Joystick;
        }
        /* End of OnDismissListener implement*/

        /* implements for ARSegmentedControl.OnSegmentItemCheckedChangeListener */
        @Override
        public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex)
        {
            // Changes the type of the curve that belongs to the clicked control. When linked, the
            // other control is synced to the X curve's type.
            CurveGridView curveView = (v == jsXCurveType) ? jsXCurveView : jsYCurveView;
            curveView.setCurveType(checkedSegmentIndex == 0 ? NAPAxisFilterEnum.NAP_Axis_Filter_Multi_Point : NAPAxisFilterEnum.NAP_Axis_Filter_Bezier_Quadratic);
            if(jsXCurveView.isImitateViewAttached())
            {
            	ARSegmentedControl control = v == jsXCurveType ? jsYCurveType : jsXCurveType; 
            	refreshCurveType(jsXCurveView, control);
            }
            
            // A type change is saved through the same debounced path as curve edits.
            onCurveChange(null);
        }

        /* implement for CurveGridView.OnCurveChangeListerner */
        @Override
        public void onCurveChange(CurveGridView view)
        {
            // Restarts a 1500 ms timer on every edit, so three edits a second apart lead to one
            // save 1.5 s after the last.
            mHandler.removeCallbacks(saveCurveDataRunnable);
            mHandler.postDelayed(saveCurveDataRunnable, 1500);
        }
    }

    public enum NAPAxisFilterEnum
    {
        NAP_Axis_Filter_UnKnown("unknown tag"),
        NAP_Axis_Filter_Multi_Point("ARMF"),
        NAP_Axis_Filter_Bezier_Quadratic("ARXF");

        private String filterTag;

        private NAPAxisFilterEnum(String filterTag)
        {
            this.filterTag = filterTag;
        }

        /**
         * Matches by prefix of a filter save string, checking values in declaration order. A null
         * or empty tag gives NAP_Axis_Filter_UnKnown.
         */
        public static NAPAxisFilterEnum getEnum(String tag)
        {
            NAPAxisFilterEnum filterEnum = NAP_Axis_Filter_UnKnown;

            if(tag != null && !tag.isEmpty())
            {
                for(NAPAxisFilterEnum item : NAPAxisFilterEnum.values())
                {
                    if(tag.startsWith(item.filterTag))
                    {
                        filterEnum = item;
                        break;
                    }
                }
                if(filterEnum == NAP_Axis_Filter_UnKnown)
                {
                    filterEnum.filterTag = tag;
                }
            }
            return filterEnum;
        }

        public String getFilterTag()
        {
            return filterTag;
        }
    }
}
