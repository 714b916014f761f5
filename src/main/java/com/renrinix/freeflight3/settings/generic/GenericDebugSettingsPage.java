/*
 * Shows debug settings as a scrolling list with one row per entry, and sends edits back to the
 * entries. The fragment builds a RecyclerView and a private adapter. Attaching that adapter
 * creates a GenericDebugSettings model with a listener, and detaching it closes the model;
 * detaching happens when onDestroyView clears the adapter. The listener either replaces the whole
 * entry array or redraws one row found by entry id. The adapter maps each entry's type to one of
 * six view holder kinds; each holder draws its entry in updateValues(), and the editable ones
 * write user input back through entry.setValue.
 */
package com.renrinix.freeflight3.settings.generic;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSwitch;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

public class GenericDebugSettingsPage extends ARFragment implements ARSettingsPageInterface {

    private RecyclerView recyclerView;
    /**
     * Created anew in each onCreateView; the adapter in turn owns the model and the entries it
     * shows.
     */
    private DebugSettingRecyclerViewAdapter adapter;

    public GenericDebugSettingsPage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View rootView = inflater.inflate(R.layout.genericdebugsettingspage, container, false);
        // Background cleared so whatever lies behind the page shows through.
        rootView.setBackgroundColor(Color.TRANSPARENT);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Row changes never resize the RecyclerView itself, so it can skip measuring its own
        // bounds again when items change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager LLM = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(LLM);

        adapter = new DebugSettingRecyclerViewAdapter();
        // Setting the adapter attaches it, which runs onAttachedToRecyclerView below and so
        // creates the model that supplies the entries.
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter detaches it, which runs onDetachedFromRecyclerView and closes the
        // model; without this step the model would not be closed when the view goes away.
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton() {
        // The settings pager shows no reset button for this page.
        return false;
    }

    /**
     * Owns the model and the entry array it displays; dataset stays null, and the list stays
     * empty, until the model first reports a set.
     */
    private class DebugSettingRecyclerViewAdapter extends RecyclerView.Adapter<DebugSettingEntryViewHolder> {

        /**
         * Entries in display order; each RecyclerView position is an index into this array.
         */
        private GenericDebugSettings.Entry[] dataset;
        private GenericDebugSettings model;

        /**
         * Callbacks from the model: a new array replaces dataset and redraws every row, while a
         * single change refreshes only the matching row.
         */
        private final GenericDebugSettings.Listener mModelListener = new GenericDebugSettings.Listener() {

            @Override
            public void onDataSetChanged(GenericDebugSettings.Entry[] newSet) {
                dataset = newSet;
                notifyDataSetChanged();
            }

            @Override
            public void onEntryChanged(int entryId) {
                // Changes reported before the first data set are ignored.
                if (dataset != null) {
                    // Linear search by entry id, since the model names entries by id and not by
                    // position. Example: ids {4, 7, 9} and entryId 7 stop the loop at index 1, so
                    // row 1 is redrawn; an id not in the array leaves entryIndex equal to the
                    // length and nothing is notified.
                    int entryIndex = 0;
                    while ((entryIndex < dataset.length) && (dataset[entryIndex].getId() != entryId)) {
                        entryIndex++;
                    }
                    if (entryIndex < dataset.length) {
                        notifyItemChanged(entryIndex);
                    }
                }
            }
        };

        private final ARTheme normalCheckBoxTheme;
        private final ARTheme errorCheckBoxTheme;
        private final ARTheme pilotingSettingsTheme;

        /**
         * Builds the two icon themes used by read-only boolean rows, normal for a true value and
         * error for a false one. It also fetches the shared text theme once, so every holder
         * reuses the same instances.
         */
        DebugSettingRecyclerViewAdapter() {
            // normal check box theme
            normalCheckBoxTheme = new ARTheme();
            normalCheckBoxTheme.setColorSetNormal(new ARColorSet(Color.WHITE, Color.rgb(0, 180, 255), Color.TRANSPARENT));

            // error check box theme
            errorCheckBoxTheme = new ARTheme();
            errorCheckBoxTheme.setColorSetNormal(new ARColorSet(Color.WHITE, Color.rgb(248, 1, 53), Color.TRANSPARENT));

            pilotingSettingsTheme = ApplicationTheme.getPilotingSettingsTheme();
        }

        @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            // A model is created on each attach, given the listener above and the hosting
            // activity; that activity is cast to MainARActivity and so must be one.
            model = new GenericDebugSettings(mModelListener, (MainARActivity)GenericDebugSettingsPage.this.getARActivity());
        }

        @Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            // Pairs with the attach above, which must have created the model before this runs.
            model.close();
        }

        /**
         * Inflates the row layout for a TYPE value returned by getItemViewType and wraps it in the
         * matching holder; the case labels are the TYPE constants 1 to 6, so they must stay
         * distinct.
         */
        @Override public DebugSettingEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DebugSettingEntryViewHolder viewHolder;
            switch (viewType) {
                case BooleanSettingViewHolder.TYPE: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genercidebugsettingbooleanentry, parent, false);
                    viewHolder = new BooleanSettingViewHolder(v, pilotingSettingsTheme);
                    break;
                }
                case BooleanReadOnlySettingViewHolder.TYPE: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genercidebugsettingbooleanreadonlyentry, parent, false);
                    viewHolder = new BooleanReadOnlySettingViewHolder(v, pilotingSettingsTheme, normalCheckBoxTheme, errorCheckBoxTheme);
                    break;
                }
                case TextSettingViewHolder.TYPE: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genercidebugsettingtextentry, parent, false);
                    viewHolder = new TextSettingViewHolder(v, pilotingSettingsTheme);
                    break;
                }
                case TextReadOnlySettingViewHolder.TYPE: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genercidebugsettingtextreadonlyentry, parent, false);
                    viewHolder = new TextReadOnlySettingViewHolder(v, pilotingSettingsTheme);
                    break;
                }
                case NumericalSettingViewHolder.TYPE: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genercidebugsettingnumericalentry, parent, false);
                    viewHolder = new NumericalSettingViewHolder(v, pilotingSettingsTheme);
                    break;
                }
                case NumericalReadOnlySettingViewHolder.TYPE: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genercidebugsettingnumericalreadonlyentry, parent, false);
                    viewHolder = new NumericalReadOnlySettingViewHolder(v, pilotingSettingsTheme);
                    break;
                }
                default: {
                    // Reached only if getItemViewType returns a value not listed here.
                    throw new RuntimeException("onCreateViewHolder: unable to create view type " + viewType);
                }
            }

            return viewHolder;
        }

        @Override public void onBindViewHolder(DebugSettingEntryViewHolder holder, int position) {
            // The holder keeps this entry and draws it at once; a recycled holder simply receives
            // a different entry.
            holder.bind(dataset[position]);
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            // Maps the entry's type to a holder TYPE; for example, DOUBLE_RO gives 6. A type with
            // no case throws instead of showing a mismatched row.
            switch (dataset[position].getType()) {
                case BOOLEAN_RW: viewType = BooleanSettingViewHolder.TYPE; break;
                case BOOLEAN_RO: viewType = BooleanReadOnlySettingViewHolder.TYPE; break;
                case STRING_RW: viewType = TextSettingViewHolder.TYPE; break;
                case STRING_RO: viewType = TextReadOnlySettingViewHolder.TYPE; break;
                case DOUBLE_RW: viewType = NumericalSettingViewHolder.TYPE; break;
                case DOUBLE_RO: viewType = NumericalReadOnlySettingViewHolder.TYPE; break;

                default: throw new RuntimeException("getItemViewType: unknown type " + dataset[position].getType());
            }
            return viewType;
        }

        @Override public int getItemCount() {
            // Zero until the model has supplied a data set.
            return ((dataset != null) ? dataset.length : 0);
        }
    }

    /**
     * abstract base class for all view holder in Debug Entries RecyclerView.
     */
    private static abstract class DebugSettingEntryViewHolder<T> extends RecyclerView.ViewHolder {

        /**
         * Entry currently shown; it is reassigned on each bind, so listeners set up in a subclass
         * constructor act on whichever entry was bound last.
         */
        protected GenericDebugSettings.Entry<T> entry;

        public DebugSettingEntryViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Accepts any entry and casts it to the holder's value type, relying on getItemViewType
         * having chosen a holder whose value type matches the entry's.
         */
        public void bind(final GenericDebugSettings.Entry<?> entry) {
            this.entry = (GenericDebugSettings.Entry<T>) entry;
            updateValues();
        }

        /**
         * Redraws the row from entry; called on every bind and, in the numerical holder, to
         * restore the shown value after unreadable input.
         */
        protected abstract void updateValues();

    }

    private static class BooleanSettingViewHolder extends DebugSettingEntryViewHolder<Boolean> {

        /**
         * View type id that getItemViewType returns for BOOLEAN_RW entries; each holder's TYPE
         * plays the same role for its entry type.
         */
        public static final int TYPE = 1;
        private final ARSwitch arSwitch;

        public BooleanSettingViewHolder(View itemView, final ARTheme theme) {
            super(itemView);
            FontUtils.applyFont(ARApplication.getAppContext(), itemView);

            arSwitch = (ARSwitch) itemView.findViewById(R.id.debugsetting_booleanswitch);
            arSwitch.setARTheme(theme);
            arSwitch.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Writes the switch's checked state as it reads when the click is handled.
                    entry.setValue(arSwitch.isChecked());
                }
            });
        }

        @Override public void updateValues() {
            arSwitch.setText(entry.getLabel());
            arSwitch.setChecked(entry.getValue());
            // The switch is disabled while entry.isUpdating() is true, so no further change can be
            // sent until the update finishes.
            arSwitch.setEnabled(!entry.isUpdating());
        }
    }

    private static class BooleanReadOnlySettingViewHolder extends DebugSettingEntryViewHolder<Boolean> {

        public static final int TYPE = 2;
        private final ARLabel label;
        private final ARImageView imageView;
        private ARTheme imageNormalTheme;
        private ARTheme imageErrorTheme;
        /**
         * Drawable id now shown; updateValues compares against it so that the image and theme are
         * reset only when the icon actually changes.
         */
        private int currentImageId;

        public BooleanReadOnlySettingViewHolder(View itemView, final ARTheme textTheme,
                                                final ARTheme normalTheme, final ARTheme errorTheme) {
            super(itemView);
            FontUtils.applyFont(ARApplication.getAppContext(), itemView);

            imageNormalTheme = normalTheme;
            imageErrorTheme = errorTheme;

            label = (ARLabel) itemView.findViewById(R.id.debugsetting_booleanrolabel);
            label.setARTheme(textTheme);

            imageView = (ARImageView) itemView.findViewById(R.id.debugsetting_booleanimg);
            // Starts with the error theme and a neutral icon. Since that icon is neither the done
            // nor the error icon, the first updateValues always replaces both image and theme.
            imageView.setARTheme(imageErrorTheme);
            imageView.setInverted(true);

            currentImageId = R.drawable.common_icn_current;
            imageView.setImageResource(currentImageId);
        }

        @Override public void updateValues() {
            label.setText(entry.getLabel());

            boolean newValue = entry.getValue();
            int newCheckImage;
            if (newValue) {
                newCheckImage = R.drawable.common_icn_done;
            } else {
                newCheckImage = R.drawable.common_icn_error;
            }

            // Example: a value going from false to true changes the icon from error to done and
            // applies the normal theme; binding true again leaves the view untouched.
            if (currentImageId != newCheckImage) {
                ARTheme theme = newValue ? imageNormalTheme : imageErrorTheme;
                currentImageId = newCheckImage;
                imageView.setImageResource(currentImageId);
                imageView.setARTheme(theme);
            }
        }
    }

    private static class TextSettingViewHolder extends DebugSettingEntryViewHolder<String> {

        public static final int TYPE = 3;
        private final ARLabel label;
        private final AREditText text;

        public TextSettingViewHolder(View itemView, final ARTheme theme) {
            super(itemView);
            FontUtils.applyFont(ARApplication.getAppContext(), itemView);
            // Themes every child view at once, which covers both the label and the edit field
            // found below.
            ARTheme.recursivelyApplyARTheme(itemView, theme, ThemeUtils.getSettingsThemeApplicator());

            label = (ARLabel) itemView.findViewById(R.id.debugsetting_textlabel);

            text = (AREditText) itemView.findViewById(R.id.debugsetting_textvalue);
            text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action commits the text; leaving the field any other way does
                    // not write it to the entry. Returning false lets the platform's default
                    // handling of the action still run.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        entry.setValue(v.getText().toString());
                    }
                    return false;
                }
            });
        }

        @Override
        public void updateValues() {
            label.setText(entry.getLabel());
            // Rebinding overwrites any text the user typed but did not commit.
            text.setText(entry.getValue());
            // Editing is blocked while the entry is updating, as in the boolean row.
            text.setEnabled(!entry.isUpdating);
        }
    }

    private static class TextReadOnlySettingViewHolder extends DebugSettingEntryViewHolder<String> {

        public static final int TYPE = 4;
        private final ARLabel label;
        private final ARLabel text;

        public TextReadOnlySettingViewHolder(View itemView, final ARTheme theme) {
            super(itemView);
            FontUtils.applyFont(ARApplication.getAppContext(), itemView);

            label = (ARLabel) itemView.findViewById(R.id.debugsetting_textrolabel);
            text = (ARLabel) itemView.findViewById(R.id.debugsetting_textrovalue);

            // Read-only rows style the label and the value individually, with no click or editor
            // listener, so they never write to the entry.
            label.setARTheme(theme);
            text.setARTheme(theme);
        }

        @Override
        public void updateValues() {
            label.setText(entry.getLabel());
            text.setText(entry.getValue());
        }
    }

    private static class NumericalSettingViewHolder extends DebugSettingEntryViewHolder<Double> {

        public static final int TYPE = 5;
        private final ARLabel label;
        private final AREditText text;

        public NumericalSettingViewHolder(View itemView, final ARTheme theme) {
            super(itemView);
            // Here the theme is applied before the font, the reverse of the text row's order.
            ARTheme.recursivelyApplyARTheme(itemView, theme, ThemeUtils.getSettingsThemeApplicator());
            FontUtils.applyFont(ARApplication.getAppContext(), itemView);

            label = (ARLabel) itemView.findViewById(R.id.debugsetting_numericallabel);

            text = (AREditText) itemView.findViewById(R.id.debugsetting_numericalvalue);
            text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String str = v.getText().toString();
                        // An empty field is sent as 0. Any other text that Double.parseDouble
                        // cannot read is dropped and the current value is shown again.
                        if (str.isEmpty()) {
                            entry.setValue(0d);
                        } else {
                            try {
                                entry.setValue(Double.parseDouble(str));
                            } catch (NumberFormatException e) {
                                updateValues();
                            }
                        }
                    }
                    return false;
                }
            });
        }

        @Override
        protected void updateValues() {
            label.setText(entry.getLabel());
            // Double.toString gives forms such as "1.5", or "1.0E7" for 10000000, so large values
            // appear in exponent notation; Double.parseDouble reads that form back when the user
            // commits.
            text.setText(Double.toString(entry.getValue()));
            text.setEnabled(!entry.isUpdating);
        }
    }

    private static class NumericalReadOnlySettingViewHolder extends DebugSettingEntryViewHolder<Double> {

        public static final int TYPE = 6;
        private final ARLabel label;
        private final ARLabel valueLabel;

        public NumericalReadOnlySettingViewHolder(View itemView, final ARTheme theme) {
            super(itemView);
            FontUtils.applyFont(ARApplication.getAppContext(), itemView);

            label = (ARLabel) itemView.findViewById(R.id.debugsetting_numericalrolabel);
            valueLabel = (ARLabel) itemView.findViewById(R.id.debugsetting_numericalrovalue);

            label.setARTheme(theme);
            valueLabel.setARTheme(theme);
        }

        @Override
        protected void updateValues() {
            label.setText(entry.getLabel());
            // Uses the same Double.toString form as the editable numeric row, so both kinds show a
            // value identically.
            valueLabel.setText(Double.toString(entry.getValue()));
        }
    }
}
