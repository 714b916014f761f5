/*
 * Keeps a list of debug-setting entries in step with the device controller's notification
 * dictionary and reports changes to a Listener on the UI thread. The constructor registers for
 * dictionary-change broadcasts and does a first full read, and close unregisters. An info
 * notification rebuilds the whole list through createDebugInfoEntry, which picks a boolean,
 * decimal or text entry from the type field. A list-changed notification updates only the entry
 * with the matching id. Entries send user edits to the device through setValue and mark themselves
 * as updating until update brings back the device's value.
 */
package com.renrinix.freeflight3.settings.generic;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_TYPE_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import java.util.ArrayList;

/**
 * This class handles the logic relative to debug settings.
 * It owns a list of entries given to the listener.
 */
public class GenericDebugSettings
    implements NotificationDictionaryReceiverDelegate
{
    /**
     * Debug setting entry.
     */
    public static abstract class Entry<T>
    {
        /**
         * Type of entry
         */
        public static enum Type
        {
            /** Boolean read-only */
            BOOLEAN_RO,
            /** Boolean read-write */
            BOOLEAN_RW,
            /** String read-only */
            STRING_RO,
            /** String read-write */
            STRING_RW,
            /** Double read-only */
            DOUBLE_RO,
            /** Double read-write */
            DOUBLE_RW
        }

        /**
         * Set to true by setValue when a new value is sent to the device and cleared by update
         * when the device reports a value back, so a UI can show the entry as pending in between.
         */
        protected boolean isUpdating;

        public boolean isUpdating()
        {
            return isUpdating;
        }

        /**
         * Ids come from the device and are what list-changed notifications use to find the entry.
         */
        public abstract int getId();
        public abstract String getLabel();
        public abstract Type getType();
        public abstract T getValue();
        /**
         * Implementations here send the value to the device without changing the stored value; the
         * stored value changes only in update.
         */
        public abstract void setValue(T value);
        /**
         * Parses a value string reported by the device into T, clears isUpdating, and notifies the
         * listener.
         */
        public abstract void update(String strValue);
    }

    public interface Listener
    {
        /**
         * Called when the whole data set of entries changed.
         * @param entries new set of entries
         */
        public void onDataSetChanged(Entry[] entries);

        /**
         * Called when only one entry changed.
         * @param entryId id of the entry.
         */
        public void onEntryChanged(int entryId);
    }

    private static final boolean useFakeData = false;

    private final MainARActivity mainARActivity;

    private final Listener listener;
    /**
     * Cleared and refilled on every info notification, so entry objects handed to the listener
     * earlier are replaced, not updated in place.
     */
    private final ArrayList<Entry<?>> entries;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    public GenericDebugSettings(Listener listener, MainARActivity mainARActivity)
    {
        this.listener = listener;
        this.mainARActivity = mainARActivity;
        this.entries = new ArrayList<Entry<?>>();

        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

        // With no controller at construction time, the receiver is never registered and no initial
        // read happens.
        DeviceController deviceController = mainARActivity.getDeviceController();
        if (deviceController != null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(deviceController.getApplicationContext());
            lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
            // A null dictionary forces the full rebuild path, which loads whatever debug state the
            // controller already holds.
            onNotificationDictionaryChanged(null);
        }
    }

    public void close()
    {
        DeviceController deviceController = mainARActivity.getDeviceController();
        if (deviceController != null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(deviceController.getApplicationContext());
            lbm.unregisterReceiver(notificationDictionaryReceiver);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        DeviceController deviceController = mainARActivity.getDeviceController();
        if (deviceController != null)
        {
            // A null dictionary means an unfiltered refresh; otherwise the list is rebuilt only if
            // the info notification is among the changed keys.
            if (dictionary == null || dictionary.containsKey("DeviceControllerDebugSettingsStateInfoNotification"))
            {
                ARBundle dict = deviceController.getNotificationDictionary();

                Bundle debugInfoBundle = dict.getBundle("DeviceControllerDebugSettingsStateInfoNotification");
                // The current values, if present, are passed to each entry, so they take
                // precedence over the initial values carried in the info bundle.
                Bundle debugInfoValuesBundle = dict.getBundle("DeviceControllerDebugSettingsStateListChangedNotification");
                if (debugInfoBundle != null)
                {
                    // Clearing happens only when an info bundle exists, so the previous list stays
                    // if the controller holds no debug info.
                    entries.clear();

                    // Sub-bundles are keyed by position as a decimal string, from "0" to size-1,
                    // and a missing index is skipped. A bundle with keys "0" and "2" has size 2,
                    // so only "0" and "1" are tried and only entry 0 is built.
                    for (int i = 0; i < debugInfoBundle.size(); i++)
                    {
                        Bundle infoBundle = debugInfoBundle.getBundle(String.format("%s", i));
                        if (infoBundle != null)
                        {
                            Entry<?> entry = createDebugInfoEntry(infoBundle, debugInfoValuesBundle);
                            // createDebugInfoEntry returns null for unknown types, so such entries
                            // are dropped.
                            if (entry != null)
                            {
                                entries.add(entry);
                            }
                        }
                    }

                    mainARActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The array is built inside the runnable, so it reflects the list as
                            // it is when the UI thread runs it.
                            listener.onDataSetChanged(entries.toArray(new Entry[entries.size()]));
                        }
                    });
                }
            }

            // This is checked against the broadcast dictionary, not the stored one, so
            // single-value updates apply only on an actual change and never on a null refresh.
            if (dictionary != null && dictionary.containsKey("DeviceControllerDebugSettingsStateListChangedNotification"))
            {
                Bundle debugInfoValuesBundle = dictionary.getBundle("DeviceControllerDebugSettingsStateListChangedNotification");
                if (debugInfoValuesBundle != null)
                {

                    // The changed setting's id selects the sub-bundle keyed by that id in decimal;
                    // for example, id 7 reads sub-bundle "7".
                    final short changedId = debugInfoValuesBundle.getShort("DeviceControllerDebugSettingsStateListChangedNotificationIdKey");

                    Bundle debugInfoValue = debugInfoValuesBundle.getBundle(String.format("%d", changedId));
                    if (debugInfoValue != null)
                    {
                        int id = debugInfoValue.getShort("DeviceControllerDebugSettingsStateListChangedNotificationIdKey");

                        final String value = debugInfoValue
                                .getString("DeviceControllerDebugSettingsStateListChangedNotificationValueKey");

                        for(int i=0; i<entries.size(); i++)
                        {
                            @SuppressWarnings("rawtypes")
                            final Entry entry = entries.get(i);
                            if (entry != null)
                            {
                                // Ids are compared as ints; the first matching entry is updated
                                // and the search stops.
                                if (entry.getId() == id)
                                {
                                    // we found the entry

                                    // Notify the client
                                    mainARActivity.runOnUiThread(new Runnable()
                                    {
                                        @SuppressWarnings("unchecked")
                                        @Override
                                        public void run()
                                        {
                                            // update runs on the UI thread, so the listener's
                                            // onEntryChanged is also called from there.
                                            entry.update(value);
                                        }
                                    });

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a debug info entry (boolean, string, etc...)
     * @param debugInfoBundle bundle that contains debug info (id, label, mode and value).
     * @param debugInfoValues bundle that contains the current value of the debug setting
     */
    private Entry<?> createDebugInfoEntry(Bundle debugInfoBundle, Bundle debugInfoValues)
    {
        Entry<?> entry = null;

        // A missing type key defaults to the MAX value, which falls through to the default branch
        // and yields a null entry.
        int type = debugInfoBundle.getInt(
                "DeviceControllerDebugSettingsStateInfoNotificationTypeKey",
                ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_TYPE_ENUM.ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_TYPE_MAX
                        .getValue());

        switch (ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_TYPE_ENUM.getFromValue(type))
        {
            case ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_TYPE_BOOL:
            {
                entry = new BooleanDebugInfoEntry(debugInfoBundle, debugInfoValues);
                break;
            }
            case ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_TYPE_DECIMAL:
            {
                entry = new DoubleDebugInfoEntry(debugInfoBundle, debugInfoValues);
                break;
            }
            case ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_TYPE_TEXT:
            {
                entry = new TextDebugInfoEntry(debugInfoBundle, debugInfoValues);
                break;
            }
            case ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_TYPE_MAX:
            default:
            {
                // do nothing
                break;
            }
        }
        return entry;
    }

    private void createFakeData()
    {
    }

    private abstract class DebugInfoEntry<T> extends Entry<T>
    {
        protected final short id;
        protected final String label;
        protected final boolean isReadOnly;

        /**
         * Reads the id, label and mode shared by every entry type. Any mode value other than
         * READ_ONLY makes the entry read-write.
         */
        public DebugInfoEntry(Bundle debugInfoBundle)
        {
            this.id = debugInfoBundle.getShort("DeviceControllerDebugSettingsStateInfoNotificationIdKey");
            this.label = debugInfoBundle.getString("DeviceControllerDebugSettingsStateInfoNotificationLabelKey");
            this.isReadOnly = debugInfoBundle.getInt("DeviceControllerDebugSettingsStateInfoNotificationModeKey") == ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_ENUM.ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_READ_ONLY
                    .getValue();
        }

        @Override
        public int getId()
        {
            return this.id;
        }

        @Override
        public String getLabel()
        {
            return this.label;
        }
    }

    private class TextDebugInfoEntry extends DebugInfoEntry<String>
    {
        /**
         * Starts empty but becomes null if the chosen bundle lacks the value key; getValue maps
         * null back to "".
         */
        String value = "";

        public TextDebugInfoEntry(Bundle debugInfoBundle, Bundle debugInfoValues)
        {
            super(debugInfoBundle);

            Bundle valueBundle = null;

            if (debugInfoValues != null)
            {
                valueBundle = debugInfoValues.getBundle(String.format("%d", getId()));
            }

            // A value under this entry's id in the list-changed bundle takes precedence over the
            // initial value in the info bundle.
            if (valueBundle != null)
            {
                this.value = valueBundle.getString("DeviceControllerDebugSettingsStateListChangedNotificationValueKey");
            }
            else
            {
                this.value = debugInfoBundle.getString("DeviceControllerDebugSettingsStateInfoNotificationValueKey");
            }
        }

        @Override
        public void update(String strValue)
        {
            this.value = strValue;
            this.isUpdating = false;
            listener.onEntryChanged(id);
        }

        @Override
        public Type getType()
        {
            // The mode read in the base constructor selects between the read-only and read-write
            // string types.
            return this.isReadOnly ? Type.STRING_RO : Type.STRING_RW;
        }

        @Override
        public String getValue()
        {
            return value != null ? value : "";
        }

        @Override
        public void setValue(String value)
        {
            DeviceController deviceController = mainARActivity.getDeviceController();
            if (deviceController != null)
            {
                // isUpdating is set before the request and stays true until the device echoes a
                // value through update; the local value is not changed here.
                this.isUpdating = true;
                deviceController.userRequesstSetDebugSettings(id, value);

                // Notif the UI that the entry is updating.
                listener.onEntryChanged(id);
            }
        }
    }

    private class DoubleDebugInfoEntry extends DebugInfoEntry<Double>
    {
        double value;

        public DoubleDebugInfoEntry(Bundle debugInfoBundle, Bundle debugInfoValues)
        {
            super(debugInfoBundle);

            Bundle valueBundle = null;

            if (debugInfoValues != null)
            {
                valueBundle = debugInfoValues.getBundle(String.format("%d", getId()));
            }

            String strValue;
            // The same precedence as for text entries applies: the list-changed value for this id
            // first, then the info bundle's value.
            if (valueBundle != null)
            {
                strValue = valueBundle.getString("DeviceControllerDebugSettingsStateListChangedNotificationValueKey");
            }
            else
            {
                strValue = debugInfoBundle.getString("DeviceControllerDebugSettingsStateInfoNotificationValueKey");
            }

            // For example, "0.25" stores 0.25, while a missing or non-numeric value stores
            // -Double.MAX_VALUE.
            this.value = parseStrValue(strValue);
        }

        @Override
        public void update(String strValue)
        {
            this.value = parseStrValue(strValue);
            this.isUpdating = false;
            listener.onEntryChanged(id);
        }

        public double parseStrValue(String strValue)
        {
            // Text that is unparsable or null becomes -Double.MAX_VALUE. A non-numeric string from
            // the device shows as that value, not as an error.
            double value = -Double.MAX_VALUE;
            try
            {
                if (strValue != null)
                {
                    value = Double.parseDouble(strValue);
                }
            }
            catch (NumberFormatException ex)
            {
            }
            return value;
        }

        @Override
        public Type getType()
        {
            return this.isReadOnly ? Type.DOUBLE_RO : Type.DOUBLE_RW;
        }

        @Override
        public Double getValue()
        {
            return value;
        }

        @Override
        public void setValue(Double value)
        {
            DeviceController deviceController = mainARActivity.getDeviceController();
            if (deviceController != null)
            {
                this.isUpdating = true;
                // Double.toString formats the value, so 2.5 is sent as "2.5" and 0.0001 as
                // "1.0E-4".
                deviceController.userRequesstSetDebugSettings(id, Double.toString(value));

                // Notif the UI that the entry is updating.
                listener.onEntryChanged(id);
            }
        }
    }

    private class BooleanDebugInfoEntry extends DebugInfoEntry<Boolean>
    {
        boolean value;

        public BooleanDebugInfoEntry(Bundle debugInfoBundle, Bundle debugInfoValues)
        {
            super(debugInfoBundle);

            Bundle valueBundle = null;

            if (debugInfoValues != null)
            {
                valueBundle = debugInfoValues.getBundle(String.format("%d", getId()));
            }

            String strValue;
            if (valueBundle != null)
            {
                strValue = valueBundle.getString("DeviceControllerDebugSettingsStateListChangedNotificationValueKey");
            }
            else
            {
                strValue = debugInfoBundle.getString("DeviceControllerDebugSettingsStateInfoNotificationValueKey");
            }

            // The list-changed value for this id is used when present, otherwise the info bundle's
            // value, and the result is converted to a boolean.
            this.value = parseStrValue(strValue);
        }

        @Override
        public void update(String strValue)
        {
            this.value = parseStrValue(strValue);
            this.isUpdating = false;
            listener.onEntryChanged(id);
        }

        private boolean parseStrValue(String strValue)
        {
            // Only the exact string "1" is true; "0", "true", null or anything else is false.
            return "1".equals(strValue);
        }

        @Override
        public Type getType()
        {
            return this.isReadOnly ? Type.BOOLEAN_RO : Type.BOOLEAN_RW;
        }

        @Override
        public Boolean getValue()
        {
            return value;
        }

        @Override
        public void setValue(Boolean value)
        {
            DeviceController deviceController = mainARActivity.getDeviceController();
            if (deviceController != null)
            {
                this.isUpdating = true;
                // Booleans are sent as "1" or "0", which matches what parseStrValue reads back as
                // true or false.
                deviceController.userRequesstSetDebugSettings(id, value ? "1" : "0");

                // Notif the UI that the entry is updating.
                listener.onEntryChanged(id);
            }
        }
    }
}
