/*
 * A fragment turns two-finger vertical drags on a frame into camera tilt requests for an ARDrone3
 * video view, and turns a two-finger double tap into a separate callback. The current pan and tilt
 * and the camera settings are cached from the device controller's notification dictionary. They
 * are refreshed by a local broadcast that is registered in onResume and unregistered in onPause. A
 * one-shot global layout listener measures the frame and derives the video-to-screen ratio.
 * Touch-down records start angles from that ratio and the focal value, and each move sends a new
 * tilt to the listener.
 */
package com.renrinix.freeflight3.device.ardrone3;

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

/**
 * Touches reach onTouch either directly from parentFrame or forwarded through onTwoFingerTouch, so
 * both paths share the same gesture state fields.
 */
public class ARDrone3CameraController extends ARFragment implements View.OnTouchListener, NotificationDictionaryReceiverDelegate, ARTwoFingerTouchListener, ARTwoFingerDoubleTabListener {

    private static final String TAG = ARDrone3CameraController.class
            .getSimpleName();

    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private FrameLayout parentFrame;
    /**
     * Last reported tilt and pan in degrees, read as bytes from the orientation notification,
     * defaulting to 0 when the key is absent.
     */
    private int cameraTilt;
    private int cameraPan;
    private float savedPan;
    private float savedTilt;
    /**
     * Midpoint Y of the two fingers at pointer-down and during the latest move; their difference
     * is the drag distance in screen pixels.
     */
    private float savedTouchPositionY = 0, currentTouchPositionY = 0;
    /**
     * Offsets on the video are divided by this before atan, so it must be nonzero by the time a
     * gesture starts; it is set in onViewCreated and again whenever camera settings arrive.
     */
    private float _focale = 0;
    /**
     * Gesture start state, written at pointer-down and read on every move: camera angles in
     * radians, finger offsets from the frame centre scaled to video pixels, and the angles those
     * offsets make through atan.
     */
    private double _camStartPanAngle;
    private double _camStartTiltAngle;
    private double _touchStartDeltaXFromCenterOnVid;
    private double _touchStartPanAngleFromCenter;
    private double _touchStartDeltaYFromCenterOnVid;
    private double _touchStartTiltAngleFromCenter;
    /**
     * Video pixels per screen pixel, stays 0 until the first layout pass, so a gesture started
     * earlier scales every offset to 0.
     */
    private double _videoToScreenRatio;
    private CameraHelper cameraHelper = new CameraHelper();
    private ARCameraListener cameraListener;
    /**
     * Window in milliseconds for both taps of a double tap, measured from the first down, with 100
     * ms of slack over the system double-tap timeout.
     */
    private final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout()+100;

    // Constantes pour la taille de la video de ARDrone3 (en pixels)
    private static final double ARDRONE3_VIDEO_WIDTH = 640.0;
    /**
     * Video frame size used only to derive the video-to-screen ratio.
     */
    private static final double ARDRONE3_VIDEO_HEIGHT = 368.0;
    /**
     * Double-tap state: firstDownTime 0 means no tap sequence is open, separateTouches marks that
     * the first tap's final up has been seen, and twoFingerTapCount counts two-finger releases.
     */
    private long firstDownTime = 0;
    private boolean separateTouches = false;
    private byte twoFingerTapCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // GUI
        View layout = inflater.inflate(R.layout.dronecameramove, container, false);

        parentFrame = (FrameLayout) layout.findViewById(R.id.cm_parentframe);
        parentFrame.setOnTouchListener(this);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing null makes the handler read both the orientation and the camera settings
        // entries, so cached values exist before any broadcast arrives.
        onNotificationDictionaryChanged(null);   // load the current camera state

        // Initialisation de la focale, puis du ratio vidéo<->écran une fois la vue mesurée
        _focale = cameraHelper.focale();
        // Frame width and height are 0 until layout, so the ratio is computed from this listener
        // rather than here.
        this.parentFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                mGlobalLayoutListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is created on each resume and the matching unregister happens in onPause,
        // keeping registration tied to visibility.
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceivers();
    }

    /**
     * The double-tap detector sees every event first; when it reports a tap the event is not used
     * for tilt. Only events carrying exactly two pointers drive the camera, and only down events
     * return true.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean ret = false;
        int touchCount = event.getPointerCount();
        int action = event.getActionMasked();

        if (twoFingerDoubleTapDetector(event) && cameraListener != null){
            cameraListener.onCameraDoubleTap();
        }
        else if (touchCount == 2) {
            switch (action) {
                // First finger DOWN
                case MotionEvent.ACTION_DOWN:
                    // Don't care about first finger, we process only 2 fingers events
                case MotionEvent.ACTION_POINTER_DOWN:
                    // ACTION_DOWN falls through to here, so both down actions capture the gesture
                    // start.
                    ret = true;
                    // Enregistrement des angles de départ de la camera
                    float startCamDegPanAngle = -cameraPan;         // Inversion du signe par rapport à la caméra
                    // Pan is stored with its sign flipped and converted to radians.
                    _camStartPanAngle = cameraHelper.degToRad(startCamDegPanAngle);      // Je convertis directement en radians, c'est bien pratique ça
                    float touchStartXOnScreen = (event.getX(0) + event.getX(1)) / 2;   // Je prends les 2 doigts L'ANGLE DE DEPART DU TOUCHER A UNE SIGNIFICATION
                    // Calcul de la moyenne
                    float deltaXFromCenterOnScreen = touchStartXOnScreen - (this.parentFrame.getWidth() / 2.0F);   // Le point actuel par rapport au centre de l'écran
                    // Example: frame 1280x720 gives ratio min(640/1280, 368/720) = 0.5; a midpoint
                    // at x = 840 is 200 screen pixels right of centre, which is 100 video pixels,
                    // and then atan(100 / focale).
                    _touchStartDeltaXFromCenterOnVid = deltaXFromCenterOnScreen * _videoToScreenRatio;        // Mise à l'échelle de la vidéo pour avoir l'angle
                    _touchStartPanAngleFromCenter = Math.atan(_touchStartDeltaXFromCenterOnVid / _focale);  // Conversion en radians de la position de départ

                    float startCamDegTiltAngle = cameraTilt;
                    _camStartTiltAngle = cameraHelper.degToRad(startCamDegTiltAngle);
                    float touchStartYOnScreen = (event.getY(0) + event.getY(1)) / 2;
                    // Saved so each move measures its displacement from the gesture start, not
                    // from the previous move.
                    savedTouchPositionY = touchStartYOnScreen;
                    float deltaYFromCenterOnScreen = touchStartYOnScreen - (this.parentFrame.getHeight() / 2.0F);
                    _touchStartDeltaYFromCenterOnVid = deltaYFromCenterOnScreen * this._videoToScreenRatio;
                    _touchStartTiltAngleFromCenter = Math.atan(_touchStartDeltaYFromCenterOnVid / _focale);

                    break;

                // First finger UP
                case MotionEvent.ACTION_UP:
                    currentTouchPositionY = 0;
                    break;

                case MotionEvent.ACTION_MOVE:

                    // Without a listener the computed tilt has nowhere to go, so the move is
                    // dropped early.
                    if (cameraListener == null) return ret;
                    // Je commence par le calcul de l'angle d'arrivée, à partir d'ici il n'y a plus que des radians, et c'est pratique
                    float moveCurrentTiltPosition;
                    // Actuellement c'est la moyenne entre 2 points
                    currentTouchPositionY = (event.getY(0) + event.getY(1)) / 2;
                    // Example: start midpoint y = 500 on a 720-high frame gives a start offset of
                    // (500 - 360) * 0.5 = 70 video pixels; moving to y = 400 gives -100 here and a
                    // position of 70 + 0.5 * -100 = 20.
                    float moveMoving = currentTouchPositionY - savedTouchPositionY;
                    // Position sur la vidéo : position de départ plus le déplacement mis à l'échelle
                    moveCurrentTiltPosition = (float) _touchStartDeltaYFromCenterOnVid + (float) _videoToScreenRatio * moveMoving;
                    // The camera moves by the change in viewing angle, atan(20/f) - atan(70/f) in
                    // the example, added to the start tilt, so the point under the fingers tracks
                    // the drag.
                    double moveCurrentTiltAngle = Math.atan(moveCurrentTiltPosition / _focale);
                    double camDestinationTiltAngle = _camStartTiltAngle + (moveCurrentTiltAngle - _touchStartTiltAngleFromCenter);
                    double desiredTiltDegAngle = cameraHelper.radToDeg(camDestinationTiltAngle);
                    // Degrees are passed through cameraHelper.realTiltForTilt before sending,
                    // using the tilt limits copied in from the settings notification.
                    desiredTiltDegAngle = cameraHelper.realTiltForTilt(desiredTiltDegAngle);
                    // J'ai donc l'angle en degrés du tilt que je veux
                    if (cameraListener != null) {
                        // Pan is sent unchanged as the last reported value; only tilt follows the
                        // drag.
                        cameraListener.onCameraMove((float) desiredTiltDegAngle, cameraPan);
                    }
                    else
                        Log.e(TAG, "cameraListener is null");

                    break;
            } // switch
        } // if

        return ret;
    }

    /**
     * Sequence for a match: a down opens the window, the two-finger pointer-up increments the
     * count, the first up only sets separateTouches, a second down inside TIMEOUT keeps the state,
     * the second pointer-up makes the count 2, and the second up within TIMEOUT reports the tap
     * and closes the window.
     */
    private boolean twoFingerDoubleTapDetector(MotionEvent event){
        boolean doubleTab = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down starts a fresh sequence only when none is open or the previous one
                // expired, so the second tap's down keeps the count.
                if ( (firstDownTime == 0) || ((event.getEventTime() - firstDownTime) > TIMEOUT) )
                    resetDoubleTab(event.getDownTime());
                break;

            case MotionEvent.ACTION_UP:
                if (!separateTouches){
                    separateTouches = true;
                    break;
                }
                // Both taps must have been two-finger releases and the final up must come within
                // TIMEOUT of the first down.
                if (twoFingerTapCount == 2 && ((event.getEventTime() - firstDownTime) < TIMEOUT)){
                    doubleTab = true;
                    firstDownTime = 0;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // A pointer-up with any count other than two cancels the sequence; the next down
                // then restarts it.
                if (event.getPointerCount() == 2) {
                    twoFingerTapCount++;
                }
                else {
                    firstDownTime = 0;
                }
                break;
        }
        return doubleTab;
    }

    /**
     * Stores the event's down time as the window start and clears the tap count and the first-up
     * flag.
     */
    private void resetDoubleTab(long time){
        firstDownTime = time;
        separateTouches = false;
        twoFingerTapCount = 0;
    }


    /**
     * Init all broadcast receivers
     */
    private void initBroadcastReceivers() {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    /**
     * Register all broadcast receivers
     */
    private void registerReceivers() {
        initBroadcastReceivers();
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Only the action string filters broadcasts; the receiver passes the dictionary back to
        // onNotificationDictionaryChanged.
        localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    /**
     * Unregister all broadcast receivers
     */
    private void unregisterReceivers() {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * The broadcast dictionary is only used to decide which entries changed; values are always
     * read from the device controller's own dictionary. A null dictionary refreshes both entries.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        Activity a = getActivity();

        if (a != null) {
            DeviceController deviceController = ((MainARActivity) a).getDeviceController();
            if (deviceController != null) {
                ARBundle bundle = deviceController.getNotificationDictionary();

                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerCameraStateOrientationNotification")) {
                    Bundle cameraStateOrientationNotificationDictionary = bundle.getBundle("ARDrone3DeviceControllerCameraStateOrientationNotification");
                    if (cameraStateOrientationNotificationDictionary != null) {
                        // Stored as ints, widened from the bytes in the notification.
                        cameraPan = cameraStateOrientationNotificationDictionary.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationPanKey", (byte) 0);
                        cameraTilt = cameraStateOrientationNotificationDictionary.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationTiltKey", (byte) 0);
                    }
                }

                if (dictionary == null || dictionary.containsKey("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification")) {
                    Bundle cameraStateCameraSettingsChangedNotificationDictionnary = bundle.getBundle("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification");
                    if (cameraStateCameraSettingsChangedNotificationDictionnary != null) {
                        final float fov = cameraStateCameraSettingsChangedNotificationDictionnary.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationFovKey");
                        final float panMin = cameraStateCameraSettingsChangedNotificationDictionnary.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMinKey");
                        final float panMax = cameraStateCameraSettingsChangedNotificationDictionnary.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMaxKey");
                        final float tiltMin = cameraStateCameraSettingsChangedNotificationDictionnary.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMinKey");
                        final float tiltMax = cameraStateCameraSettingsChangedNotificationDictionnary.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMaxKey");

                        // Settings are applied and the focal value recomputed on the UI thread,
                        // the thread where onTouch reads _focale.
                        a.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                cameraHelper.fov = fov;
                                cameraHelper.panMin = panMin;
                                cameraHelper.panMax = panMax;
                                cameraHelper.tiltMin = tiltMin;
                                cameraHelper.tiltMax = tiltMax;

                                // Recomputed after the settings are copied so the focal value
                                // matches the new field of view.
                                _focale = cameraHelper.focale();
                            }
                        });
                    }
                }
            }
        }
    }

    public void setCameraListener(ARCameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

// ****************************************************************************************
// ****************************************************************************************
//                                      GLOBAL LISTENER
// ****************************************************************************************
// ****************************************************************************************

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The listener removes itself on the first layout pass, so the ratio is not recomputed
            // if the frame later resizes; the older method name is kept for SDKs below Jelly Bean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                parentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            else
                parentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            // Nouveau calcul du ratio
            float ratioY = (float) ARDRONE3_VIDEO_HEIGHT / parentFrame.getHeight();
            float ratioX = (float) ARDRONE3_VIDEO_WIDTH / parentFrame.getWidth();
            // Taking the smaller of the two ratios uses the axis where the video fills the frame,
            // for example 0.5 rather than 0.511 for a 1280x720 frame.
            _videoToScreenRatio = Math.min(ratioX, ratioY);
        }
    };

    @Override
    public void onTwoFingerTouch(View v, MotionEvent event) {
        // The source view is ignored; geometry always comes from parentFrame.
        onTouch(parentFrame, event);
    }

    @Override
    public void onTwoFingerDoubleTap(View v, MotionEvent event) {
        // Calls the listener directly, without the internal tap detector.
        if (cameraListener != null)
            cameraListener.onCameraDoubleTap();
    }
}
