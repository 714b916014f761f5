/*
 * Settings page with two circular sliders, one for maximum speed and one for the neutral zone,
 * whose fractional values persist in an app-private SharedPreferences file. onCreateView restores
 * the listener from its saved tag, then inflates and wires the sliders, loads the stored values,
 * and applies the theme and font. Moving a slider only refreshes its percentage label. Releasing a
 * slider writes its value and reloads both values, which sets them on the sliders and notifies the
 * listener through speedSettingsChanged. The pager sets the listener through setListener, which
 * also records the fragment tag used to find the listener after recreation.
 */
package com.renrinix.freeflight3.settings.jumpingsumo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

/**
 * This fragment represents the page that contains the settings for the speed
 */
public class JumpingSumoSpeedSettingsPage extends ARFragment implements ARSettingsPageInterface {

    private static final String LISTENER_TAG = "LISTENER_TAG";
    private static final String TAG = JumpingSumoSpeedSettingsPage.class.getSimpleName();

    /**
     * Public preference keys; both values are fractions, with defaults 0.1 for the neutral zone
     * and 1.0 for max speed, shown as "10 %" and "100 %".
     */
    public static final String JumpingSumoSpeedSettingsSpeedNeutralZoneKey = "JumpingSumoSpeedSettingsSpeedNeutralZoneKey";
    public static final String JumpingSumoSpeedSettingsMaxSpeedKey = "JumpingSumoSpeedSettingsMaxSpeedKey";
    public static final float JumpingSumoSpeedSettingsSpeedNeutralRatioDefault = 0.1f;
    public static final float JumpingSumoSpeedSettingsMaxSpeedDefault = 1.f;

    private ARCircularSlider maxSpeedSlider = null; // slider for max speed configuration
    private ARCircularSlider maxSpeedNeutralZoneSlider = null; // slider for neutral zone configuration

    /**
     * Tag of the listener fragment, the only part of the listener that survives in saved state.
     */
    private String listenerTag;
    private JumpingSumoSpeedSettingsListener listener;

    private Typeface mTypeface = null;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the tag is saved, not the listener. The listener is found again from the pager's
        // fragment manager when the view is rebuilt.
        outState.putString(LISTENER_TAG, listenerTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(savedInstanceState != null){
            listenerTag = savedInstanceState.getString(LISTENER_TAG);
            // On restore, the lookup uses the pager's fragment manager. If no fragment has the tag,
            // listener is null and callbacks are skipped.
            listener = (JumpingSumoSpeedSettingsListener)getParentFragment().getFragmentManager().findFragmentByTag(listenerTag);
        }

        //create and set the custom font
        mTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/helveticaneue-condensedbold.otf");

        // The settings theme is combined below with the custom theme set by the pager.
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.jumpingsumospeedsettingspage, container, false);
        // An alpha of 0 leaves the page background fully transparent.
        view.setBackgroundColor(0x00000000);

        // create circular slider
        maxSpeedSlider = (ARCircularSlider) view.findViewById(R.id.jsss_maxspeedslider);
        maxSpeedNeutralZoneSlider = (ARCircularSlider) view.findViewById(R.id.jsss_maxspeedneutralzoneslider);

        maxSpeedSlider.setTypeface(mTypeface);
        maxSpeedNeutralZoneSlider.setTypeface(mTypeface);

        maxSpeedNeutralZoneSlider.setTitle(getResources().getString(R.string.PI001008).toUpperCase());
        maxSpeedSlider.setTitle(getResources().getString(R.string.PI001004).toUpperCase());

        // A value change only refreshes the label; nothing is saved until the finger lifts.
        maxSpeedNeutralZoneSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider arCircularSlider, float currentValue) {
                valueChanged(arCircularSlider);
            }
        });

        // Returning false leaves the event unconsumed so the slider still tracks the drag; only
        // ACTION_UP triggers a save.
        maxSpeedNeutralZoneSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    sliderReleased(view);
                }
                return false;
            }
        });

        maxSpeedSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider arCircularSlider, float currentValue) {
                valueChanged(arCircularSlider);
            }
        });

        maxSpeedSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    sliderReleased(view);
                }
                return false;
            }
        });

        // Runs after the listeners are attached, so the sliders get stored values before the theme
        // and font are applied.
        loadLocalSettings();

        // set the theme
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator(), customTheme);

        // apply custom font
        FontUtils.applyFont(getActivity(), view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Function which checks if the reset button of parent view pager should be displayed
     *
     * @return always true, reset button should be displayed
     */
    @Override
    public boolean settingsViewPagerShouldDisplayResetButton(){
        return true;
    }

    /**
     * Function which triggers the local settings loading
     */
    private void loadLocalSettings(){
        // The same file name is used in sliderReleased; both places must match for saved values to
        // be read back.
        SharedPreferences preferences = getActivity().getSharedPreferences("JUMPINGSUMO_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // With no stored value the defaults apply: 0.1 for the neutral zone and 1.0 for max speed.
        float neutralZoneTmp = preferences.getFloat(JumpingSumoSpeedSettingsSpeedNeutralZoneKey, JumpingSumoSpeedSettingsSpeedNeutralRatioDefault);
        float maxSpeedTmp = preferences.getFloat(JumpingSumoSpeedSettingsMaxSpeedKey, JumpingSumoSpeedSettingsMaxSpeedDefault);

        maxSpeedNeutralZoneSlider.setValue(neutralZoneTmp);
        maxSpeedSlider.setValue(maxSpeedTmp);

        // The listener is null when none was set or the restore lookup found nothing, and then no
        // one is notified.
        if(listener != null){
            listener.speedSettingsChanged();
        }
    }

    /**
     * Function which display the correct selected settings value
     *
     * @param arCircularSlider the slider whose value changed
     */
    private void valueChanged(View arCircularSlider) {
        // Sliders are matched by reference. Casting truncates, so 0.259 shows as "25 %", and "%%"
        // prints a literal percent sign.
        if(arCircularSlider == maxSpeedNeutralZoneSlider){
            maxSpeedNeutralZoneSlider.setDisplayValue(String.format("%d %%", (int)(maxSpeedNeutralZoneSlider.getCurrentValue()*100)));
        }else if(arCircularSlider == maxSpeedSlider){
            maxSpeedSlider.setDisplayValue(String.format("%d %%", (int)(maxSpeedSlider.getCurrentValue()*100)));
        }
    }

    /**
     * Function which manages the settings saving
     *
     * @param arCircularSlider the slider that was released
     */
    private void sliderReleased(View arCircularSlider) {

        // Stays false when the view is neither slider, and then nothing is reloaded.
        boolean localSettingsNeedSaving = false;
        SharedPreferences preferences = getActivity().getSharedPreferences("JUMPINGSUMO_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        if(arCircularSlider == maxSpeedNeutralZoneSlider){

            SharedPreferences.Editor editor;

            editor = preferences.edit();
            editor.putFloat(JumpingSumoSpeedSettingsSpeedNeutralZoneKey, maxSpeedNeutralZoneSlider.getCurrentValue());
            // commit writes synchronously, so the reload that follows reads the new value.
            editor.commit();

            localSettingsNeedSaving = true;

        }else if(arCircularSlider == maxSpeedSlider){

            SharedPreferences.Editor editor;

            editor = preferences.edit();
            editor.putFloat(JumpingSumoSpeedSettingsMaxSpeedKey, maxSpeedSlider.getCurrentValue());
            editor.commit();

            localSettingsNeedSaving = true;
        }

        // The reload sets both sliders from the stored values and notifies the listener, so every
        // release tells the listener about a change.
        if(localSettingsNeedSaving){
            loadLocalSettings();
        }
    }

    public JumpingSumoSpeedSettingsListener getListener() {
        return listener;
    }

    public void setListener(JumpingSumoSpeedSettingsListener listener) {
        this.listener = listener;
        // The tag is kept only for a Fragment listener; for any other listener it becomes null and
        // onSaveInstanceState saves null.
        listenerTag = (listener instanceof Fragment) ? ((Fragment) listener).getTag() : null;
    }
}
