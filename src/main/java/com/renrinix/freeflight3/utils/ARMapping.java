/*
 * Maps controller key codes and axis indices to named flight actions and per-axis filters, stores
 * user changes in shared preferences, and tells registered router listeners which codes changed.
 * The constructor builds the list of selectable actions and filter presets and fills a default map
 * for each. It then reads the stored entries and fills every code that was not read from the
 * defaults. At runtime applyKeyMapping and applyAllAxisMappings send input through the current
 * maps to the attached user. Setters and resets change a current map, save only the entries that
 * differ from the defaults, then notify listeners with the affected codes.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.renrinix.arsdk.arrouter.ARRouter;
import com.renrinix.arsdk.arrouter.ARSkyControllerConfig;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ARMapping implements ARRouter.InputMappingListener {
    
    /**
     * Router listeners told of each change. Adding, removing and every notification run under this
     * object's monitor, and a listener is held at most once.
     */
    private List<ARRouter.InputMappingChangedListener> listeners;
    
    /**
     * Key code to display name. Only codes in here can be set by setKeyMapping or read back from
     * storage for buttons.
     */
    private Map<Integer, String> availableKeys;
    /**
     * Axis index to display name. It gates setAxisMapping and setAxisFilter and supplies the axes
     * reported on axis and filter resets.
     */
    private Map<Integer, String> availableAxis;
    
    /**
     * Current key code to action map that applyKeyMapping dispatches through.
     */
    private Map<Integer, ButtonCallback> buttonCallbacks;
    /**
     * Fallback for each key. It fills codes absent from preferences, is the target of a reset, and
     * decides which entries are worth saving.
     */
    private Map<Integer, ButtonCallback> defaultButtonCallbacks;
    /**
     * Every selectable button action; save strings from preferences or the router are matched
     * against this list in order.
     */
    private List<ButtonCallback> availableButtonCallbacks;
    
    /**
     * Current axis index to action map that applyAllAxisMappings iterates.
     */
    private Map<Integer, AxisCallback> axisCallbacks;
    /**
     * Fallback action for each axis, used the same way as the button defaults.
     */
    private Map<Integer, AxisCallback> defaultAxisCallbacks;
    /**
     * Every selectable axis action, searched by save string.
     */
    private List<AxisCallback> availableAxisCallbacks;
    /**
     * Kept in a field because setAxisMapping writes it into axes that give up a unique action.
     */
    private AxisCallback noActionAxisCallback;
    
    /**
     * Current axis index to filter map; an axis with no entry passes its clamped reading
     * unfiltered.
     */
    private Map<Integer, AxisFilter> axisFilters;
    /**
     * Fallback filter for each axis; every available axis gets the linear preset.
     */
    private Map<Integer, AxisFilter> defaultAxisFilters;
    /**
     * Named filters offered to the router; stored strings are matched against these before the
     * parsers are tried.
     */
    private List<AxisFilter> availableFilterPresets;
    
    /**
     * Source of the shared preferences and of per-device input state.
     */
    private MainARActivity act;
    /**
     * Receiver of mapped actions. It may be null, and then button actions return false and axis
     * actions do nothing.
     */
    private ARMappingUser user;
    
    private static final String TAG = ARMapping.class.getSimpleName();
    
    /**
     * Name of the private preferences file holding the three string sets below.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.renrinix.freeflight3.utils.ARMappings";
    private static final String BUTTONS_KEY = "BUTTON_MAPPINGS";
    private static final String AXIS_KEY = "AXIS_MAPPINGS";
    private static final String FILTERS_KEY = "FILTERS_MAPPINGS";
    /**
     * Placed between the code and the save string in each stored entry; KeyMapping splits on its
     * first occurrence.
     */
    private static final String keyMappingSeparator = "|";
    
    /**
     * Builds everything in a fixed order: codes, actions, filter presets, defaults, then stored
     * preferences. The reads fill from the defaults, and the default loops read availableKeys and
     * availableAxis, so this order must hold.
     */
    public ARMapping (MainARActivity act)
    {
        this.act = act;
        // No user at first, so input dispatched before setUser reaches nobody.
        this.user = null;
        
        /* Listeners */
        this.listeners = new ArrayList<ARRouter.InputMappingChangedListener>();
        
        /* Mappings */
        this.availableAxis = new HashMap<Integer, String>();
        this.availableKeys = new HashMap<Integer, String>();
        
        // Codes are only registered on a Skycontroller; on any other device every map stays empty
        // and no input is mapped.
        if (DeviceUtils.isSkycontroller()) {
            this.availableAxis.put(5, "LEFT_UP_DOWN");
            this.availableAxis.put(4, "LEFT_LEFT_RIGHT");
            this.availableAxis.put(3, "RIGHT_UP_DOWN");
            this.availableAxis.put(2, "RIGHT_LEFT_RIGHT");
            this.availableAxis.put(1, "TOP_LEFT_UP_DOWN");
            this.availableAxis.put(0, "TOP_LEFT_LEFT_RIGHT");
            this.availableAxis.put(7, "TOP_RIGHT_UP_DOWN");
            this.availableAxis.put(6, "TOP_RIGHT_LEFT_RIGHT");
            
            this.availableKeys.put(104, "BACK");
            this.availableKeys.put(103, "HOME");
            this.availableKeys.put(96, "LEFT_MINI_JS");
            this.availableKeys.put(100, "RIGHT_MINI_JS");
            this.availableKeys.put(101, "TAKEOFF_LANDING");
            this.availableKeys.put(97, "RETURN_HOME");
            this.availableKeys.put(98, "RECORD");
            this.availableKeys.put(99, "EMERGENCY");
        }
        
        /* Button callbacks */
        this.buttonCallbacks = new HashMap<Integer, ButtonCallback>();
        this.defaultButtonCallbacks = new HashMap<Integer, ButtonCallback>();
        this.availableButtonCallbacks = new ArrayList<ButtonCallback>();
        
        // Each button action forwards to the user and returns its result as the consumed flag, or
        // false when no user is set.
        ButtonCallback backButtonCallback = new ButtonCallback("Back") {
            @Override
            public boolean doAction() {
                return user != null && user.mappingActionBack();
            }
        };
        this.availableButtonCallbacks.add(backButtonCallback);
        
        ButtonCallback settingsButtonCallback = new ButtonCallback("Settings") {
            @Override
            public boolean doAction() {
                return user != null && user.mappingActionSettings();
            }
        };
        this.availableButtonCallbacks.add(settingsButtonCallback);
        
        ButtonCallback takeOffLandingButtonCallback = new ButtonCallback("Takeoff/Landing") {
            @Override
            public boolean doAction() {
                return user != null && user.mappingActionTakeOff();
            }
        };
        this.availableButtonCallbacks.add(takeOffLandingButtonCallback);
        
        ButtonCallback recordButtonCallback = new ButtonCallback("Record") {
            @Override
            public boolean doAction() {
                return user != null && user.mappingActionRecord();
            }
        };
        this.availableButtonCallbacks.add(recordButtonCallback);
        
        ButtonCallback returnHomeButtonCallback = new ButtonCallback("Return Home") {
            @Override
            public boolean doAction() {
                return user != null && user.mappingActionReturnHome();
            }
        };
        this.availableButtonCallbacks.add(returnHomeButtonCallback);
        
        ButtonCallback emergencyButtonCallback = new ButtonCallback ("Emergency") {
            @Override
            public boolean doAction () {
                return user != null && user.mappingActionEmergency();
            }
        };
        this.availableButtonCallbacks.add(emergencyButtonCallback);
        
        ButtonCallback photoButtonCallback = new ButtonCallback ("Photo") {
            @Override
            public boolean doAction () {
                return user != null && user.mappingActionPhoto();
            }
        };
        this.availableButtonCallbacks.add(photoButtonCallback);
        
        ButtonCallback resetCameraButtonCallback = new ButtonCallback ("Reset Camera") {
            @Override
            public boolean doAction () {
                return user != null && user.mappingActionResetCamera();
            }
        };
        this.availableButtonCallbacks.add(resetCameraButtonCallback);
        
        // Selectable placeholder that never consumes the key, so a button can be unmapped while
        // still holding an entry.
        ButtonCallback noOpButtonCallback = new ButtonCallback ("No Action") {
            @Override
            public boolean doAction () {
                return false;
            }
        };
        this.availableButtonCallbacks.add(noOpButtonCallback);
        
        /* Axis callbacks */
        this.axisCallbacks = new HashMap<Integer, AxisCallback>();
        this.defaultAxisCallbacks = new HashMap<Integer, AxisCallback>();
        this.availableAxisCallbacks = new ArrayList<AxisCallback>();
        
        // Axis actions receive the filtered value first and the clamped raw value second.
        AxisCallback rollAxisCallback = new AxisCallback("Roll", true) {
            @Override
            public void doAction(float value, float unfilteredValue) {
                if (user != null)
                    user.mappingAxisRoll(value, unfilteredValue);
            }
        };
        this.availableAxisCallbacks.add(rollAxisCallback);
        
        AxisCallback pitchAxisCallback = new AxisCallback("Pitch", true) {
            @Override
            public void doAction(float value, float unfilteredValue) {
                if (user != null)
                    user.mappingAxisPitch (value, unfilteredValue);
            }
        };
        this.availableAxisCallbacks.add(pitchAxisCallback);
        
        AxisCallback yawAxisCallback = new AxisCallback("Yaw", true) {
            @Override
            public void doAction(float value, float unfilteredValue) {
                if (user != null)
                    user.mappingAxisYaw (value, unfilteredValue);
            }
        };
        this.availableAxisCallbacks.add(yawAxisCallback);
        
        AxisCallback gazAxisCallback = new AxisCallback("Gaz", true) {
            @Override
            public void doAction(float value, float unfilteredValue) {
                if (user != null)
                    user.mappingAxisGaz (value, unfilteredValue);
            }
        };
        this.availableAxisCallbacks.add(gazAxisCallback);
        
        AxisCallback camPanAxisCallback = new AxisCallback ("Camera Pan", true) {
            @Override
            public void doAction(float value, float unfilteredValue) {
                if (user != null)
                    user.mappingAxisCameraPan (value, unfilteredValue);
            }
        };
        this.availableAxisCallbacks.add(camPanAxisCallback);
        
        AxisCallback camTiltAxisCallback = new AxisCallback ("Camera Tilt", true) {
            @Override
            public void doAction(float value, float unfilteredValue) {
                if (user != null)
                    user.mappingAxisCameraTilt (value, unfilteredValue);
            }
        };
        this.availableAxisCallbacks.add(camTiltAxisCallback);
        
        // Ignores every value; this is the action that axes fall back to when they are cleared.
        this.noActionAxisCallback = new AxisCallback ("No Action", false) {
            @Override
            public void doAction(float value, float unfilteredValue) {
                /* nop */
            }
        };
        this.availableAxisCallbacks.add(noActionAxisCallback);
        
        /* Filters */
        this.axisFilters = new HashMap<Integer, AxisFilter>();
        this.defaultAxisFilters = new HashMap<Integer, AxisFilter>();
        
        this.availableFilterPresets = new ArrayList<AxisFilter>();
        
        // The only preset; it becomes the default filter of every axis.
        AxisFilter linearFilter = new ARMultipointFilter ("Linear");
        this.availableFilterPresets.add(linearFilter);
        
        /* defaults */
        if (DeviceUtils.isSkycontroller()) {
            // Read once here; the type changes only the defaults, not which codes can be mapped.
            int skytype = ARSkyControllerConfig.getType();
            
            defaultButtonCallbacks.put(104, backButtonCallback);
            defaultButtonCallbacks.put(96, settingsButtonCallback);
            defaultButtonCallbacks.put(101, takeOffLandingButtonCallback);
            defaultButtonCallbacks.put(98, recordButtonCallback);
            defaultButtonCallbacks.put(97, returnHomeButtonCallback);
            defaultButtonCallbacks.put(99, emergencyButtonCallback);
            defaultButtonCallbacks.put(100, photoButtonCallback);
            defaultButtonCallbacks.put(103, resetCameraButtonCallback);
            
            // For type 2, three defaults are replaced: LEFT_MINI_JS gets No Action, HOME gets
            // Settings and EMERGENCY gets Reset Camera. Because put overwrites, the earlier
            // assignments for those codes are dropped.
            if (skytype == 2) {
                defaultButtonCallbacks.put(96, noOpButtonCallback);
                defaultButtonCallbacks.put(103, settingsButtonCallback);
                defaultButtonCallbacks.put(99, resetCameraButtonCallback);
            }
            
            // Per the axis names, the left stick gets yaw and gaz, the right stick roll and pitch,
            // and the top-right axes the camera. Axes 0 and 1 get no entry here and fall to No
            // Action in the loop below.
            defaultAxisCallbacks.put(4, yawAxisCallback);
            defaultAxisCallbacks.put(5, gazAxisCallback);
            defaultAxisCallbacks.put(2, rollAxisCallback);
            defaultAxisCallbacks.put(3, pitchAxisCallback);
            defaultAxisCallbacks.put(6, camPanAxisCallback);
            defaultAxisCallbacks.put(7, camTiltAxisCallback);
        }
        
        // Any available key without a default gets the no-op, so after the read every available
        // key has an entry in buttonCallbacks.
        for(Map.Entry<Integer, String> e : getAvailableKeys().entrySet()) {
            if (!defaultButtonCallbacks.containsKey(e.getKey())) {
                defaultButtonCallbacks.put(e.getKey(), noOpButtonCallback);
            }
        }
        
        // In the same way, every available axis ends with a default action and the linear preset
        // as its default filter.
        for (Map.Entry<Integer, String> e : getAvailableAxis().entrySet()) {
            if (!defaultAxisCallbacks.containsKey(e.getKey())) {
                defaultAxisCallbacks.put(e.getKey(), noActionAxisCallback);
            }
            if (!defaultAxisFilters.containsKey(e.getKey())) {
                defaultAxisFilters.put(e.getKey(), linearFilter);
            }
        }

        /* read prefs */
        readButtonCallbacksFromPreferences();
        // These reads, like the button read before them, must follow the default setup, because
        // each fills codes absent from storage with the defaults just built.
        readAxisCallbacksFromPreferences();
        readAxisFiltersFromPreferences();
    }
    
    /**
     * Replaces any previous user; the actions read the field at call time, so the change applies
     * from the next input.
     */
    public void setUser(ARMappingUser user) {
        this.user = user;
    }
    
    /**
     * After this, button actions report not consumed and axis actions are ignored until a new user
     * is set.
     */
    public void removeUser() {
        this.user = null;
    }
    
    /**
     * Ignores a listener that is already registered, so each one is notified once per change.
     */
    @Override
    public synchronized void addChangedListener(ARRouter.InputMappingChangedListener l) {
        if (!this.listeners.contains(l))
            this.listeners.add(l);
    }

    @Override
    public synchronized void removeChangedListener(ARRouter.InputMappingChangedListener l) {
        this.listeners.remove(l);
    }
    
    /**
     * The three notifiers hold the monitor while iterating, so add or remove calls from other
     * threads wait until all listeners have been told.
     */
    private synchronized void callListenersForKeyMap (List<Integer> changedKeys) {
        Iterator<ARRouter.InputMappingChangedListener> it = listeners.iterator();
        while (it.hasNext()) {
            ARRouter.InputMappingChangedListener l = it.next();
            l.didUpdateKeys(changedKeys);
        }
    }
    
    private synchronized void callListenersForAxisMap (List<Integer> changedAxis) {
        Iterator<ARRouter.InputMappingChangedListener> it = listeners.iterator();
        while (it.hasNext()) {
            ARRouter.InputMappingChangedListener l = it.next();
            l.didUpdateAxis(changedAxis);
        }
    }
    
    private synchronized void callListenersForAxisFilters (List<Integer> changedFilters) {
        Iterator<ARRouter.InputMappingChangedListener> it = listeners.iterator();
        while (it.hasNext()) {
            ARRouter.InputMappingChangedListener l = it.next();
            l.didUpdateFilters(changedFilters);
        }
    }
    
    // runs the callback mapped to the event's key code
    public boolean applyKeyMapping (KeyEvent event) {
        // Returns false when the key has no entry or its action declines, for example No Action or
        // no user set, so the caller may handle the event itself.
        boolean consumed = false;
        
        ButtonCallback r = buttonCallbacks.get(event.getKeyCode());
        if (r != null) {
            consumed = r.doAction();
        }
        
        return consumed;
    }
    
    // feeds every mapped axis of the device through its filter and callback
    public boolean applyAllAxisMappings (int deviceId) {
        // Returns true only when the device state is a SkyControllerInputDeviceState, even if no
        // axis has an action. Any other state, including null, returns false without calling
        // anything.
        boolean done = false;
        InputDeviceState deviceState = act.getInputDeviceState(deviceId);
        if (deviceState instanceof SkyControllerInputDeviceState) {
            done = true;
            SkyControllerInputDeviceState skyState = (SkyControllerInputDeviceState)deviceState;
            
            Iterator<Integer> it = axisCallbacks.keySet().iterator();
            int ax;
            
            while (it.hasNext()) {
                ax = it.next();
                AxisCallback ac = axisCallbacks.get(ax);
                if (ac != null) {
                    AxisFilter af = axisFilters.get(ax);
                    
                    // Readings are clamped to [-1, 1] before filtering, for example 1.3 becomes
                    // 1.0 and -2.0 becomes -1.0.
                    float initialValue = skyState.getAxisValue(ax);
                    if (initialValue > +1f) initialValue = +1f;
                    if (initialValue < -1f) initialValue = -1f;

                    
                    // Without a filter the clamped reading passes through, so the action gets the
                    // same value twice.
                    float filteredValue = initialValue;
                    if (af != null) {
                        filteredValue = af.filterAxis(initialValue);
                    }
                    
                    // Every axis in axisCallbacks is dispatched on each call, including those
                    // mapped to No Action.
                    ac.doAction(filteredValue, initialValue);
                }
            }
        }
        
        
        return done;
    }
    
    /**
     * Linear scan by save string that returns the first match, or null for null or unknown input.
     */
    private ButtonCallback getButtonCallbackFromString (String input) {
        if (input != null) {
            ButtonCallback callback = null;
            Iterator<ButtonCallback> it = availableButtonCallbacks.iterator();
            while (it.hasNext()) {
                ButtonCallback bc_test = it.next();
                if (input.equals(bc_test.toSaveString())) {
                    callback = bc_test;
                    break;
                }
            }
            
            return callback;
        }
        else
            return null;
    }
    
    /**
     * Entries are stored as code, separator, save string. Malformed entries, unknown actions and
     * codes outside availableKeys are dropped, and only the last case logs a warning.
     */
    private void readButtonCallbacksFromPreferences () {
        SharedPreferences sp = act.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Set<String> bc = sp.getStringSet(BUTTONS_KEY, null);
        
        if (bc != null) {
            // Set iteration order is not specified, so if two stored entries name the same code,
            // whichever comes last wins.
            Iterator<String> it = bc.iterator();
            while (it.hasNext()) {
                String mapping = it.next();
                
                KeyMapping km = new KeyMapping (mapping);
                if (km.valid) {
                    ButtonCallback bc_test = getButtonCallbackFromString(km.value);
                    if (bc_test != null) {
                        // make sure that key can be actually mapped
                        if (availableKeys.containsKey(km.key)) {
                            this.buttonCallbacks.put(km.key, bc_test);
                        }
                        else {
                            ARSALPrint.w(TAG, "Did read key mapping for key " + km.key + ", which is not in available mappings");
                        }
                    }
                }
            }
        }
        
        // load defaults for unread stuff
        Iterator<Map.Entry<Integer, ButtonCallback>> it = defaultButtonCallbacks.entrySet().iterator();
        // Codes still unset take their default, so every default code ends with an entry.
        while (it.hasNext()) {
            Map.Entry<Integer, ButtonCallback> e = it.next();
            if (!this.buttonCallbacks.containsKey(e.getKey())) {
                this.buttonCallbacks.put(e.getKey(), e.getValue());
            }
        }
    }
    
    /**
     * Writes only entries that differ, by equals, from the default for their code; codes without a
     * default are always written. For example, after a reset the written set is empty, and
     * remapping key 104 alone writes one entry.
     */
    private void saveButtonCallbacksToPreferences () {
        SharedPreferences sp = act.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        Set<String> valuesToSave = new HashSet<String> (buttonCallbacks.size());
        
        Iterator<Map.Entry<Integer, ButtonCallback>> it = buttonCallbacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ButtonCallback> e = it.next();
            boolean needToSave = true;
            ButtonCallback bc = e.getValue();
            
            // only save if we're not equal to the default
            if (defaultButtonCallbacks.containsKey(e.getKey())) {
                if (!defaultButtonCallbacks.get(e.getKey()).equals(bc)) {
                    needToSave = true;
                }
                else {
                    needToSave = false;
                }
            }
            
            if (needToSave) {
                String val = String.valueOf(e.getKey()) + keyMappingSeparator + bc.toSaveString();
                valuesToSave.add(val);
            }
        }
        
        // The whole stored set is replaced, so an entry that now matches its default disappears
        // from storage.
        editor.putStringSet(BUTTONS_KEY, valuesToSave);
        // commit writes synchronously before returning.
        editor.commit();
    }
    
    private AxisCallback getAxisCallbackFromString (String input) {
        if (input != null) {
            AxisCallback callback = null;
            Iterator<AxisCallback> it = availableAxisCallbacks.iterator();
            while (it.hasNext()) {
                AxisCallback ac_test = it.next();
                if (input.equals(ac_test.toSaveString())) {
                    callback = ac_test;
                    break;
                }
            }
            
            return callback;
        }
        
        return null;
    }
    
    /**
     * Unlike the button read, stored axis codes are not checked against availableAxis; any
     * well-formed entry naming a known action is accepted.
     */
    private void readAxisCallbacksFromPreferences () {
        SharedPreferences sp = act.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Set<String> ac = sp.getStringSet(AXIS_KEY, null);
        
        if (ac != null) {
            Iterator<String> it = ac.iterator();
            while (it.hasNext()) {
                String mapping = it.next();
                
                KeyMapping km = new KeyMapping (mapping);
                if (km.valid) {
                    AxisCallback ac_test = getAxisCallbackFromString(km.value);
                    if (ac_test != null) {
                        this.axisCallbacks.put(km.key, ac_test);
                    }
                }
            }
        }
        
        // Fills axes absent from storage with their default action.
        Iterator<Map.Entry<Integer, AxisCallback>> it = defaultAxisCallbacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AxisCallback> e = it.next();
            if (!this.axisCallbacks.containsKey(e.getKey())) {
                this.axisCallbacks.put(e.getKey(), e.getValue());
            }
        }
    }
    
    /**
     * Follows the same rule as the button save: entries equal to their default are skipped and the
     * AXIS_KEY set is replaced as a whole.
     */
    private void saveAxisCallbacksToPreferences () {
        SharedPreferences sp = act.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        Set<String> valuesToSave = new HashSet<String> (axisCallbacks.size());
        
        Iterator<Map.Entry<Integer, AxisCallback>> it = axisCallbacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AxisCallback> e = it.next();
            boolean needToSave = true;
            AxisCallback ac = e.getValue();
            
            // only save if we're not equal to the default
            if (defaultAxisCallbacks.containsKey(e.getKey())) {
                if (!defaultAxisCallbacks.get(e.getKey()).equals(ac)) {
                    needToSave = true;
                }
                else {
                    needToSave = false;
                }
            }
            
            if (needToSave) {
                String val = String.valueOf(e.getKey()) + keyMappingSeparator + ac.toSaveString();
                valuesToSave.add(val);
            }
        }
        
        editor.putStringSet(AXIS_KEY, valuesToSave);
        editor.commit();
    }
    
    /**
     * Tries the presets by save string, then ARMultipointFilter.fromString, then
     * ARExpFilter.fromString, and returns the first non-null result, or null if none matches.
     */
    private AxisFilter getAxisFilterFromString (String input) {
        if (input != null) {
            AxisFilter af = null;
            
            Iterator<AxisFilter> it = availableFilterPresets.iterator();
            while (it.hasNext()) {
                AxisFilter af_test = it.next();
                if (input.equals(af_test.toSaveString())) {
                    af = af_test;
                    break;
                }
            }
            
            if (af == null) {
                af = ARMultipointFilter.fromString(input);
            }
            
            if (af == null) {
                af = ARExpFilter.fromString(input);
            }
            
            return af;
        }
        else {
            return null;
        }
    }
    
    /**
     * Parses FILTERS_KEY entries like the axis read, with no check against availableAxis, then
     * fills axes that were not read with the linear default.
     */
    private void readAxisFiltersFromPreferences () {
        SharedPreferences sp = act.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Set<String> af = sp.getStringSet(FILTERS_KEY, null);
        
        if (af != null) {
            Iterator<String> it = af.iterator();
            while (it.hasNext()) {
                String mapping = it.next();
                
                KeyMapping km = new KeyMapping (mapping);
                if (km.valid) {
                    AxisFilter af_test = getAxisFilterFromString(km.value);
                    if (af_test != null) {
                        this.axisFilters.put(km.key, af_test);
                    }
                }
            }
        }
        
        Iterator<Map.Entry<Integer, AxisFilter>> it = defaultAxisFilters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AxisFilter> e = it.next();
            if (!this.axisFilters.containsKey(e.getKey())) {
                this.axisFilters.put(e.getKey(), e.getValue());
            }
        }
    }
    
    /**
     * Writes the filters that are not equal to their axis default; what counts as equal depends on
     * the filter's equals.
     */
    private void saveAxisFiltersToPreferences () {
        SharedPreferences sp = act.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        Set<String> valuesToSave = new HashSet<String> (axisFilters.size());
        
        Iterator<Map.Entry<Integer, AxisFilter>> it = axisFilters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AxisFilter> e = it.next();
            boolean needToSave = true;
            AxisFilter af = e.getValue();
            
            // only save if we're not equal to the default
            if (defaultAxisFilters.containsKey(e.getKey())) {
                if (!defaultAxisFilters.get(e.getKey()).equals(af)) {
                    needToSave = true;
                }
                else {
                    needToSave = false;
                }
            }
            
            if (needToSave) {
                String val = String.valueOf(e.getKey()) + keyMappingSeparator + af.toSaveString();
                valuesToSave.add(val);
            }
        }
        
        editor.putStringSet(FILTERS_KEY, valuesToSave);
        editor.commit();
    }
    
    /**************
     * PROVIDER METHODS
     **************/
    
    @Override
    public void resetDefaultKeyMappings() {
        // Restores defaults and saves, which stores an empty set since every entry then equals its
        // default, then reports every available key as changed.
        buttonCallbacks.clear();
        buttonCallbacks.putAll(defaultButtonCallbacks);
        saveButtonCallbacksToPreferences();
        
        callListenersForKeyMap (new ArrayList<Integer>(availableKeys.keySet()));
    }
    
    @Override
    public void resetDefaultAxisMappings() {
        axisCallbacks.clear();
        // Any axis outside the defaults loses its entry, because the map is cleared before the
        // copy.
        axisCallbacks.putAll(defaultAxisCallbacks);
        saveAxisCallbacksToPreferences();
        
        // Reports every available axis, not only those that changed.
        callListenersForAxisMap (new ArrayList<Integer>(availableAxis.keySet()));
    }
    
    @Override
    public void resetDefaultAxisFilters() {
        axisFilters.clear();
        // Every axis goes back to the shared linear preset object.
        axisFilters.putAll(defaultAxisFilters);
        saveAxisFiltersToPreferences();
        
        callListenersForAxisFilters (new ArrayList<Integer>(availableAxis.keySet()));
    }
    
    public void resetAll () {
        // Each reset saves and notifies on its own, so listeners get three separate calls, filters
        // first.
        resetDefaultAxisFilters ();
        resetDefaultAxisMappings ();
        resetDefaultKeyMappings ();
    }
    
    @Override
    public Map<Integer, String> getAvailableKeys () {
        // Returns a copy, so callers cannot change which codes may be mapped.
        return new HashMap<Integer, String> (availableKeys);
    }
    
    @Override
    public Map<Integer, String> getAvailableAxis () {
        return new HashMap<Integer, String> (availableAxis);
    }
    
    @Override
    public Map<String, String> getAvailableKeyMappings () {
        // Keys are save strings that setKeyMapping accepts; values are display names.
        Map<String, String> ret = new HashMap<String, String>();
        Iterator<ButtonCallback> it = availableButtonCallbacks.iterator();
        while (it.hasNext()) {
            ButtonCallback bc = it.next();
            ret.put(bc.toSaveString(), bc.getName());
        }
        return ret;
    }
    
    @Override
    public Map<String, String> getAvailableAxisMappings () {
        Map<String, String> ret = new HashMap<String, String>();
        Iterator<AxisCallback> it = availableAxisCallbacks.iterator();
        while (it.hasNext()) {
            AxisCallback ac = it.next();
            ret.put(ac.toSaveString(), ac.getName());
        }
        return ret;
    }
    
    @Override
    public Map<String, String> getPresetFilters () {
        // Lists presets only; setAxisFilter also accepts any string the two filter parsers
        // understand.
        Map<String, String> ret = new HashMap<String, String>();
        Iterator<AxisFilter> it = availableFilterPresets.iterator();
        while (it.hasNext()) {
            AxisFilter af = it.next();
            ret.put(af.toSaveString(), af.getName());
        }
        return ret;
    }
    
    @Override
    public Map<Integer, String> getCurrentKeyMappings () {
        // Snapshot of current actions as save strings, in the same form setKeyMapping takes.
        Map<Integer, String> ret = new HashMap<Integer, String>();
        Iterator<Map.Entry<Integer, ButtonCallback>> it = buttonCallbacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ButtonCallback> e = it.next();
            ret.put(e.getKey(), e.getValue().toSaveString());
        }
        return ret;
    }
    
    @Override
    public Map<Integer, String> getCurrentAxisMappings () {
        Map<Integer, String> ret = new HashMap<Integer, String>();
        Iterator<Map.Entry<Integer, AxisCallback>> it = axisCallbacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AxisCallback> e = it.next();
            ret.put(e.getKey(), e.getValue().toSaveString());
        }
        return ret;
    }
    
    @Override
    public Map<Integer, String> getCurrentAxisFilters () {
        Map<Integer, String> ret = new HashMap<Integer, String>();
        Iterator<Map.Entry<Integer, AxisFilter>> it = axisFilters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AxisFilter> e = it.next();
            ret.put(e.getKey(), e.getValue().toSaveString());
        }
        return ret;
    }
    
    @Override
    public void setKeyMapping (int code, String value) {
        // A code outside availableKeys or a value that matches no action leaves everything
        // unchanged, with no save and no notification.
        boolean ok = this.availableKeys.containsKey(code);
        ButtonCallback bc = getButtonCallbackFromString (value);
        List<Integer> ret = null;
        if (ok) {
            ret = new ArrayList<Integer>();
            ret.add(code);
        }
        
        if (bc != null && ok) {
            buttonCallbacks.put(code, bc);
            saveButtonCallbacksToPreferences();
            
            callListenersForKeyMap(ret);
        }
    }
    
    @Override
    public void setAxisMapping (int code, String value) {
        // As with keys, an unknown axis or an unmatched value makes the call do nothing.
        boolean ok = this.availableAxis.containsKey(code);
        AxisCallback ac = getAxisCallbackFromString (value);
        List<Integer> ret = null;
        
        if (ok) {
            ret = new ArrayList<Integer>();
            ret.add(code);
        }
        
        if (ac != null && ok) {
            // make sure that no other code is set to the same unique callback
            if (ac.isUnique()) {
                Iterator<Map.Entry<Integer, AxisCallback>> it = axisCallbacks.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, AxisCallback> e = it.next();
                    if (e.getValue().equals(ac)) {
                        ret.add(e.getKey());
                    }
                }
                
                Iterator<Integer> it2 = ret.iterator();
                while (it2.hasNext()) {
                    int i = it2.next();
                    axisCallbacks.put(i, noActionAxisCallback);
                }
            }
            
            // Set after the clearing loop so the target keeps the new action.
            axisCallbacks.put(code, ac);
            saveAxisCallbacksToPreferences();
            
            callListenersForAxisMap(ret);
        }
    }
    
    @Override
    public void setAxisFilter (int code, String value) {
        // Filters have no uniqueness rule; several axes may share one filter object.
        boolean ok = this.availableAxis.containsKey(code);
        AxisFilter af = getAxisFilterFromString(value);
        List<Integer> ret = null;
        
        if (ok) {
            ret = new ArrayList<Integer>();
            ret.add(code);
        }
        
        if (af != null && ok) {
            axisFilters.put(code, af);
            saveAxisFiltersToPreferences();
            
            callListenersForAxisFilters(ret);
        }
    }
    
    /**
     * Parsed form of one stored entry, code then value.
     */
    private class KeyMapping {
        // key -> identifier of axis or key
        public boolean valid = false; // false if parsing failed
        public int key;
        public String value;
        
        public KeyMapping (String source) {
            // The separator is escaped because split takes a regex and a bare pipe means
            // alternation. The limit of 2 keeps later separators in value, so "97|a|b" gives key
            // 97 and value "a|b".
            String[] kv = source.split("\\" + keyMappingSeparator, 2);
            // With no separator kv has one element and the entry stays invalid.
            if (kv.length == 2) {
                value = kv[1];
                try {
                    // A code that is not a number leaves valid false, so every reader skips the
                    // entry.
                    key = Integer.parseInt(kv[0]);
                    valid = true;
                }
                catch (NumberFormatException e) {
                }
            }
        }
    }
}
