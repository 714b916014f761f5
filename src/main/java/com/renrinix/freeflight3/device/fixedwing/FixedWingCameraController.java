/*
 * Turns two-finger drags over a video frame into camera pan and tilt angles for an
 * ARCameraListener, and reports two-finger double taps to the same listener. onCreateView attaches
 * the touch handler, onViewCreated reads the current camera orientation and settings from the
 * device controller, and a one-shot layout listener works out how many video pixels one screen
 * pixel covers. When a second finger lands, onTouch records the camera's angles and the finger
 * midpoint as a starting point. Each later move turns the midpoint's offset into an angle with
 * atan(offset / focal) and adds the change to that starting angle. While resumed, broadcast
 * notifications keep the stored orientation and CameraHelper settings current.
 */
package com.renrinix.freeflight3.device.fixedwing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARCameraListener;
import com.renrinix.freeflight3.generic.ARTwoFingerDoubleTabListener;
import com.renrinix.freeflight3.generic.ARTwoFingerTouchListener;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.CameraHelper;

public class FixedWingCameraController extends ARFragment implements
        View.OnTouchListener, NotificationDictionaryReceiverDelegate, ARTwoFingerTouchListener,
        ARTwoFingerDoubleTabListener {

    private static final String TAG = FixedWingCameraController.class.getSimpleName();

    /**
     * Replaced by a new instance on every registerReceivers call, so unregisterReceivers always
     * removes the one registered last.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    /**
     * Last pan and tilt reported by the device, in degrees read from byte values; read when a
     * second finger lands as the camera's starting angle.
     */
    private int cameraPan;
    private int cameraTilt;
    private ARCameraListener cameraListener;

    private FrameLayout parentFrame;

    /**
     * Finger midpoint at the second finger's down event; each move measures its drag from this
     * point.
     */
    private float savedTouchPositionX = 0;

    private float currentTouchPositionX = 0;

    private float savedTouchPositionY = 0;

    private float currentTouchPositionY = 0;

    private float cameraTiltMin = -35;
    private float cameraTiltMax = 35;
    private float cameraPanMin = -35;
    private float cameraPanMax = 35;


    /**
     * Stays 0 until onViewCreated asks CameraHelper; used as the divisor in every atan call.
     */
    private float _focale = 0; // calculated from FOV
    private CameraHelper cameraHelper = new CameraHelper();

    /**
     * Video frame size in pixels, compared with the frame's on-screen size to convert screen
     * offsets into video offsets.
     */
    private static final double FIXED_WING_VIDEO_WIDTH  = 640.0;
    private static final double FIXED_WING_VIDEO_HEIGHT = 368.0;



    // vars to handle drag
    private double _camStartPanAngle;
    /**
     * Radians; the angle from the optical axis to the touch at drag start, subtracted from each
     * move's angle.
     */
    private double _touchStartPanAngleFromCenter;
    private double _touchStartDeltaXFromCenterOnVid;

    private double _camStartTiltAngle;
    private double _touchStartTiltAngleFromCenter;
    private double _touchStartDeltaYFromCenterOnVid;



    private float savedPan;
    private float savedTilt;

    /**
     * Video pixels per screen pixel; 0 until the first layout pass, so earlier touches map to a
     * zero offset.
     */
    private double _videoToScreenRatio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dronecameramove, container, false);

        parentFrame = (FrameLayout) view.findViewById(R.id.cm_parentframe);
        parentFrame.setOnTouchListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null dictionary makes the handler read both the orientation and the camera-settings
        // sections.
        onNotificationDictionaryChanged(null);
        _focale = cameraHelper.focale();

        // The ratio needs the frame's laid-out size, which is unknown at this point.
        parentFrame.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with the unregister in onPause.
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    private  ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void onGlobalLayout() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Removed on first call, so the ratio is computed once and later size changes do
                // not update it.
                FixedWingCameraController.this.parentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                FixedWingCameraController.this.parentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // Example: a 1280x720 frame gives 368/720 ≈ 0.511 and 640/1280 = 0.5, so the ratio
            // becomes 0.5.
            float heightRatio = (float)FIXED_WING_VIDEO_HEIGHT / FixedWingCameraController.this.parentFrame.getHeight();
            float widthRatio  = (float)FIXED_WING_VIDEO_WIDTH  / FixedWingCameraController.this.parentFrame.getWidth();

            // "fitCenter"
            _videoToScreenRatio = Math.min(widthRatio,heightRatio);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int action = event.getActionMasked();
        boolean consumed = false;

        // Every event goes through the double-tap detector first; when it fires, no pan or tilt is
        // computed and the event is not consumed.
        if (twoFingerDoubleTapDetector(event) && cameraListener != null) {
            cameraListener.onCameraDoubleTap();
        } else {

            if (pointerCount == 2) {
                switch (action) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_DOWN: {

                        // Only this case sets consumed, so move and up events return false.
                        consumed = true;

                        // ANGLES WHERE CAMERA STARTS
                        // PAN is inverted
                        float camStartPanAngleInDeg = -cameraPan;
                        // Pan is negated here and again after the move math, so the reported pan
                        // moves opposite to the horizontal drag.
                        _camStartPanAngle = CameraHelper.degToRad(camStartPanAngleInDeg);

                        // find position of touch ddown relative to centerline
                        float touchXOnScreen = (event.getX(0) + event.getX(1))/2;
                        savedTouchPositionX = touchXOnScreen; // save distance from left side
                        float deltaXFromCenterOnScreen = touchXOnScreen - parentFrame.getWidth()/2.0f;

                        //OK so the distance from center in our FOV is now on video
                        _touchStartDeltaXFromCenterOnVid = (double)deltaXFromCenterOnScreen * _videoToScreenRatio;

                        // now remember where we touched
                        double camStartPanAngleInRad = Math.atan(_touchStartDeltaXFromCenterOnVid / (double) _focale);
                        _touchStartPanAngleFromCenter = camStartPanAngleInRad;

                        // ANGLES WHERE CAMERA STARTS
                        float camStartTiltAngleInDeg = cameraTilt; // NOT inverted here
                        _camStartTiltAngle = CameraHelper.degToRad(camStartTiltAngleInDeg);

                        // find position of touch ddown relative to centerline in Y
                        float touchYOnScreen = (event.getY(0) + event.getY(1))/2;
                        savedTouchPositionY = touchYOnScreen;
                        float deltaYFromCenterOnScreen = touchYOnScreen - parentFrame.getHeight()/2.0f;

                        //OK so the distance from center in our FOV is now on video
                        _touchStartDeltaYFromCenterOnVid = (double)deltaYFromCenterOnScreen * _videoToScreenRatio;

                        // now remember where we touched in tilt angle
                        double camStartTiltAngleInRad = Math.atan(_touchStartDeltaYFromCenterOnVid / (double)_focale);
                        _touchStartTiltAngleFromCenter = camStartTiltAngleInRad;
                        break;
                    }
                    // Clearing the current midpoint leaves the saved start untouched; the next
                    // down event overwrites it anyway.
                    case MotionEvent.ACTION_UP: {

                        currentTouchPositionX = 0;
                        currentTouchPositionY = 0;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        // Without a listener, moves are ignored entirely.
                        if (cameraListener != null) {

                            // Midpoint between the two fingers
                            currentTouchPositionX = (event.getX(0) + event.getX(1))/2;
                            currentTouchPositionY = (event.getY(0) + event.getY(1))/2;




                            //
                            // PAN MOVE STUFF
                            //


                            float translationX = currentTouchPositionX - savedTouchPositionX;
                            // Example: start offset 100, drag +40 screen pixels at ratio 0.5 gives
                            // 120; atan(120/500) ≈ 0.236 rad, 0.038 more than the start. With
                            // cameraPan 10 the start is -0.1745 rad, so the new pan is -(-0.1745 +
                            // 0.038) ≈ 0.136 rad, about 7.8 degrees.
                            float moveCurrentPanPosition = (float) _touchStartDeltaXFromCenterOnVid + (translationX * (float) _videoToScreenRatio);
                            double moveCurrentPanAngle = Math.atan(moveCurrentPanPosition / _focale);
                            double newPanAngle = -(_camStartPanAngle + (moveCurrentPanAngle - _touchStartPanAngleFromCenter));
                            double newPanAngleDeg = CameraHelper.radToDeg(newPanAngle);
                            // CameraHelper maps the geometric angle to the value sent to the
                            // listener.
                            newPanAngleDeg = cameraHelper.realPanForPan(newPanAngleDeg);


                            //
                            // TILT MOVE STUFF
                            //


                            float translationY = currentTouchPositionY - savedTouchPositionY;
                            float moveCurrentTiltPosition = (float) _touchStartDeltaYFromCenterOnVid + (translationY * (float) _videoToScreenRatio);
                            double moveCurrentTiltAngle = Math.atan(moveCurrentTiltPosition / _focale);
                            // Tilt is not inverted, so dragging downward raises tilt by the change
                            // in angle.
                            double newTiltAngle = _camStartTiltAngle + (moveCurrentTiltAngle - _touchStartTiltAngleFromCenter);
                            double newTiltAngleDeg = CameraHelper.radToDeg(newTiltAngle);
                            newTiltAngleDeg = cameraHelper.realTiltForTilt(newTiltAngleDeg);

                            if (cameraListener != null){
                                cameraListener.onCameraMove((float)newTiltAngleDeg, (float)newPanAngleDeg);
                            }


                            else {
                                Log.e(TAG, "cameraListener is null");
                            }

                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        return consumed;
    }

    private long firstDownTime = 0;
    private boolean separateTouches = false;
    private byte twoFingerTapCount = 0;
    /**
     * The system double-tap timeout plus 100 ms.
     */
    private final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100; // Maximum duration in ms between a first pointer down, a first pointer up, a second pointer down and a last pointer up.

    private boolean  twoFingerDoubleTapDetector(MotionEvent event){
        boolean twoFingerDoubleTab = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:{

                // A new sequence starts when none is pending or the pending one is older than
                // TIMEOUT; otherwise the second tap's down joins the first.
                if (firstDownTime == 0 || event.getEventTime()-firstDownTime > TIMEOUT) {
                    resetDoubleTab(event.getDownTime());
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {


                // A pointer lifting while exactly two are down counts as one two-finger tap; with
                // more fingers the pending start is cleared, so the next down starts over.
                if (event.getPointerCount() == 2) {

                    twoFingerTapCount ++;
                } else {
                    firstDownTime = 0;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {

                // The first two fingers ACTION_DOWN and non concurrent ACTION_POINTER_UP has been done.
                if (separateTouches == false){
                    separateTouches = true;
                } else {
                    if (twoFingerTapCount == 2){
                        if (event.getEventTime()-firstDownTime < TIMEOUT) {

                            twoFingerDoubleTab = true;
                            // Clearing the start time makes the next ACTION_DOWN begin a fresh
                            // sequence.
                            firstDownTime = 0;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        return twoFingerDoubleTab;
    }
    private void resetDoubleTab(long downTime){

        // Takes the event's down time, the moment the first finger touched.
        firstDownTime = downTime;
        separateTouches = false;
        twoFingerTapCount = 0;
    }

    private void initBroadcastReceivers() {
        // The fragment itself is the delegate, so each broadcast arrives in
        // onNotificationDictionaryChanged.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers() {
        initBroadcastReceivers();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());

        // Only broadcasts with this action reach the receiver, sent through the app-local
        // LocalBroadcastManager.
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);

    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        // getActivity is null while detached, in which case nothing is read; otherwise the
        // activity is cast to MainARActivity to reach the device controller.
        final Activity activity = getActivity();

        if (activity != null) {
            DeviceController deviceController = ((MainARActivity) activity).getDeviceController();
            if (deviceController != null) {
                final ARBundle incomingBundle = deviceController.getNotificationDictionary();

                // A non-null dictionary lists the sections that changed, so only those are read;
                // values come from the controller's full dictionary.
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerCameraStateOrientationNotification")) {
                    Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerCameraStateOrientationNotification");
                    if (notificationBundle != null) {
                        // Missing keys default to 0 degrees; the byte widens to int, keeping its
                        // sign.
                        cameraPan = notificationBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationPanKey", (byte) 0);
                        cameraTilt = notificationBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationTiltKey", (byte) 0);
                    }
                }

                if (dictionary == null || dictionary.containsKey("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification")) {
                    Bundle notificationBundle = incomingBundle.getBundle("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification");

                    if (notificationBundle != null) {
                        // Read on the calling thread, then handed to the UI thread along with the
                        // recomputed focal length that onTouch uses.
                        final float fov = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationFovKey");
                        final float panMin = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMinKey");
                        final float panMax = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMaxKey");
                        final float tiltMin = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMinKey");
                        final float tiltMax = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMaxKey");

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cameraHelper.fov = fov;
                                cameraHelper.panMin = panMin;
                                cameraHelper.panMax = panMax;
                                cameraHelper.tiltMin = tiltMin;
                                cameraHelper.tiltMax = tiltMax;
                                _focale = cameraHelper.focale();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * May be null: moves are then ignored and double taps go unreported.
     */
    public void setCameraListener(ARCameraListener cameraListener){
        this.cameraListener = cameraListener;
    }

    @Override
    public void onTwoFingerTouch(View v, MotionEvent event) {
        // Forwarded as if it came from the frame, so it also passes through the double-tap
        // detector.
        onTouch(parentFrame, event);
    }

    @Override
    public void onTwoFingerDoubleTap(View v, MotionEvent event) {
        // Reported directly, without the two-finger tap counting done in onTouch.
        if (cameraListener != null){
            cameraListener.onCameraDoubleTap();
        }
    }
}
