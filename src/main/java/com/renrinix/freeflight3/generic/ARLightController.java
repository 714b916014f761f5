/*
 * Headlight control panel shown as a fragment over the piloting screen. A light button opens a
 * panel with an intensity seek bar and blink and oscillation buttons, and a close button folds the
 * panel away again. User input goes out through the activity's device controller as intensity
 * requests or start and stop animation requests, and intensity is throttled to one immediate send
 * per 100 ms. Device state comes back in two ways: a local broadcast triggers
 * onNotificationDictionaryChanged, which updates the animation buttons and the seek bar's selected
 * look, and callers push intensity in through updateHeadLightsIntensity. show and hide need the
 * views that onCreateView builds.
 */
package com.renrinix.freeflight3.generic;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONS_STOPANIMATION_ANIM_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceControllerLightControl;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.ui.LedSeekBar;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class ARLightController extends ARFragment implements NotificationDictionaryReceiverDelegate
{
    private static final String LAYOUT_ARG = "LAYOUT_ARG";
    
    private static final String TAG = ARLightController.class.getSimpleName();

    /**
     * Created once in the constructor with this fragment as its delegate, and registered with the
     * local broadcast manager for as long as the view exists.
     */
    private final NotificationDictionaryReceiver mNotificationDictionaryReceiver;
  
    private LedSeekBar mLedSeekBar;
    private View mLightControlLayout;
    private ARButton mLightButton;
    private ARButton mCloseLightButton;
    private ARButton mBlinkLightButton;
    private ARButton mOscillationLightButton;
    /**
     * Last intensity reported by the device, in the range 0 to 255, kept so that a seek bar
     * created later can start at it.
     */
    private int mIntensity;
    private int mLayoutId;
    /**
     * True when no tracked animation is reported STARTED; it is set on the calling thread, cleared
     * inside UI runnables and then copied into the seek bar's selected state.
     */
    private boolean mNoAnimationSelected;
    /**
     * Created in onCreateView on the thread that builds the view, so deferred intensity sends run
     * on that thread.
     */
    private Handler mHandler;
    /**
     * System.nanoTime of the last immediate intensity send; it starts at 0, and deferred sends do
     * not update it.
     */
    private long mLastCmdSentNanoTime; 
    /**
     * Remembers whether the user opened the panel, so that show can restore it after hide.
     */
    private boolean mIsLedSeekBarShownByUser = false;
        

    
    /**
     * Creates a new light controller that inflates the given layout.
     * @param layoutId : the layout resource to inflate
     */
    public static ARLightController newInstance(final int layoutId) {
        ARLightController lightController = new ARLightController();
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ARG, layoutId);
       
        // The layout id travels in the arguments bundle, which onCreateView reads back; the
        // framework keeps arguments when it recreates a fragment.
        lightController.setArguments(args);

        return lightController;
    }

    public ARLightController()
    {
        super();
        // One receiver per fragment, and it calls back onNotificationDictionaryChanged on this
        // instance.
        this.mNotificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Retrieved parameters
        Bundle args = getArguments();

        if (null != args)
        {
            this.mLayoutId = args.getInt(LAYOUT_ARG);
        }
        else
        {
            // Reached only when the fragment was not built through newInstance.
            Log.e(TAG, "You must newInstance to set a layout id ");
        }

        // Inflate layout
        View view = inflater.inflate(this.mLayoutId, container, false);
        // Find and register click listener on the light button
        this.mLightButton = (ARButton) view.findViewById(R.id.jshud_lightbutton);
        this.mLightButton.refreshButtonView();
        this.mLightButton.setVisibility(View.VISIBLE);

        this.mLightButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The other three fields are assigned further down in onCreateView, before any
                // click can arrive.
                ARLightController.this.mLightButton.setVisibility(View.INVISIBLE);
                ARLightController.this.mCloseLightButton.setVisibility(View.VISIBLE);
                ARLightController.this.mLedSeekBar.setVisibility(View.VISIBLE);
                ARLightController.this.mLightControlLayout.setVisibility(View.VISIBLE);
                ARLightController.this.mIsLedSeekBarShownByUser = true;
            }
        });

        this.mCloseLightButton = (ARButton)view.findViewById(R.id.jshud_closelightbutton);
        this.mCloseLightButton.refreshButtonView();
        this.mCloseLightButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                ARLightController.this.mLightButton.setVisibility(View.VISIBLE);
                ARLightController.this.mCloseLightButton.setVisibility(View.GONE);
                ARLightController.this.mLedSeekBar.setVisibility(View.GONE);
                ARLightController.this.mLightControlLayout.setVisibility(View.GONE);
                // Cleared so that a later show keeps the panel folded.
                ARLightController.this.mIsLedSeekBarShownByUser = false;
            }
        });
        
        this.mHandler = new Handler();
       
        // Find controller views
        this.mLedSeekBar = (LedSeekBar) view.findViewById(R.id.jshud_ledseekbar);
        // 255 matches the 0 to 255 unsigned intensity that updateHeadLightsIntensity derives from
        // the device bytes.
        this.mLedSeekBar.setMaxProgress(255);
        this.mLedSeekBar.setOnLedSeekBarChangeListener(new LedSeekBar.OnLedSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(final int progress, boolean fromUser)
            {
                final DeviceControllerLightControl deviceController = (DeviceControllerLightControl) ((MainARActivity)getActivity()).getDeviceController();
                if(fromUser && null != deviceController){
                    
                    // Any pending deferred send is dropped first, so only the newest value can go
                    // out late.
                    mHandler.removeCallbacksAndMessages(null);
                    final long now = System.nanoTime();
                    // send at most one command every 100 ms, otherwise defer the latest value
                    if(now - mLastCmdSentNanoTime > 100000000){
                        deviceController.userRequestSetHeadlightsIntensity(progress);
                        mLastCmdSentNanoTime = System.nanoTime();
                    }else{
                        // Captures this event's progress, so the value sent late is the one that
                        // was current when it was posted.
                        mHandler.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                            deviceController.userRequestSetHeadlightsIntensity(progress);
                          }
                        }, 100);
                    }                    
                }
            }
        });
        
        // find light control layout
        this.mLightControlLayout = view.findViewById(R.id.layout_light_control);
        
        // blink light button
        this.mBlinkLightButton = (ARButton)view.findViewById(R.id.jshud_blink_button);
        this.mBlinkLightButton.refreshButtonView();
        this.mBlinkLightButton.setOnClickListener( new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                final DeviceControllerLightControl deviceController = (DeviceControllerLightControl) ((MainARActivity)getActivity()).getDeviceController();
                
                if( null != deviceController)
                {
                    // The selected state mirrors what the device last reported, so a click stops a
                    // running blink and starts a stopped one; the button itself changes only when
                    // the next notification arrives.
                    if (ARLightController.this.mBlinkLightButton.isSelected()) {
                        deviceController.userRequestStopAnimation(ARCOMMANDS_COMMON_ANIMATIONS_STOPANIMATION_ANIM_ENUM.ARCOMMANDS_COMMON_ANIMATIONS_STOPANIMATION_ANIM_HEADLIGHTS_BLINK);
                    }
                    else {
                        deviceController.userRequestStartAnimation(ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM.ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_HEADLIGHTS_BLINK);
                    }
                }
            }
        });
        
        // oscillation button
        this.mOscillationLightButton = (ARButton)view.findViewById(R.id.jshud_oscillation_button);
        this.mOscillationLightButton.refreshButtonView();
        this.mOscillationLightButton.setOnClickListener( new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                final DeviceControllerLightControl deviceController = (DeviceControllerLightControl) ((MainARActivity)getActivity()).getDeviceController();
                
                if( null != deviceController)
                {
                    // Same toggle as the blink button, here for the oscillation animation.
                    if (ARLightController.this.mOscillationLightButton.isSelected()) {
                        deviceController.userRequestStopAnimation(ARCOMMANDS_COMMON_ANIMATIONS_STOPANIMATION_ANIM_ENUM.ARCOMMANDS_COMMON_ANIMATIONS_STOPANIMATION_ANIM_HEADLIGHTS_OSCILLATION);
                    }
                    else {
                        deviceController.userRequestStartAnimation(ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM.ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_HEADLIGHTS_OSCILLATION);
                    }
                }
            }
        });

      ARTheme pilotingButtonsTheme = ApplicationTheme.getPilotingButtonsTheme();

      // prehighlighted theme
      pilotingButtonsTheme.getColorSetPrehighlighted().setBackgroundColor(this.getResources().getColor(R.color.piloting_settings_main_color));
      // Applies the piloting theme, with the prehighlighted background set just above, to every
      // themed view under the inflated layout.
      ARTheme.recursivelyApplyARTheme(view, pilotingButtonsTheme);

      // The seek bar gets its own theme: the normal colours of the button theme are swapped, so
      // the foreground takes the buttons' background and the reverse, and the settings colour
      // becomes the highlighted background.
      ARTheme ledSeekBarTheme = new ARTheme();
      ledSeekBarTheme.getColorSetNormal().setForegroundColor(pilotingButtonsTheme.getColorSetNormal().getBackgroundColor());
      ledSeekBarTheme.getColorSetNormal().setBackgroundColor(pilotingButtonsTheme.getColorSetNormal().getForegroundColor());
      ledSeekBarTheme.getColorSetHighlighted().setBackgroundColor(this.getResources().getColor(R.color.piloting_settings_main_color));
      ledSeekBarTheme.getColorSetHighlighted().setForegroundColor(pilotingButtonsTheme.getColorSetNormal().getBackgroundColor());
      this.mLedSeekBar.setARTheme(ledSeekBarTheme);

      // Applies an intensity that updateHeadLightsIntensity may have stored before this view
      // existed.
      this.mLedSeekBar.setProgress(this.mIntensity);

      // A null dictionary makes onNotificationDictionaryChanged treat every key as changed, so the
      // buttons start from the controller's current state before any broadcast arrives.
      this.onNotificationDictionaryChanged(null);

      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
      // Registered here and unregistered in onDestroyView, so broadcasts reach the fragment only
      // while it has a view.
      lbm.registerReceiver(this.mNotificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));

      return view;
    }
  
    @Override
    public void onDestroyView()
    {
      super.onDestroyView();
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
      lbm.unregisterReceiver(this.mNotificationDictionaryReceiver);
    }

  /**
   * The passed bundle only says which keys changed; the values are read from the device
   * controller's own notification dictionary. Widget updates are posted to the UI thread, so this
   * method can run from the broadcast callback or be called directly.
   */
  @Override
  public void onNotificationDictionaryChanged(Bundle dictionary)
  {
        DeviceController deviceController = null;
        // Without an activity there is no device controller, and the method then does nothing.
        if(this.getActivity() != null){
         deviceController = ((MainARActivity) this.getActivity()).getDeviceController();
        }
    
        if (deviceController != null)
        {
            ARBundle incomingBundle = deviceController.getNotificationDictionary();

            // Runs when no change set is given or when the animation state list is among the
            // changed keys.
            if ((dictionary == null)
                    || dictionary.containsKey("DeviceControllerAnimationsStateListNotification"))
            {
                Bundle animationsStateListBundle = incomingBundle.getBundle("DeviceControllerAnimationsStateListNotification");

                if (animationsStateListBundle != null)
                {
                    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM[] animationsNameArray = ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM.values();
                    // Reset before the scan; any STARTED entry clears it inside the posted UI
                    // runnables.
                    this.mNoAnimationSelected = true;
                    
                    for (ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM animationName : animationsNameArray)
                    {                     

                        // Each animation is keyed by the name of its enum constant; an animation
                        // that is absent leaves its button untouched.
                        if (animationsStateListBundle.containsKey(animationName.toString()))
                        {                    
                            int stateInt = animationsStateListBundle.getBundle(animationName.toString()).getInt("DeviceControllerAnimationsStateListNotificationStateKey");
                            final ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_ENUM state = ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_ENUM.getFromValue(stateInt);
                            
                            // find the correct button to update
                            View button = null;
                            // Only headlight blink and oscillation have buttons here; any other
                            // animation is skipped and does not affect mNoAnimationSelected.
                            switch (animationName) {
                                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_HEADLIGHTS_BLINK:
                                    button = ARLightController.this.mBlinkLightButton;
                                    break;
                                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_HEADLIGHTS_OSCILLATION:
                                    button = ARLightController.this.mOscillationLightButton;
                                    break;

                                default:
                                    break;
                            }
                           
                            // if a button needs to be update
                            if (button != null) {
                                
                                final View finalButton = button;
                            
                                // update it depending of the animation state
                                this.getActivity().runOnUiThread(new Runnable()
                                {@Override
                                 public void run()
                                 {
                                    // NOTAVAILABLE disables and deselects the button, STARTED
                                    // selects it and clears mNoAnimationSelected, and STOPPED
                                    // deselects it; STARTED and STOPPED both re-enable it, and any
                                    // other state leaves it as it is.
                                    switch(state) {
                                        case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_NOTAVAILABLE:
                                            finalButton.setEnabled(false);
                                            finalButton.setSelected(false);
                                            break;
                                        case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_STARTED:
                                            finalButton.setSelected(true);
                                            finalButton.setEnabled(true);
                                            ARLightController.this.mNoAnimationSelected = false;
                                            break;
                                        case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_STOPPED:
                                            finalButton.setSelected(false);
                                            finalButton.setEnabled(true);
                                            break;
    
                                        default:
                                            break;
                                        }
                                    }
                                } );
                            }
                        }
                    }
                    // Queued after the button runnables, so it runs after every STARTED state has
                    // cleared the flag; the seek bar shows as selected only when no tracked
                    // animation is running.
                    this.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ARLightController.this.mLedSeekBar.setSelected(ARLightController.this.mNoAnimationSelected);
                        }
                    });
                }
            }
        }
    }

    
    /**
     * Averages the left and right headlight intensities from a notification bundle and stores the
     * result for the seek bar, pushing it to the seek bar at once if the seek bar exists.
     */
    public void updateHeadLightsIntensity(Bundle notificationBundle){
        if(null != notificationBundle){
            byte leftIntensity = notificationBundle.getByte("DeviceControllerHeadlightsStateIntensityChangedNotificationLeftKey");
            byte rightIntensity = notificationBundle.getByte("DeviceControllerHeadlightsStateIntensityChangedNotificationRightKey");
            
            // getByte is signed, so & 0xFF reads each value as 0 to 255. For example, left (byte)
            // 200 is -56, masked back to 200, and with right at 101 this gives (200 + 101) / 2 =
            // 150 after integer division. A missing key reads as 0.
            int finalIntensity = ((leftIntensity & 0xFF) + (rightIntensity & 0xFF)) / 2;
            this.mIntensity = finalIntensity;
            
            // the seek bar may not be inflated yet; the stored intensity is applied on view creation
            if (this.mLedSeekBar != null) {     
                this.mLedSeekBar.setProgress(finalIntensity);
            }
        }
    }
    
    /**
     * Restores the panel as the user left it: when folded, only the light button shows; when open,
     * the close button, seek bar and control layout show, and the light button stays invisible but
     * keeps its space.
     */
    public void show(){
        this.mLightButton.setVisibility(this.mIsLedSeekBarShownByUser?View.INVISIBLE:View.VISIBLE);
        this.mCloseLightButton.setVisibility(this.mIsLedSeekBarShownByUser?View.VISIBLE:View.GONE);
        this.mLedSeekBar.setVisibility(this.mIsLedSeekBarShownByUser?View.VISIBLE:View.GONE);
        this.mLightControlLayout.setVisibility(this.mIsLedSeekBarShownByUser?View.VISIBLE:View.GONE);
    }
    
    public void hide(){
        // Hides everything without touching mIsLedSeekBarShownByUser, so show brings back the same
        // layout.
        this.mLightButton.setVisibility(View.GONE);
        this.mCloseLightButton.setVisibility(View.GONE);
        this.mLedSeekBar.setVisibility(View.GONE);
        this.mLightControlLayout.setVisibility(View.GONE); 
    }
}
