/*
 * Shows the saved road-plan scripts in a grid and offers new, save, save-as, delete and load
 * buttons that act on them. Script metadata and timeline actions come from the shared
 * ARRoadPlanManager. The grid adapter is rebuilt whenever the manager reports a changed list. The
 * actual work is handed to an OnLoadScriptActionListener, and no button does anything until one is
 * set. A tapped cell becomes the selected index, which shows the delete and load buttons. The
 * host's setCurrentPlanInfo decides whether unsaved changes trigger a confirmation dialog first.
 * Dialog outcomes are expressed as ActionToExecuteAfterDialog objects, so one dialog can chain
 * into another before the final action runs.
 */
package com.renrinix.freeflight3.ARRoadPlan.graphics;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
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
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.ARRoadPlan.adapters.ARScriptListAdapter;
import com.renrinix.freeflight3.ARRoadPlan.fragments.OnLoadScriptActionListener;
import com.renrinix.freeflight3.ARRoadPlan.network.ARRoadPlanManager;
import com.renrinix.freeflight3.ARRoadPlan.network.OnMetaDataListChangedListener;
import com.renrinix.freeflight3.ARRoadPlan.network.RoadPlanScriptMetadata;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ARLoadScriptFragment extends ARFragment implements OnMetaDataListChangedListener,
                                                                AdapterView.OnItemClickListener,
                                                                AdapterView.OnItemLongClickListener,
                                                                Serializable
{
    private static final String TAG = ARLoadScriptFragment.class.getSimpleName();
    
    /**
     * Sentinel meaning no grid cell is selected; the delete and load buttons stay hidden while
     * selectedItem holds it.
     */
    public static final int DEFAULT_SELECTED_ITEM = -1;
    private static final String ARG_SELECTED_ITEM   = "argSelectedItem";
    private static final String ARG_CURRENT_PLAN_ID = "argCurrentPlanId";
    private static final String ARG_CURRENT_PLAN_MODIFIED = "argCurrentPlanModified";
    
    private ARRoadPlanManager arRoadPlanManager;
    
    /**
     * Index into the adapter's current list, or DEFAULT_SELECTED_ITEM; it is saved and restored
     * across recreation.
     */
    private int selectedItem;
    
    /**
     * Set by the host through setCurrentPlanInfo; when true, new and load ask to save first.
     */
    private boolean currentPlanModified;
    /**
     * Null when the open plan has never been saved; save then asks for a name instead of saving in
     * place.
     */
    private String currentPlanUuid;
    
    private GridView mGridView;
    private ARLabel  mSaveCurrentScriptTextView;
    
    private ARButton newButton;
    private ARButton saveButton;
    private ARButton saveAsButton;
    private ARButton deleteButton;
    private ARButton chargeButton;
    
    private ARScriptListAdapter mAdapter;
    /**
     * Replaced in initUI by the manager's own maps, so these initial empty maps are only
     * placeholders until the view exists.
     */
    private ConcurrentHashMap<String, RoadPlanScriptMetadata>   mHashMetadata   = new ConcurrentHashMap<String, RoadPlanScriptMetadata>();
    private ConcurrentHashMap<String, ArrayList<ARTimelineAction>> mHashTimelineActionList = new ConcurrentHashMap<String, ArrayList<ARTimelineAction>>();
    
    private OnLoadScriptActionListener loadScriptActionListener;
    private OnActionButtonClickListener actionButtonListeners;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_load_script,
                                         container,
                                         false);
        
        // The listener is registered before metadata is requested, so this fragment is already the
        // listener when the manager answers.
        arRoadPlanManager = ARRoadPlanManager.getInstance();
        arRoadPlanManager.setOnMetadataListChangedListener(this);
        arRoadPlanManager.getScriptsMetadata();

        // initUI must run before selectItem, because selectItem uses mAdapter and the delete and
        // load buttons that initUI creates.
        initUI(rootView);
        
        if(savedInstanceState != null)
        {
            // Restored values come from onSaveInstanceState. The selection is restored through
            // selectItem so that the button visibility matches it.
            selectItem(savedInstanceState.getInt(ARG_SELECTED_ITEM, DEFAULT_SELECTED_ITEM));
            currentPlanUuid = savedInstanceState.getString(ARG_CURRENT_PLAN_ID);
            currentPlanModified = savedInstanceState.getBoolean(ARG_CURRENT_PLAN_MODIFIED);
        }
        else
        {
            // selectItem toggles, so passing the sentinel here clears the selection and hides the
            // selection buttons unless selectedItem already equals it.
            selectItem(DEFAULT_SELECTED_ITEM);
        }
        return rootView;
    }

    private void initUI(View rootView)
    {
        mGridView = (GridView) rootView.findViewById(R.id.gridViewScripts);

        mSaveCurrentScriptTextView = (ARLabel) rootView.findViewById(R.id.saveScript);

        // The grid shows the manager's maps directly rather than copies of them.
        mHashMetadata = arRoadPlanManager.getMetadata();
        mHashTimelineActionList = arRoadPlanManager.getTimelineActionList();
        mAdapter = new ARScriptListAdapter(getActivity(),
                                           mHashMetadata,
                                           mHashTimelineActionList,
                                           selectedItem);

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        
        ARTheme buttonsTheme = ARPlanTheme.timelineButtonsTheme();
        mSaveCurrentScriptTextView.setARTheme(buttonsTheme);
        
        // One listener serves all five buttons and tells them apart by view identity in
        // OnActionButtonClickListener.
        actionButtonListeners = new OnActionButtonClickListener();
        
        Resources res = getResources();
        
        ARTheme arTheme = ApplicationTheme.getListScreenBarItemTheme();
        
        newButton = createButton(rootView, R.id.newButton, res.getString(R.string.UT007001), arTheme, actionButtonListeners);
        saveButton = createButton(rootView, R.id.saveButton, res.getString(R.string.UT007002), arTheme, actionButtonListeners);
        saveAsButton = createButton(rootView, R.id.saveAsButton, res.getString(R.string.UT007003), arTheme, actionButtonListeners);
        deleteButton = createButton(rootView, R.id.deleteButton, res.getString(R.string.UT007006), arTheme, actionButtonListeners);
        chargeButton = createButton(rootView, R.id.chargeButton, res.getString(R.string.UT007005), arTheme, actionButtonListeners);
    }
    
    /**
     * Looks up the button in the inflated layout, then applies the theme, label, click listener
     * and auto-shrink so long labels fit.
     */
    private ARButton createButton(View rootView, int buttonId, String text, ARTheme arTheme, View.OnClickListener listener)
    {
        ARButton button = (ARButton) rootView.findViewById(buttonId);
        button.setARTheme(arTheme);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setAutoShrinkText(true);
        return button;
    }
    
    @SuppressWarnings("serial")
    private void onNewButtonClick()
    {
        // With unsaved changes, the user chooses in a dialog whether to save first;
        // OnCreateNewScript runs after either choice.
        if(currentPlanModified)
        {
            showAskConfirmationDialog(selectedItem, R.string.RO015007, new OnCreateNewScript()); 
        }
        else
        {
            loadScriptActionListener.onCreateNewScript();
        }
    }
    
    private void onSaveButtonClick()
    {
        // A plan that already has an id is saved in place with a null name; an unsaved plan first
        // goes through the name dialog.
        if(currentPlanUuid!= null)
        {
            loadScriptActionListener.onSaveCurrentScript(null, true);
        }
        else
        {
            // Item 0 is passed only to fill the parameter; OnSaveNameAction created without a
            // chained action ignores it.
            showAskNameDialog(0, R.string.UT007002, R.string.RO003000, new OnSaveNameAction());   
        }
    }
    
    private void onSaveAsButtonClick()
    {
        showAskNameDialog(0, R.string.UT007003, R.string.RO003000, new OnSaveAsNameAction());
    }
    
    private void onDeleteButtonClick()
    {
        // Delete and load do nothing without a selection, although their buttons are also hidden
        // in that state.
        if(selectedItem != DEFAULT_SELECTED_ITEM)
        {
            showDeleteDialog(selectedItem);
        }
    }
    
    private void onChargeButtonClick()
    {
        if(selectedItem != DEFAULT_SELECTED_ITEM)
        {
            if(currentPlanModified)
            {
                showAskConfirmationDialog(selectedItem, R.string.RO015008, new OnLoadExistingScript());
            }
            else
            {
                // The selected index is resolved against the adapter's current list when the click
                // happens.
                RoadPlanScriptMetadata scriptMetadata = mAdapter.getList().get(selectedItem);
                loadScriptActionListener.onLoadScript(scriptMetadata);
            }
        }
    }
    
    /**
     * Toggles the selection. For example, with selectedItem 3, selectItem(3) sets it to -1 and
     * hides delete and load, while selectItem(5) moves the selection to 5 and shows them.
     */
    private void selectItem(int item)
    {
        if(item == selectedItem)
        {
            selectedItem = DEFAULT_SELECTED_ITEM;
        }
        else
        {
            selectedItem = item;
        }
        
        // The adapter is always told the new index so the grid highlight matches selectedItem.
        mAdapter.setSelectedItem(selectedItem);

        if(selectedItem == DEFAULT_SELECTED_ITEM)
        {
            hideSelectedItemButtons();
        }
        else
        {
            showSelectedItemButtons();
        }
    }

    private void hideSelectedItemButtons()
    {
        deleteButton.setVisibility(View.INVISIBLE);
        chargeButton.setVisibility(View.INVISIBLE);
    }

    private void showSelectedItemButtons()
    {
        deleteButton.setVisibility(View.VISIBLE);
        chargeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        
        // Hiding is reported only when a listener is set, because this callback can arrive before
        // the host calls setOnLoadScriptActionListener.
        if(hidden && loadScriptActionListener != null)
        {
            loadScriptActionListener.onHidden();
        }
    }

    /***************************************************************
     * EVENT LISTENER METHODS
     ***************************************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectItem(position);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A long press also selects the cell; if it was already selected, the toggle in selectItem
        // clears the selection, but the rename dialog still uses position.
        selectItem(position);
        showAskNameDialog(position, R.string.RO015004, R.string.RO015006, new OnEditNameAction());
        return true;
    }

    /**
     * May be called off the UI thread. The adapter is rebuilt with the new maps and the current
     * selection, and only setAdapter is posted to the UI thread.
     */
    @Override
    public void onMetadataListChanged(ConcurrentHashMap<String, RoadPlanScriptMetadata> hashMapListOfMetadata,
                                      ConcurrentHashMap<String, ArrayList<ARTimelineAction>> hashMapListOfTimeLineActionList)
    {
        mHashMetadata = hashMapListOfMetadata;
        mAdapter = new ARScriptListAdapter(getActivity(), 
                mHashMetadata, 
                hashMapListOfTimeLineActionList,
                selectedItem);
        
        // With no activity, for example after the fragment is detached, the new adapter is kept in
        // mAdapter but not attached to the grid.
        if(getARActivity() != null)
        {
            getARActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mGridView.setAdapter(mAdapter);
                }
            });
        }
    }
    
    /***************************************************************
     * HELPER METHODS
     ***************************************************************/
    private void showDeleteDialog(final int item)
    {
        Resources res = getResources();
        
        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
        builder.setTitle(res.getString(R.string.RO015003).toUpperCase());
        builder.setMessage(res.getString(R.string.RO015001));
        
        ARButton cancelButton = new ARButton(ARApplication.getAppContext());
        cancelButton.setText(res.getString(R.string.RO015002).toUpperCase());
        builder.setNegativeButton(cancelButton);
        
        ARButton okButton = new ARButton(ARApplication.getAppContext());
        okButton.setText(res.getString(R.string.RO015003).toUpperCase());
        builder.setPositiveButton(okButton);
        
        final ARAlertDialog alertViewDialog = builder.create(); 
        
        cancelButton.setOnClickListener(new DissmissDialogClickListener(alertViewDialog));
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertViewDialog.dismiss();
                // The selection is cleared before the delete is requested, so the delete and load
                // buttons disappear immediately.
                selectItem(DEFAULT_SELECTED_ITEM);
                RoadPlanScriptMetadata metadata = getRoadPlanScriptMetaData(item);
                loadScriptActionListener.onDeleteScript(metadata);
            }
        });
        
        alertViewDialog.show();
    }

    @SuppressWarnings("serial")
    private void showAskNameDialog(final int item,
                                   int titleResourceId,
                                   int okButtonResourceId,
                                   final ActionToExecuteAfterDialog newNameAction)
    {
        Resources res = getResources();
        
        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
        builder.setTitle(res.getString(titleResourceId).toUpperCase());
        
        ARButton cancelButton = new ARButton(ARApplication.getAppContext());
        cancelButton.setText(res.getString(R.string.RO015002).toUpperCase());
        builder.setNegativeButton(cancelButton);
        
        ARButton okButton = new ARButton(ARApplication.getAppContext());
        okButton.setText(res.getString(okButtonResourceId).toUpperCase());
        builder.setPositiveButton(okButton);
        
        final ARAlertDialog alertViewDialog = builder.create();
        
        // The theme is applied to ARLabel elements inside the dialog so their text is black.
        ARTheme labelTheme = new ARTheme();
        labelTheme.getColorSetNormal().setTextColor(Color.BLACK);

        cancelButton.setOnClickListener(new DissmissDialogClickListener(alertViewDialog));
        final AREditText arEditText = new AREditText(getARActivity());
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertViewDialog.dismiss();
                // With no action, OK only closes the dialog and the typed text is discarded.
                if(newNameAction != null)
                {
                    String newName = arEditText.getText().toString();
                    newNameAction.executeAction(item, newName);
                }
            }
        });
        
        alertViewDialog.addElementTheme(ARLabel.class, labelTheme);
        alertViewDialog.addElement(arEditText);
        
        alertViewDialog.show();
    }
    
    /**
     * Asks whether to save before continuing. Either button eventually runs action with the same
     * item and a null name.
     */
    private void showAskConfirmationDialog(final int item, int messageId, final ActionToExecuteAfterDialog action)
    {
        Resources res = getResources();
        
        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
        builder.setTitle(res.getString(R.string.UT007014).toUpperCase());
        builder.setMessage(res.getString(messageId));
        
        ARButton cancelButton = new ARButton(ARApplication.getAppContext());
        cancelButton.setText(res.getString(R.string.UT007011).toUpperCase());
        builder.setNegativeButton(cancelButton);
        
        ARButton okButton = new ARButton(ARApplication.getAppContext());
        okButton.setText(res.getString(R.string.UT007012).toUpperCase());
        builder.setPositiveButton(okButton);
        
        final ARAlertDialog alertViewDialog = builder.create(); 
        
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertViewDialog.dismiss();
                // The cancel button still runs the action, just without saving first.
                action.executeAction(item, null);
            }
        });
        
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertViewDialog.dismiss();
                // A plan with an id is saved in place and the action runs immediately. Otherwise
                // the name dialog opens and OnSaveNameAction saves under the typed name, then
                // chains to action.
                if(currentPlanUuid != null)
                {
                    loadScriptActionListener.onSaveCurrentScript(null, true);
                    action.executeAction(item, null);
                }
                else
                {
                    showAskNameDialog(item, R.string.UT007002, R.string.RO003000, new OnSaveNameAction(action));
                }
            }
        });
        
        alertViewDialog.show();
    }
    
    /**
     * The index refers to the adapter's current list, which is replaced whenever the metadata list
     * changes.
     */
    private RoadPlanScriptMetadata getRoadPlanScriptMetaData(int item)
    {
        return mAdapter.getList().get(item);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_SELECTED_ITEM, selectedItem);
        outState.putString(ARG_CURRENT_PLAN_ID, currentPlanUuid);
        outState.putBoolean(ARG_CURRENT_PLAN_MODIFIED, currentPlanModified);
    }

    /**
     * Shared cancel handler that only closes its dialog.
     */
    private static class DissmissDialogClickListener implements View.OnClickListener
    {
        final ARAlertDialog alertViewDialog;
        
        public DissmissDialogClickListener(ARAlertDialog alertViewDialog)
        {
            this.alertViewDialog = alertViewDialog;
        }
        
        @Override
        public void onClick(View v)
        {
            alertViewDialog.dismiss();
        }
    }
    
    /**
     * Callback run after a dialog closes. item is a grid index and newName is the typed text, or
     * null when the dialog has no text field.
     */
    private interface ActionToExecuteAfterDialog
    {
        void executeAction(int item, String newName);
    }
    
    private class OnLoadExistingScript implements ActionToExecuteAfterDialog
    {
        @Override
        public void executeAction(int item, String newName)
        {
            RoadPlanScriptMetadata scriptMetadata = mAdapter.getList().get(item);
            loadScriptActionListener.onLoadScript(scriptMetadata);
        }
    }

    private class OnCreateNewScript implements ActionToExecuteAfterDialog
    {
        @Override
        public void executeAction(int item, String newName)
        {
            selectItem(DEFAULT_SELECTED_ITEM);
            loadScriptActionListener.onCreateNewScript();
        }
    }

    private class OnSaveAsNameAction implements ActionToExecuteAfterDialog
    {
        @Override
        public void executeAction(int item, String newName)
        {
            loadScriptActionListener.onSaveAsCurrentScript(newName, true);
        }
    }

    /**
     * Saves under the typed name and then optionally continues with a chained action, such as
     * loading or creating a script.
     */
    private class OnSaveNameAction implements ActionToExecuteAfterDialog
    {
        private final ActionToExecuteAfterDialog action;
        
        public OnSaveNameAction()
        {
            this.action = null;
        }
        
        public OnSaveNameAction(ActionToExecuteAfterDialog action)
        {
            this.action = action;
        }
        
        @Override
        public void executeAction(int item, String newName)
        {
            loadScriptActionListener.onSaveCurrentScript(newName, true);
            if(action != null)
            {
                // The chained action receives the index one past the original. For example, a
                // pending load of item 2 runs with item 3.
                action.executeAction(item + 1, newName);
            }
        }
    }

    private class OnEditNameAction implements ActionToExecuteAfterDialog
    {
        @Override
        public void executeAction(int item, String newName)
        {
            RoadPlanScriptMetadata metadata = getRoadPlanScriptMetaData(item);
            loadScriptActionListener.onEditScript(metadata, newName);
        }
    }
    
    private class OnActionButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // All button clicks are ignored until a listener is set, so the onXxxButtonClick
            // methods can call it without null checks.
            if(loadScriptActionListener != null)
            {
                if(view.equals(newButton))
                {
                    onNewButtonClick();
                }
                else if(view.equals(saveButton))
                {
                    onSaveButtonClick();
                }
                else if(view.equals(saveAsButton))
                {
                    onSaveAsButtonClick();
                }
                else if(view.equals(deleteButton))
                {
                    onDeleteButtonClick();
                }
                else if(view.equals(chargeButton))
                {
                    onChargeButtonClick();
                }
            }
        }
    }
    
    public void setOnLoadScriptActionListener(OnLoadScriptActionListener loadScriptActionListener)
    {
        this.loadScriptActionListener = loadScriptActionListener;
    }
    
    /**
     * The host reports which plan is open and whether it has unsaved changes. These values decide
     * between saving in place and asking for a name, and whether to ask before new or load.
     */
    public void setCurrentPlanInfo(String currentUuid, boolean modified)
    {
        currentPlanUuid = currentUuid;
        currentPlanModified = modified;
    }
}
