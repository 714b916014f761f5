package com.renrinix.controller.video;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcodecs.ARCODECS_TYPE_ENUM;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.video.openGL.GLViewRGB;
import com.renrinix.controller.video.openGL.GLViewYUV;
import com.renrinix.freeflight3.arutils.R;

/**
 * Controller for the video view
 * <p>
 * Binds to the device controller service and, once connected, creates the video renderer matching the
 * codecs type and embeds its view.
 * <p>
 * <i>Note:</i> When inflated from XML, the parameters are passed in the android:label attribute:
 * <strong>the device controller class name and the codecs type value are separated by a colon (':')</strong>.
 */
@SuppressLint("ValidFragment")
public class ARVideoViewController extends ARFragment
{
    private static final String TAG = ARVideoViewController.class.getSimpleName();

    private static final String ARVIDEOCONTROLLER_CODECS_TYPE = "ARVideoViewController.codecsType";
    private static final String ARVIDEOCONTROLLER_DISPLAY_ON_TOP = "ARVideoViewController.displayOnTop";
    private static final String ARVIDEOCONTROLLER_INTENT_CLASS = "ARVideoViewController.intentClass";

    private ARCODECS_TYPE_ENUM codecsType;

    private boolean displayVideoOnTop;

    private Class<?> serviceIntentClass;

    /**
     * Reference to the root view.
     */
    private ViewGroup rootView;

    /**
     * Reference to the device controller.
     */
    @Nullable
    private DeviceController deviceController;

    /**
     * Reference to the video renderer.
     */
    @Nullable
    private ARVideoViewControllerRenderer videoRenderer;

    /**
     * Connection callback for the device controller.
     */
    private final ServiceConnection deviceControllerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            deviceControllerConnected(((DeviceController.LocalBinder)service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            deviceControllerDisconnected();
        }
    };

    /**
     * Constructs a {@link ARVideoViewController} with an unknown codecs type and no device controller class.
     */
    public ARVideoViewController()
    {
        // Falls back to an unknown codecs type and a null service class, so a fragment created
        // this way only gets real parameters from XML inflation or a saved state.
        this(ARCODECS_TYPE_ENUM.eARCODECS_TYPE_UNKNOWN_ENUM_VALUE, false, null);
    }

    /**
     * Constructors for {@link ARVideoViewController} class.
     *
     * @param codecsType       The codecs of the video
     * @param displayOnTop     {true} to display video on top of other views, {false} otherwise
     * @param serviceIntentClass The device controller class to handle the video
     */
    public ARVideoViewController(ARCODECS_TYPE_ENUM codecsType, boolean displayOnTop, @Nullable Class<?> serviceIntentClass)
    {
        super();

        this.codecsType = codecsType;
        displayVideoOnTop = displayOnTop;
        this.serviceIntentClass = serviceIntentClass;
    }

    @Override
    public void onInflate(Context activity, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate(activity, attrs, savedInstanceState);

        // Parameters come from XML only on first creation; on re-creation onCreateView restores
        // them from the saved bundle instead.
        if (savedInstanceState == null)
        {
            TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.ARVideoViewController);

            String parameters = a.getString(R.styleable.ARVideoViewController_android_label);
            if (parameters != null)
            {
                String[] splitedParameters = parameters.split(":");
                String intentClassName = null;
                // Only the exact form "ClassName:codecsValue" is accepted; with no colon, or more
                // than one, both fields keep their constructor values.
                if (splitedParameters.length == 2)
                {
                    intentClassName = splitedParameters[0];
                }

                if (intentClassName != null)
                {
                    try
                    {
                        this.serviceIntentClass = Class.forName(intentClassName);
                        // Runs only after the class resolves, so a bad class name leaves the
                        // codecs type unchanged as well; a bad number still leaves the class set.
                        this.codecsType = ARCODECS_TYPE_ENUM.getFromValue(Integer.parseInt(splitedParameters[1]));
                    }
                    catch (ClassNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // The TypedArray must be recycled on every path, including when the label is missing
            // or unparsable.
            a.recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Check parameters.
        if (savedInstanceState != null)
        {
            loadSavedInstanceState(savedInstanceState);
        }

        // Create the root view to host the video view.
        rootView = new RelativeLayout(this.getActivity()
                                          .getApplicationContext());
        // The fragment fills its container and shows black until a renderer view is added.
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                 ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(0xFF000000);

        // Bind to the device controller, to prepare for later use.
        getActivity().bindService(new Intent(getActivity(), serviceIntentClass),
                                  deviceControllerConnection,
                                  Context.BIND_AUTO_CREATE);

        // The renderer is not created here; it is added later, once the service connection reports
        // the controller.
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Renderer removal also runs here because onServiceDisconnected is not called on a normal
        // unbind.
        super.onDestroyView();

        // Remove the video renderer.
        deviceControllerDisconnected();

        // Unbind from the device controller service.
        getActivity().unbindService(deviceControllerConnection);

        // Clean the variables.
        rootView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved as the enum's integer value and rebuilt with getFromValue in
        // loadSavedInstanceState.
        outState.putInt(ARVIDEOCONTROLLER_CODECS_TYPE,
                        codecsType.getValue());
        outState.putBoolean(ARVIDEOCONTROLLER_DISPLAY_ON_TOP,
                            displayVideoOnTop);
        // A Class is Serializable, so the service class survives re-creation without being
        // re-parsed from the label.
        outState.putSerializable(ARVIDEOCONTROLLER_INTENT_CLASS,
                                 serviceIntentClass);
    }

    private void loadSavedInstanceState(Bundle savedInstanceState)
    {
        codecsType = ARCODECS_TYPE_ENUM.getFromValue(savedInstanceState.getInt(ARVIDEOCONTROLLER_CODECS_TYPE));
        displayVideoOnTop = savedInstanceState.getBoolean(ARVIDEOCONTROLLER_DISPLAY_ON_TOP);
        serviceIntentClass = (Class<?>)savedInstanceState.getSerializable(ARVIDEOCONTROLLER_INTENT_CLASS);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The renderer may not exist yet if the service has not connected, so lifecycle calls are
        // skipped until it does.
        if (videoRenderer != null)
        {
            videoRenderer.onResume();
        }
    }

    @Override
    public void onPause()
    {
        // The renderer is paused before the fragment itself, the reverse of the order in onResume.
        if (videoRenderer != null)
        {
            videoRenderer.onPause();
        }

        super.onPause();
    }

    private void addVideoRenderer()
    {
        // Create the right type of video renderer.
        if (videoRenderer == null)
        {
            // Requires deviceController to be set, which holds because this is only reached from
            // deviceControllerConnected.
            final boolean usesARStream2 = deviceController.getDeviceDiscoveryInfo()
                                                          .usesARStream2();

            switch (codecsType)
            {
                case ARCODECS_TYPE_VIDEO_MJPEG_LIBJPEGTURBO:
                    if (usesARStream2)
                    {
                        // MJPEG decoding exists only for ARStream1, so this combination fails hard
                        // instead of producing an unusable renderer.
                        throw new RuntimeException("ARStream2 is not supported with ARCODECS_TYPE_VIDEO_MJPEG_LIBJPEGTURBO");
                    }
                    videoRenderer = new ARStream1GlVideoRenderer(new GLViewRGB(getActivity().getApplicationContext()), this.codecsType, deviceController);
                    break;
                case ARCODECS_TYPE_VIDEO_H264_FFMPEG:
                    // MediaCodec needs API 16; older devices fall back to the OpenGL YUV renderer,
                    // which handles ARStream1 only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        if (usesARStream2)
                        {
                            Log.i(TAG,"ARVideoViewController is using ARStream2MediaCodecVideoRenderer");
                            videoRenderer = new ARStream2MediaCodecVideoRenderer(getActivity().getApplicationContext(), deviceController);
                        }
                        else
                        {
                            Log.i(TAG,"ARVideoViewController is using ARStream1MediaCodecVideoRenderer");
                            videoRenderer = new ARStream1MediaCodecVideoRenderer(getActivity().getApplicationContext(), deviceController);
                        }
                    }
                    else
                    {
                        if (usesARStream2)
                        {
                            // The error is only logged; the ARStream1 renderer is still created
                            // even though the device streams ARStream2.
                            Log.e(TAG,"ARStream2 is not available before Jelly Bean");
                        }

                        Log.i(TAG,"ARVideoViewController is using ARStream1GlVideoRenderer");
                        videoRenderer = new ARStream1GlVideoRenderer(new GLViewYUV(getActivity().getApplicationContext()), this.codecsType, deviceController);
                    }
                    break;
                default:
                    // Unknown codecs leave no renderer, so the black root view stays empty and
                    // later lifecycle calls become no-ops.
                    videoRenderer = null;
                    ARSALPrint.e(TAG, "unknown codec " + codecsType);
                    break;
            }

            // Add the view of the video renderer to the view controller if necessary.
            if (videoRenderer != null)
            {
                // Display on top if necessary.
                if (displayVideoOnTop)
                {
                    // Must be set before the surface view is attached to the window to take
                    // effect.
                    videoRenderer.getView()
                                 .setZOrderOnTop(true);
                }

                rootView.addView(videoRenderer.getView());
            }
        }
    }

    private void removeVideoRenderer()
    {
        if (videoRenderer != null)
        {
            // The view is detached before the renderer is destroyed, and the field is cleared so
            // addVideoRenderer can build a new one on reconnection.
            rootView.removeView(videoRenderer.getView());
            videoRenderer.destroy();
            videoRenderer = null;
        }
    }

    private void deviceControllerConnected(DeviceController deviceController)
    {
        this.deviceController = deviceController;

        // When the device controller is connected, create the right video renderer.
        addVideoRenderer();
    }

    private void deviceControllerDisconnected()
    {
        // Remove the video renderer.
        removeVideoRenderer();

        // Cleared after the renderer is removed, since destruction may still reference the
        // controller.
        this.deviceController = null;
    }
}
