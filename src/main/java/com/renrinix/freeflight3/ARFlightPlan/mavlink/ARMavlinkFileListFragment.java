/*
 * Shows the saved flight plans in a grid and lets the user start a new plan, save or save-as the
 * working plan, delete a saved plan, or load one. The adapter holds both the plan list and the
 * single selected position, and setSelectedItemPosition keeps the delete and load buttons visible
 * only while a position is selected. The parent map controller, found in onCreateView, owns the
 * working plan and does the actual saving, creating and loading. Actions that would replace the
 * working plan go through checkUnsavedPlanBeforeExecute, and actions needing a title go through
 * getTitleBeforeExecute; each runs an ActionToDoListener only once its dialog is answered.
 */
package com.renrinix.freeflight3.ARFlightPlan.mavlink;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARFlightPlan.ARFlightPlanMapController;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanGeneralInfo;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanParser;
import com.renrinix.freeflight3.flightplan.ARFlightPlanUtils;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class ARMavlinkFileListFragment extends ARFragment implements View.OnClickListener {

    private static final String TAG = ARMavlinkFileListFragment.class.getSimpleName();

    /**
     * Public so the adapter can pass it to each cell's map image as its height-width ratio.
     */
    public static final float SCREENSHOT_SCALE_FACTOR = 0.5f;

    /**
     * Bundle key under which the selected grid position survives recreation of the fragment.
     */
    private static final String Selected_Plan_Position_KEY = "Selected_Plan_Position_KEY";

    private ARButton newButton, saveButton, saveAsButton, deleteButton, chargeButton;

    private ARMavlinkListAdapter mAdapter;

    private ARFlightPlanMapController parent;

    /**
     * Returns -1 when no adapter exists yet, the same value that means nothing is selected.
     */
    private int getSelectedItemPosition() {
        int retVal = -1;

        if (mAdapter != null) {
            retVal = mAdapter.getSelectedPosition();
        } else {
            Log.e(TAG, "Adapter is null");
        }

        return retVal;
    }

    /**
     * Keeps the adapter's selection and the right-hand button visibility in step: -1 clears the
     * highlight and hides delete and load, any other position shows them. It must only run after
     * the buttons are assigned in onCreateView, since both branches use them.
     */
    private void setSelectedItemPosition(int selectedItemPosition) {
        if (mAdapter != null) {
            mAdapter.setSelectedPosition(selectedItemPosition);
            if (selectedItemPosition != -1) {
                showRightButtons();
            } else {
                hideRightButtons();
            }
        } else {
            Log.e(TAG, "Adapter is null");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.mavlinklist_fragment, container, false);
        final GridView listView = (GridView) rootView.findViewById(R.id.listViewMavlink);

        // The list is read once per view creation; the adapter's constructor sorts it newest first
        // before the grid draws it.
        List<SavedPlanGeneralInfo> savedPlans = SavedPlanParser.getAllSavedPlanGeneralInfos();
        mAdapter = new ARMavlinkListAdapter(getActivity().getApplicationContext(), -1, savedPlans);

        listView.setAdapter(mAdapter);
        listView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // Tapping the selected cell again deselects it, while tapping another cell moves
                // the selection: with 2 selected, tapping 2 gives -1 and tapping 5 gives 5.
                if (getSelectedItemPosition() != position) {
                    setSelectedItemPosition(position);
                    showRightButtons();
                } else {
                    setSelectedItemPosition(-1);
                    hideRightButtons();
                }
            }

        });

        final Resources res = getResources();

        final ARTheme buttonTheme = ApplicationTheme.getListScreenBarItemTheme();

        // Every button shares the bar theme and this fragment as listener, so onClick tells them
        // apart by comparing the clicked view with these fields.
        this.newButton = createButton(rootView, R.id.newButton, res.getString(R.string.UT007001), buttonTheme, this);
        this.saveButton = createButton(rootView, R.id.saveButton, res.getString(R.string.UT007002), buttonTheme, this);
        this.saveAsButton = createButton(rootView, R.id.saveAsButton, res.getString(R.string.UT007003), buttonTheme, this);
        this.deleteButton = createButton(rootView, R.id.deleteButton, res.getString(R.string.UT007006), buttonTheme, this);
        this.chargeButton = createButton(rootView, R.id.chargeButton, res.getString(R.string.UT007005), buttonTheme, this);

        // Selection is restored only after the buttons exist, because setSelectedItemPosition
        // changes their visibility.
        if (savedInstanceState != null)
            setSelectedItemPosition(savedInstanceState.getInt(Selected_Plan_Position_KEY));
        else
            setSelectedItemPosition(-1);

        // The parent is set only when the enclosing fragment is the map controller; otherwise it
        // stays null and selectWorkingPlan leaves nothing selected.
        if (getParentFragment() != null && getParentFragment() instanceof ARFlightPlanMapController) {
            this.parent = (ARFlightPlanMapController) getParentFragment();
        }

        return rootView;
    }

    private ARButton createButton(View rootView, int buttonId, String buttonText, ARTheme arTheme,
                                  View.OnClickListener onClickListener) {
        // Looks up the layout button by id and applies theme, text, listener and auto-shrinking
        // text to it.
        ARButton button = (ARButton) rootView.findViewById(buttonId);
        button.setARTheme(arTheme);
        button.setText(buttonText);
        button.setOnClickListener(onClickListener);
        button.setAutoShrinkText(true);

        return button;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");

        outState.putInt(Selected_Plan_Position_KEY, getSelectedItemPosition());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding also hides the action bar; showing again resets its title and re-selects the plan
        // currently being edited, so the highlight follows the working plan.
        if (hidden) {
            if (getActivity() != null && getActivity().getActionBar() != null)
                getActivity().getActionBar().hide();
        } else {
            if (getActivity() != null && getActivity().getActionBar() != null) {
                getActivity().getActionBar().show();
                getActivity().getActionBar().setTitle(getResources().getString(R.string.FL001000));
                selectWorkingPlan();
            }
        }
    }

    /**
     * Find and select the current Working state plan uuid.
     */
    private void selectWorkingPlan() {
        // With no parent, or a working uuid not found in the list, the -1 clears the selection and
        // hides the right-hand buttons.
        int itemSelectedIndex = -1;
        if (parent != null) {
            itemSelectedIndex = findMetaDataIndexForUUID(parent.getDataCenter().getUuidInWorking());
        }
        setSelectedItemPosition(itemSelectedIndex);
    }

    /**
     * Linear scan comparing uuids case-insensitively and returning the first match; -1 for a null
     * uuid, no adapter, or no match.
     */
    private int findMetaDataIndexForUUID(String uuid) {
        int retVal = -1;

        if (uuid != null && mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (uuid.equalsIgnoreCase(mAdapter.getItem(i).getUuid())) {
                    retVal = i;
                    break;
                }

            }
        }

        return retVal;
    }

    private void hideRightButtons() {
        // INVISIBLE keeps the buttons' space in the layout, so the other bar buttons do not shift.
        deleteButton.setVisibility(View.INVISIBLE);
        chargeButton.setVisibility(View.INVISIBLE);
    }

    private void showRightButtons() {
        deleteButton.setVisibility(View.VISIBLE);
        chargeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while this list is visible, switching to the flight plan view;
        // otherwise it is passed on.
        if (isHidden() == false) {
            parent.showFlightPlan();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(newButton)) {
            // After any unsaved-changes prompt, creates a fresh plan, shows it and opens product
            // selection; the title argument is not used.
            ActionToDoListener actionListener = new ActionToDoListener() {
                @Override
                public void execute(String title) {
                    parent.createNewFlightPlan();
                    parent.showFlightPlan();
                    parent.displayProductSelectionDialog();

                }
            };

            checkUnsavedPlanBeforeExecute(actionListener);

        } else if (v.equals(saveButton)) {
            String currentUuid = parent.getDataCenter().getUuidInWorking();

            // A directory named by the working uuid in the saved-plans folder means the plan was
            // saved before, so it is overwritten under that uuid rather than given a new one.
            if (currentUuid != null && new File(SavedPlanParser.SAVEPLAN_LIST_FOLDER, currentUuid).isDirectory()) { //File already existed
                // An already saved plan with no pending changes needs no write, so the tap does
                // nothing.
                if (!parent.getDataCenter().isPlanSaved()) {

                    // The overwrite happens only if the uuid is also in the adapter's list;
                    // notifyDataSetChanged then redraws the cells.
                    int metaDataIndex = findMetaDataIndexForUUID(currentUuid);
                    if (metaDataIndex != -1) {
                        parent.requestSaveCurrentState(mAdapter.getItem(metaDataIndex).getUuid());
                        mAdapter.notifyDataSetChanged();
                    }

                } // else do nothing
            } else { //First time save, file does not yet exist.
                // First save asks for a title, stores the plan under a new random uuid, deletes
                // the cached mavlink file and adds a clone of the working plan's general info to
                // the adapter, which re-sorts it into place.
                ActionToDoListener saveActionListener = new ActionToDoListener() {
                    @Override
                    public void execute(String title) {
                        parent.setFlightPlanTitle(title);
                        String uuid = UUID.randomUUID().toString();
                        parent.requestSaveCurrentState(uuid);
                        saveAsButton.setVisibility(View.VISIBLE);
                        new File(SavedPlanParser.CACHED_MAVLINK_FILE_PATH).delete();
                        mAdapter.add(parent.getDataCenter().getGeneralInfo().clone());
                    }
                };

                getTitleBeforeExecute(saveActionListener, null);
            }

        } else if (v.equals(saveAsButton)) {
            // Save-as always stores a copy under a new random uuid with a newly entered title,
            // whether or not the plan was saved before.
            ActionToDoListener saveActionListener = new ActionToDoListener() {
                @Override
                public void execute(String title) {
                    parent.setFlightPlanTitle(title);
                    String uuid = UUID.randomUUID().toString();
                    parent.requestSaveCurrentState(uuid);
                    saveAsButton.setVisibility(View.VISIBLE);
                    new File(SavedPlanParser.CACHED_MAVLINK_FILE_PATH).delete();
                    mAdapter.add(parent.getDataCenter().getGeneralInfo().clone());
                    // The adapter re-sorts on add, so the new entry's index is found by its uuid
                    // instead of being assumed to be last.
                    setSelectedItemPosition(findMetaDataIndexForUUID(uuid));
                }
            };

            getTitleBeforeExecute(saveActionListener, null);

        } else if (v.equals(deleteButton)) {
            // The position is captured at tap time; showDeleteConfirmationDialog does nothing for
            // -1.
            int selectedItemPosition = getSelectedItemPosition();
            showDeleteConfirmationDialog(selectedItemPosition);

        } else if (v.equals(chargeButton)) {
            // The plan is captured now, so the plan that gets loaded is the one selected when the
            // button was tapped.
            final int selectedIndex = getSelectedItemPosition();
            // With nothing selected the load tap does nothing.
            if (selectedIndex >= 0) {
                final SavedPlanGeneralInfo selectedPlan = mAdapter.getItem(selectedIndex);
                ActionToDoListener actionListener = new ActionToDoListener() {
                    @Override
                    public void execute(String title) {
                        saveAsButton.setVisibility(View.VISIBLE);
                        hideRightButtons();
                        parent.chargeNewMavLinkFile(selectedPlan);
                    }
                };

                checkUnsavedPlanBeforeExecute(actionListener);

            }
        }
    }

    /**
     * Confirmation dialog for deleting the plan at the given position; the negative button only
     * dismisses it and a negative position shows no dialog.
     */
    private void showDeleteConfirmationDialog(final int selectedItemPosition) {
        if (selectedItemPosition >= 0) {
            final ARAlertDialog.Builder dialogBuilder = buildDialog(getString(R.string.UT007006), getString(R.string.FL001010),
                    getString(R.string.UT007006), getString(R.string.UT000001));

            final ARAlertDialog dialog = dialogBuilder.create();

            dialogBuilder.getNegativeButton().setOnClickListener(new OnNegativeButtonClickDefaultListener(dialog));
            dialogBuilder.getPositiveButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The folder is deleted before the item is removed, because its uuid is read
                    // from the adapter item at that position.
                    ARFlightPlanUtils.deleteFileOrFolder(new File(SavedPlanParser.SAVEPLAN_LIST_FOLDER,
                            mAdapter.getItem(selectedItemPosition).getUuid()));

                    mAdapter.remove(mAdapter.getItem(selectedItemPosition));
                    mAdapter.notifyDataSetChanged();
                    hideRightButtons();
                    // Selection is cleared after removal since positions after the deleted one
                    // shift down by one.
                    setSelectedItemPosition(-1);

                    dialog.dismiss();
                }

            });

            dialog.show();
        }
    }

    /**
     * A saved plan runs the action at once with a null title. Otherwise a three-way dialog
     * appears: the positive button saves first and then runs the action, the negative button
     * cancels, and the added third button discards changes and runs the action.
     */
    private void checkUnsavedPlanBeforeExecute(final ActionToDoListener actionListener) {
        if (!parent.getDataCenter().isPlanSaved()) {
            final ARAlertDialog.Builder dialogBuilder = buildDialog(getString(R.string.UT007009), getString(R.string.UT007010),
                    getString(R.string.UT000009),
                    getString(R.string.UT000001));

            final ARAlertDialog dialog = dialogBuilder.create();

            // The third button borrows the negative button's theme so it matches the cancel style.
            ARButton thirdButton = new ARButton(ARApplication.getAppContext());
            thirdButton.setText(getString(R.string.UT000010));
            thirdButton.setARTheme(dialogBuilder.getNegativeButton().getARTheme());

            thirdButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionListener.execute(null);
                    dialog.dismiss();
                }

            });

            dialog.addElement(ARAlertDialog.Builder.createButton(thirdButton, ARApplication.getAppContext()));

            dialogBuilder.getNegativeButton().setOnClickListener(new OnNegativeButtonClickDefaultListener(dialog));
            dialogBuilder.getPositiveButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A plan never given a uuid needs a title first: this dialog closes and the
                    // title dialog opens, whose save listener runs before the original action,
                    // passed in as the post action.
                    if (parent.getDataCenter().getUuidInWorking() == null) {
                        ActionToDoListener saveActionListener = new ActionToDoListener() {
                            @Override
                            public void execute(String title) {
                                parent.setFlightPlanTitle(title);
                                parent.requestSaveCurrentState(UUID.randomUUID().toString());
                                saveAsButton.setVisibility(View.VISIBLE);
                                new File(SavedPlanParser.CACHED_MAVLINK_FILE_PATH).delete();
                                mAdapter.add(parent.getDataCenter().getGeneralInfo().clone());
                            }

                        };

                        dialog.dismiss();
                        getTitleBeforeExecute(saveActionListener, actionListener);

                    } else {
                        // A plan with a uuid is overwritten in place when it is in the list; the
                        // action then runs whether or not a match was found.
                        int metaDataIndex = findMetaDataIndexForUUID(parent.getDataCenter().getUuidInWorking());
                        if (metaDataIndex != -1) {
                            parent.requestSaveCurrentState(mAdapter.getItem(metaDataIndex).getUuid());
                        }
                        mAdapter.notifyDataSetChanged();
                        actionListener.execute(null);
                        dialog.dismiss();
                    }

                }

            });

            dialog.show();
        } else {
            actionListener.execute(null);
        }
    }

    /**
     * Asks for a plan title, then runs saveActionListener with it and afterwards
     * postActionListener, if given, with a null title.
     */
    private void getTitleBeforeExecute(final ActionToDoListener saveActionListener,
                                       final ActionToDoListener postActionListener) {
        final ARAlertDialog.Builder dialogBuilder = buildDialog(getString(R.string.UT007007), null,
                getString(R.string.UT000000),
                getString(R.string.UT000001));

        final ARAlertDialog dialog = dialogBuilder.create();

        final AREditText editText = new AREditText(ARApplication.getAppContext());

        editText.setTextColor(getResources().getColor(R.color.black));
        editText.setHint(getResources().getString(R.string.UT007007));

        dialog.addElement(editText);

        dialogBuilder.getNegativeButton().setOnClickListener(new OnNegativeButtonClickDefaultListener(dialog));
        dialogBuilder.getPositiveButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = editText.getText().toString();

                // An empty title leaves the dialog open and runs nothing, so the user must type a
                // title or cancel.
                if (title != null && title.length() > 0) {
                    saveActionListener.execute(title);

                    if (postActionListener != null) {
                        postActionListener.execute(null);
                    }

                    dialog.dismiss();
                }

            }

        });

        dialog.show();
    }

    public ARMavlinkListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Builds a dialog with the given parts, skipping any null argument; getTitleBeforeExecute
     * passes a null message, so its dialog has none. Cancelling by any means dismisses it.
     */
    private ARAlertDialog.Builder buildDialog(String title, String message, String positiveButtonText, String negativeButtonText) {
        final ARAlertDialog.Builder dialogBuilder = new ARAlertDialog.Builder(getActivity());

        if (title != null)
            dialogBuilder.setTitle(title);

        if (message != null)
            dialogBuilder.setMessage(message);

        if (positiveButtonText != null) {
            ARButton positiveButton = new ARButton(ARApplication.getAppContext());
            positiveButton.setText(positiveButtonText);

            dialogBuilder.setPositiveButton(positiveButton);
        }

        if (negativeButtonText != null) {
            ARButton negativeButton = new ARButton(ARApplication.getAppContext());
            negativeButton.setText(negativeButtonText);

            dialogBuilder.setNegativeButton(negativeButton);
        }

        dialogBuilder.setOnCancelListener(new OnCancelDefaultListener());

        return dialogBuilder;
    }

    private class OnCancelDefaultListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }

    }

    /**
     * Deferred action run once a dialog is answered; title is the text entered in the title
     * dialog, or null when it is run without one.
     */
    private interface ActionToDoListener {
        void execute(String title);
    }

    /**
     * Default negative button handler that only dismisses the dialog it was built for.
     */
    private class OnNegativeButtonClickDefaultListener implements View.OnClickListener {

        private ARAlertDialog dialog;

        public OnNegativeButtonClickDefaultListener(ARAlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

}
