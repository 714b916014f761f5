/*
 * Lets the user tune two Jumping Sumo piloting parameters, maximum turn and turn neutral zone.
 * Each is stored as a fraction in a private SharedPreferences file and shown on a circular slider
 * as a percentage. While a slider moves, only its label changes. On release, the value is
 * committed to preferences, then reloaded into both sliders and reported to the optional
 * JumpingSumoPilotingSettingsListener. The listener survives recreation when it is a fragment: its
 * tag is saved and looked up again through the parent fragment's FragmentManager.
 */
package com.renrinix.freeflight3.settings.jumpingsumo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class JumpingSumoPilotingSettingsPage extends ARFragment implements ARSettingsPageInterface
{
    private static final String TAG = JumpingSumoPilotingSettingsPage.class.getSimpleName();
    private Typeface mTypeface;

    /**
     * Key under which onSaveInstanceState stores the listener's fragment tag.
     */
    private static final String LISTENER_TAG = "LISTENER_TAG";

    /** Shared preferences */
    public static final String JumpingSumoPilotingSettingsMaxTurnKey            = "JumpingSumoPilotingSettingsMaxTurnKey";
    public static final String JumpingSumoPilotingSettingsTurnNeutralZoneKey   = "JumpingSumoPilotingSettingsTurnNeutralZoneKey";

    /**
     * Fallback values read when a key is absent from the preferences file: 0.45 for maximum turn
     * and 0.1 for the neutral zone, both as fractions.
     */
    public static final float JumpingSumoPilotingSettingsMaxTurnDefault                 = 0.45f;
    public static final float JumpingSumoPilotingSettingsTurnNeutralRatioDefault        = 0.1f;


    private String listenerTag;
    private JumpingSumoPilotingSettingsListener listener;

    /** Fields */
    private ARCircularSlider maxTurnSlider;
    private ARCircularSlider maxTurnNeutralZoneSlider;
    
    public JumpingSumoPilotingSettingsPage() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // listenerTag is set in setListener when the listener is a fragment. After a restore, it
        // holds what was saved before.
        outState.putString(LISTENER_TAG, listenerTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if ( savedInstanceState != null ) {
            listenerTag = savedInstanceState.getString(LISTENER_TAG);
            // The listener is found by tag in the parent fragment's FragmentManager; if no
            // fragment there has that tag, findFragmentByTag returns null and no listener is
            // notified.
            listener = (JumpingSumoPilotingSettingsListener) getParentFragment().getFragmentManager().findFragmentByTag(listenerTag);
        }

        mTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/helveticaneue-condensedbold.otf");
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.jumpingsumopilotingsettingspage, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);

        // fetch views
        maxTurnSlider = (ARCircularSlider)view.findViewById(R.id.jsps_maxturnslider);
        maxTurnNeutralZoneSlider = (ARCircularSlider)view.findViewById(R.id.jsps_maxturnneutralzoneslider);

        maxTurnSlider.setTypeface(mTypeface);
        maxTurnNeutralZoneSlider.setTypeface(mTypeface);
        maxTurnNeutralZoneSlider.setTitle(getResources().getString(R.string.PI001007).toUpperCase());
        maxTurnSlider.setTitle(getResources().getString(R.string.PI001003).toUpperCase());

        // add listeners
        maxTurnNeutralZoneSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider circularSlider, float value) {
                // Only refreshes the label; the value is stored once the finger lifts, in
                // sliderReleased.
                valueChanged(circularSlider);
            }
        });
        maxTurnNeutralZoneSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sliderReleased(v);
                }

                // Returning false lets the slider still process the touch, so dragging keeps
                // working.
                return false;
            }
        });
        maxTurnSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider circularSlider, float value)
            {
                valueChanged(circularSlider);
            }
        });
        maxTurnSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    sliderReleased(v);
                }

                return false;
            }
        });

        // load settings
        loadLocalSettings();

        // apply theme
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator(), customTheme);

        FontUtils.applyFont(getActivity(), view);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    //region ARSettingsPageInterface
    @Override
    public boolean settingsViewPagerShouldDisplayResetButton() {
        return true;
    }
    //endregion ARSettingsPageInterface

    /**
     * Methods
     */
    private void loadLocalSettings() {
        // This preferences file name must match the one in sliderReleased, because the two methods
        // read and write the same keys.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("JUMPINGSUMO_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        float turnNeutralZone  = sharedPreferences.getFloat(JumpingSumoPilotingSettingsTurnNeutralZoneKey, JumpingSumoPilotingSettingsTurnNeutralRatioDefault);
        float maxTurn = sharedPreferences.getFloat(JumpingSumoPilotingSettingsMaxTurnKey, JumpingSumoPilotingSettingsMaxTurnDefault);


        maxTurnNeutralZoneSlider.setValue(turnNeutralZone);
        maxTurnSlider.setValue(maxTurn);

        // The listener is notified on every load, both when the view is created and after each
        // slider release.
        if ( listener != null ) {
            listener.pilotingSettingsChanged();
        }
    }

    private void valueChanged(View view) {
        if ( view == maxTurnNeutralZoneSlider) {
            // The stored fraction is multiplied by 100 and truncated; for example, 0.5 is shown as
            // "50 %".
            maxTurnNeutralZoneSlider.setDisplayValue(String.format("%d %%", (int) (maxTurnNeutralZoneSlider.getCurrentValue() * 100)));
        }
        else if ( view == maxTurnSlider )
        {
            maxTurnSlider.setDisplayValue(String.format("%d %%", (int)(maxTurnSlider.getCurrentValue()*100)));
        }
    }

    private void sliderReleased(View view) {
        // Stays false for any view other than the two sliders, so nothing is reloaded or reported
        // in that case.
        boolean valueChanged = false;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("JUMPINGSUMO_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        if (view == maxTurnNeutralZoneSlider) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putFloat(JumpingSumoPilotingSettingsTurnNeutralZoneKey, maxTurnNeutralZoneSlider.getCurrentValue());
            // commit writes synchronously, so the new value is in place before loadLocalSettings
            // reads it back below.
            editor.commit();
            valueChanged = true;
        } else if (view == maxTurnSlider) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putFloat(JumpingSumoPilotingSettingsMaxTurnKey, maxTurnSlider.getCurrentValue());
            editor.commit();
            valueChanged = true;
        }

        if ( valueChanged ) {
            // Reloading writes the stored values back into both sliders and notifies the listener
            // of the change.
            loadLocalSettings();
        }
    }

    public JumpingSumoPilotingSettingsListener getListener() {
        return listener;
    }

    public void setListener(JumpingSumoPilotingSettingsListener listener) {
        this.listener = listener;
        // A listener that is not a Fragment gets a null tag, so nothing can be looked up for it
        // after the fragment is restored.
        listenerTag = (listener instanceof Fragment) ? ((Fragment) listener).getTag() : null;
    }
}
