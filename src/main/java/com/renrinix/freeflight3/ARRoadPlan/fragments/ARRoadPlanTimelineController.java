/*
 * Runs a road-plan editing screen that ties four child fragments together: a timeline holding a
 * command list and an action list, a simulator that previews the action list, a play/stop/folder
 * button bar, and a saved-scripts manager. The screen switches between two tag sets, the main
 * editor and the saved-scripts view, by hiding every fragment of the current set and showing every
 * fragment of the new one. Shared state is the current script uuid plus two flags: scriptChanged
 * (the robot copy may be stale) and planChanged (edits not yet saved). On stop the uuid is stored
 * in shared preferences, and initView reads it back to reload that script. On first creation the
 * tag and fragment setters must be called before onCreateView, because initView builds the tag
 * sets from those fields.
 */
package com.renrinix.freeflight3.ARRoadPlan.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arplan.ARTimelineCell;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstruction;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceControllerVideoStreamControl;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.freeflight3.ARRoadPlan.graphics.ARLoadScriptFragment;
import com.renrinix.freeflight3.ARRoadPlan.graphics.ARSimulatorFragment;
import com.renrinix.freeflight3.ARRoadPlan.network.ARRoadPlanManager;
import com.renrinix.freeflight3.ARRoadPlan.network.RoadPlanScriptMetadata;
import com.renrinix.freeflight3.ARRoadPlan.utils.Utils;
import com.renrinix.freeflight3.ARRoadPlan.views.OnPlanChangedInterface;
import com.renrinix.freeflight3.arplan.ARTimelineFragment;
import com.renrinix.freeflight3.arplan.ARTimelineViewController;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineCollectionData;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Listens for the button bar's clicks and for plan-change notices, and answers the timeline
 * fragment's drag, drop and placeholder queries, always filtering by the main fragment's tag.
 */
public class ARRoadPlanTimelineController extends ARTimelineViewController implements ARRoadPlanTimelineButtons.OnTimelineButtonClickListener, OnPlanChangedInterface
{
    /**
     * Bundle key for the timeline list data, written in onSaveInstanceState and read in
     * onCreateView; the keys below carry the two list indexes and the four child fragment tags, so
     * the fragments can be found again after re-creation.
     */
    public final static String ARROADPLANTIMELINE_CONTROLLER_DATAS_KEY = "ARROADPLANTIMELINE_CONTROLLER_DATAS_KEY";
    public final static String ARROADPLANTIMELINE_COMMAND_LIST_ID_KEY = "ARROADPLANTIMELINE_COMMAND_LIST_ID_KEY";
    public final static String ARROADPLANTIMELINE_ACTION_LIST_ID_KEY = "ARROADPLANTIMELINE_ACTION_LIST_ID_KEY";
    public final static String ARROADPLANTIMELINE_MAINFRAGMENT_TAG_KEY = "ARROADPLANTIMELINE_MAINFRAGMENT_TAG_KEY";
    public final static String ARROADPLANTIMELINE_SIMULATOR_TAG_KEY = "ARROADPLANTIMELINE_SIMULATOR_TAG_KEY";
    public final static String ARROADPLANTIMELINE_LOADSCRIPT_TAG_KEY = "ARROADPLANTIMELINE_LOADSCRIPT_TAG_KEY";
    public final static String ARROADPLANTIMELINE_BUTTONS_TAG_KEY = "ARROADPLANTIMELINE_BUTTONS_TAG_KEY";
    private static final String TAG = ARRoadPlanTimelineController.class.getSimpleName();

    /**
     * Built once in initView; returnBack compares currentTimelineViewControllerTags to
     * savedFragmentTags by reference, so these arrays must stay the same objects.
     */
    private String[] mainFragmentTags;                  // main page, with simulator & timeline visibles
    private String[] savedFragmentTags;                 // screen where you can play with your saved scripts
    /**
     * Always holds one of the two arrays above, so displayTimelineViewController knows which
     * fragments to hide next.
     */
    private String[] currentTimelineViewControllerTags;     // current fragment displayed on the screen

    private String roadPlanTimelineButtonsTag;            // fragment for the play/stop button
    private String mainFragmentTag;                     // timeline fragment to get commandList & actionList
    private String simulatorTag;                        // simulator fragment
    private String loadScriptsFragmentTag;            // scripts manager

    private ARTimelineFragment mainFragment;            // current timeline fragment to get commandList, actionList
    /**
     * Indexes into the timeline's list data and adapter lists; in this code save, play and onStop
     * read index 1 directly, while loading and the drop and remove handlers use actionListId.
     */
    private int commandListId;
    private int actionListId;
    private ARRoadPlanManager mRoadPlanManager;
    private ARRoadPlanTimelineButtons roadPlanTimelineButtons;
    private ARSimulatorFragment simulatorFragment;
    private ARLoadScriptFragment loadScriptsFragment;
    /**
     * Null means no script has been created yet for this timeline, so the next save or play makes
     * a new random uuid.
     */
    private String currentUuid = null;
    /**
     * Starts true; edits set it, and a successful upload clears it, which decides whether play
     * just replays or uploads first.
     */
    private boolean scriptChanged = true;
    /**
     * Sent to the saved-scripts fragment together with currentUuid, so that fragment knows whether
     * the open plan has unsaved edits.
     */
    private boolean planChanged = false;
    private String name;
    /**
     * Name of the preferences file; the remembered uuid is stored there under this class's name.
     */
    private static final String keySharedPreferences = "com.renrinix.freeflight3.ARRoadPlan.graphics.ARTimelineAction";

    /**
     * Attached to loadScriptsFragment on folder click and onResume, and detached in onPause, so
     * the saved-scripts screen drives these load, save, delete and rename actions.
     */
    private OnLoadScriptActionListener onLoadScriptActionListener = new OnLoadScriptActionListener()
    {
        // Starts an empty plan: clears the timeline, drops the uuid and name, and clears both
        // flags, so the next save or play takes the creation path.
        @Override
        public void onCreateNewScript()
        {
            // clear the timeline
            mainFragment.clearDatas();

            SharedPreferences preferences = getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getClass().getName(), "");
            editor.commit();
            currentUuid = null;
            name = "";
            planChanged = false;
            scriptChanged = false;

            displayTimelineViewController(mainFragmentTags);
            roadPlanTimelineButtons.showFolderButton();
        }

        // Loads the chosen script's instructions by uuid and converts them to timeline actions. It
        // installs them in the action list's data and adapter, then gives the simulator the same
        // list and the zoom and offsets stored in the metadata before returning to the editor.
        @Override
        public void onLoadScript(RoadPlanScriptMetadata md)
        {
            Log.d(TAG, "onLoadScript");
            currentUuid = md.uuid;
            name = md.name;
            planChanged = false;
            // load the selected script
            List<ARRoadPlanInstruction> scriptList = ARRoadPlanManager.getInstance().loadScript(md.uuid);
            // convert it to a timeline action list
            ArrayList<ARTimelineAction> actionList = Utils.getTimeLineActionList(scriptList);
            // display the script in the timeline
            mainFragment.getListviewDatas().get
                    (actionListId).setDatas(actionList);
            // The adapter is given the list read back from the collection data and then notified,
            // so the rows redraw with the loaded actions.
            mainFragment.getAdaptersList().get(actionListId)
                    .setActionList(mainFragment.getListviewDatas().get(actionListId).getDatas());
            mainFragment.getAdaptersList().get(actionListId) .notifyDataSetChanged();

            // Refreshes the empty-list placeholder from the new size; askForShowPlaceholder
            // reports it only when the action list is empty.
            mainFragment.updatePlaceholder(actionListId, mainFragment
                    .getAdaptersList().get(actionListId).getActionList().size());

            // give the new actionList to the simulator
            simulatorFragment.setSimulatorList(mainFragment
                    .getAdaptersList().get(1).getActionList());
            simulatorFragment.setZoom(md.zoom);
            simulatorFragment.setXoffset(md.xOffset);
            simulatorFragment.setYoffset(md.yOffset);
            displayTimelineViewController(mainFragmentTags);
            roadPlanTimelineButtons.showFolderButton();
        }

        // Has two paths. With no uuid it names the script from the argument or the date, creates a
        // uuid, builds the script text and saves it with its metadata. With a uuid it updates the
        // stored script only when scriptChanged is set. Either way planChanged is cleared
        // afterwards.
        @Override
        public void onSaveCurrentScript(String nameToSet, boolean isOnRobot)
        {
            Log.d(TAG, "uuid to save: " + currentUuid);
            if (mainFragment == null || mainFragment.getListviewDatas().get(1)
                    .getDatas().size() < 0)
            {
                return;
            }


            // if we have not created a folder yet
            if (currentUuid == null || currentUuid.isEmpty())
            {
                // check if name is valid or not
                String scriptName;
                // A null or empty name falls back to the current date and time in the pattern
                // dd/MM/yyyy HH:mm.
                if (nameToSet == null || nameToSet.isEmpty())
                    scriptName = generateNameWithDate();
                else
                    scriptName = nameToSet;
                //generate a uuid
                currentUuid = UUID.randomUUID().toString();

                com.renrinix.arsdk.arroadplan.ARRoadPlanManager aRoadPlanManager = new com.renrinix.arsdk.arroadplan.ARRoadPlanManager();

                // lastModified is in seconds; for example 1,500,000,000,123 ms becomes
                // 1,500,000,000 s, below the int maximum of 2,147,483,647, so the (int) cast at
                // the build call keeps the value.
                RoadPlanScriptMetadata md = new RoadPlanScriptMetadata(currentUuid, scriptName,
                                            (byte) 1, // version
                                            "902", // product
                                             System.currentTimeMillis() / 1000L); // lastmodified

                ArrayList<ARRoadPlanInstruction> arrayOfInst =
                        Utils.getARRoadPlanInstructionList(mainFragment.getListviewDatas()
                                                                        .get(1)
                                                                        .getDatas());

                String script = aRoadPlanManager.buildString_JSSTree(md.uuid, md.name, md.version,
                        md.product, (int) md.lastModified, arrayOfInst);
                // The viewport is copied from the simulator into the metadata after the script
                // text is built, because buildString_JSSTree takes no zoom or offset arguments.
                md.zoom = simulatorFragment.getZoom();
                md.xOffset = simulatorFragment.getXOffset();
                md.yOffset = simulatorFragment.getYOffset();
                mRoadPlanManager.saveScript(currentUuid, script, md, isOnRobot);
            }
            else // we have created a folder
            {
                // check if the script has changed since last save
                if (scriptChanged)
                {
                    float zoom = simulatorFragment.getZoom();
                    float offsetX = simulatorFragment.getXOffset();
                    float offsetY = simulatorFragment.getYOffset();
                    mRoadPlanManager.updateScript(currentUuid, mainFragment
                            .getListviewDatas().get(1).getDatas(), zoom, offsetX, offsetY, isOnRobot);
                }
            }
            planChanged = false;
            // set the info for the loadScriptsFragment
            if (loadScriptsFragment != null)
                loadScriptsFragment.setCurrentPlanInfo(currentUuid, planChanged);
        }

        // Clearing the uuid forces onSaveCurrentScript down its creation path, so the plan is
        // stored as a new script with a fresh uuid and this controller then follows that new
        // script.
        @Override
        public void onSaveAsCurrentScript(String nameToSet, final boolean isOnRobot)
        {
            if (mainFragment == null ||
                mainFragment.getListviewDatas().get(1).getDatas().size() < 0)
                return;
            // needed to generate a new uuid in onSaveCurrentScript
            currentUuid = null;
            onSaveCurrentScript(nameToSet, isOnRobot);
        }

        // If the deleted script is the one open, the uuid is dropped and the plan marked unsaved,
        // so the timeline content can be saved again later as a new script; the saved-scripts
        // fragment is told before the script is removed.
        @Override
        public void onDeleteScript(RoadPlanScriptMetadata md)
        {
            // forget the current script if it is the deleted one
            if (currentUuid != null && md.uuid.equals(currentUuid))
            {
                currentUuid = null;
                planChanged = true;
                if (loadScriptsFragment != null)
                    loadScriptsFragment.setCurrentPlanInfo(currentUuid, planChanged);
            }
            mRoadPlanManager.removeScript(md);
        }

        @Override
        public void onEditScript(RoadPlanScriptMetadata md, String newName)
        {
            mRoadPlanManager.renameScript(md, newName);
            mRoadPlanManager.getMetadata();
        }

        // Runs when the saved-scripts screen is hidden, so the folder and play buttons are
        // restored.
        @Override
        public void onHidden()
        {
            showFolderButton();
            showPlayButtonIfNeeded();
        }
    };

    /**
     * Takes the shared road-plan manager and hides the action bar, which returnBack shows again on
     * leaving. After re-creation it restores list indexes and tags from the Bundle, finds the
     * child fragments by tag and puts the saved list data back into the timeline. initView then
     * runs with those tags.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRoadPlanManager = ARRoadPlanManager.getInstance();
        mRoadPlanManager.setARActivity(getARActivity());

        // hide the actionBar
        if (getARActivity().getActionBar() != null)
        {
            getARActivity().getActionBar().hide();
        }

        if (savedInstanceState != null)
        {
            commandListId = savedInstanceState.getInt(ARROADPLANTIMELINE_COMMAND_LIST_ID_KEY);
            actionListId = savedInstanceState.getInt(ARROADPLANTIMELINE_ACTION_LIST_ID_KEY);
            mainFragmentTag = savedInstanceState.getString(ARROADPLANTIMELINE_MAINFRAGMENT_TAG_KEY);
            simulatorTag = savedInstanceState.getString(ARROADPLANTIMELINE_SIMULATOR_TAG_KEY);
            loadScriptsFragmentTag = savedInstanceState.getString(ARROADPLANTIMELINE_LOADSCRIPT_TAG_KEY);
            roadPlanTimelineButtonsTag = savedInstanceState.getString(ARROADPLANTIMELINE_BUTTONS_TAG_KEY);

            mainFragment = (ARTimelineFragment) getChildFragmentManager().findFragmentByTag(mainFragmentTag);
            simulatorFragment = (ARSimulatorFragment) getChildFragmentManager().findFragmentByTag(simulatorTag);
            loadScriptsFragment = (ARLoadScriptFragment) getChildFragmentManager().findFragmentByTag(loadScriptsFragmentTag);
            roadPlanTimelineButtons = (ARRoadPlanTimelineButtons) getChildFragmentManager().findFragmentByTag(roadPlanTimelineButtonsTag);
            mainFragment.setListviewDatas((ArrayList<ARTimelineCollectionData>) savedInstanceState
                    .getSerializable(ARROADPLANTIMELINE_CONTROLLER_DATAS_KEY));
            mainFragment.setActionListIndex(actionListId);
            mainFragment.setCommandListIndex(commandListId);
        }
        initView();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Forces landscape orientation for this screen.
        getARActivity().setARRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the timeline data and the tags so onCreateView can rebuild the links to the child
        // fragments.
        savedInstanceState.putParcelableArrayList(ARROADPLANTIMELINE_CONTROLLER_DATAS_KEY,
                mainFragment.getListviewDatas());

        savedInstanceState.putInt(ARROADPLANTIMELINE_COMMAND_LIST_ID_KEY, commandListId);
        savedInstanceState.putInt(ARROADPLANTIMELINE_ACTION_LIST_ID_KEY, actionListId);
        savedInstanceState.putString(ARROADPLANTIMELINE_MAINFRAGMENT_TAG_KEY, mainFragmentTag);
        savedInstanceState.putString(ARROADPLANTIMELINE_SIMULATOR_TAG_KEY, simulatorTag);
        savedInstanceState.putString(ARROADPLANTIMELINE_LOADSCRIPT_TAG_KEY, loadScriptsFragmentTag);
        savedInstanceState.putString(ARROADPLANTIMELINE_BUTTONS_TAG_KEY, roadPlanTimelineButtonsTag);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * init the view, load last scipt if there is one
     */
    private void initView()
    {
        // The button bar tag is in both sets, so it stays visible when switching between screens.
        mainFragmentTags = new String[]{mainFragmentTag, simulatorTag, roadPlanTimelineButtonsTag};
        savedFragmentTags = new String[]{loadScriptsFragmentTag, roadPlanTimelineButtonsTag};
        currentTimelineViewControllerTags = mainFragmentTags;
        // The saved scripts screen is not in the set shown first.
        hideFragmentWithTag(loadScriptsFragmentTag);
        //load last script if there is one
        currentUuid =  getPreferences().getString(getClass().getName(), "");
        Log.d(TAG, "onViewCreated: "+ currentUuid);
        // Reloads only when the timeline exists, a uuid was stored and the script still exists
        // locally; otherwise the uuid is set to null so the next save or play creates a new
        // script.
        if (mainFragment != null && !currentUuid.isEmpty() && mRoadPlanManager.checkLoaclScriptExistence(currentUuid))
        {
            Log.d(TAG, "uuid: "+ currentUuid);
            List<ARRoadPlanInstruction> scriptList = mRoadPlanManager.loadScript(currentUuid);
            ArrayList<ARTimelineAction> actionList = Utils.getTimeLineActionList(scriptList);
            // The loaded actions go into the collection data, and the simulator receives the same
            // list.
            mainFragment.getListviewDatas().get(actionListId).setDatas(actionList);
            simulatorFragment.setSimulatorList(actionList);
        }
        else
        {
            currentUuid = null;
        }
    }

    /**
     * Hides every fragment of the current set, then shows every fragment of the new one. For
     * example, going from main to saved hides the timeline, simulator and buttons, then shows the
     * saved-scripts screen and the buttons, so the buttons end up visible.
     */
    private void displayTimelineViewController(String[] fragmentTags)
    {
        // hide all the current fragments in the layout
        for (String t : currentTimelineViewControllerTags)
        {
            hideFragmentWithTag(t);
        }

        // show all the given fragmentTags in the layout
        for (String t : fragmentTags)
        {
            showFragmentWithTag(t);
        }

        currentTimelineViewControllerTags = fragmentTags;
    }

    @Override
    public void onBackButtonClick(View view)
    {

        returnBack();
    }

    @Override
    public boolean onBackPressed()
    {
        returnBack();
        // Returning true marks the back press as handled here.
        return true;
    }

    /**
     * From the saved-scripts screen, back goes to the editor. From the editor it shows the action
     * bar again and asks the main activity for its default welcome screen.
     */
    private void returnBack()
    {
        if (currentTimelineViewControllerTags == savedFragmentTags)
        {
            displayTimelineViewController(mainFragmentTags);
        }
        else
        {
            if (getARActivity().getActionBar() != null)
            {
                getARActivity().getActionBar().show();
            }
            ((MainARActivity) getActivity()).displayDefaultWelcome();
        }
    }

    /**
     * Gives the saved-scripts fragment the current uuid, the unsaved flag and the listener before
     * switching to it.
     */
    @Override
    public void onFolderButtonClick(View view)
    {
        // set the info for the loadScriptsFragment
        if (loadScriptsFragment != null)
        {
            loadScriptsFragment.setCurrentPlanInfo(currentUuid, planChanged);
            loadScriptsFragment.setOnLoadScriptActionListener(onLoadScriptActionListener);
        }
        displayTimelineViewController(savedFragmentTags);
    }

    /**
     * Has three cases. With no uuid it creates one and a date name, then builds and uploads the
     * script on a background thread. With an unchanged script it only asks the manager to play the
     * uuid. With a changed script it rebuilds and uploads on the calling thread.
     */
    @Override
    public void onPlayButtonClick(View view)
    {
        Log.d(TAG, "onPlayButtonClick");
        // if no save has occured yet
        if (currentUuid == null)
        {
            // generate a uuid
            UUID uuid = UUID.randomUUID();
            currentUuid = uuid.toString();
            // generate a name from date
            name = generateNameWithDate();
            // The upload runs off the calling thread; the thread sets scriptChanged to the negated
            // upload result, so a failed upload leaves the script marked as changed.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    com.renrinix.arsdk.arroadplan.ARRoadPlanManager aRoadPlanManager = new com.renrinix.arsdk.arroadplan.ARRoadPlanManager();

                    // generate metadatas
                    RoadPlanScriptMetadata md = new RoadPlanScriptMetadata(
                            currentUuid, // uuid
                            name, // name
                            (byte) 1, // version
                            "902", // product
                            System.currentTimeMillis() / 1000L); // lastmodified

                    ArrayList<ARRoadPlanInstruction> arrayOfInst =
                            Utils.getARRoadPlanInstructionList(mainFragment.getListviewDatas().get(1).getDatas()); //add actionlist into Instruction

                    String script = aRoadPlanManager.buildString_JSSTree(md.uuid, md.name, md.version, md.product, (int) md.lastModified, arrayOfInst);
                    md.zoom = simulatorFragment.getZoom();
                    md.xOffset =  simulatorFragment.getXOffset();
                    md.yOffset = simulatorFragment.getYOffset();
                    scriptChanged = !mRoadPlanManager.uploadScript(md.uuid, script, md);
                }
            }).start();

            scriptChanged = false;
        }
        else
        {
            if (scriptChanged == false)    // play the script currently on the robot
            {
                Log.d(TAG, "play script");
                mRoadPlanManager.playScript(currentUuid);
            }
            else // upload the new version of the script on the robot
            {
                Log.d(TAG, "upload script that has changed");
                com.renrinix.arsdk.arroadplan.ARRoadPlanManager aRoadPlanManager = new com.renrinix.arsdk.arroadplan.ARRoadPlanManager();
                // Uses the stored name for this uuid, and the date name when the manager has none.
                name = mRoadPlanManager.getNameFromUuid(currentUuid);
                if (name == null)
                    name = generateNameWithDate();
                RoadPlanScriptMetadata md = new RoadPlanScriptMetadata(currentUuid, // uuid
                                                                        name, // name
                                                                        (byte) 1, // version
                                                                        "902", // product
                                                            System.currentTimeMillis() / 1000L); // lastmodified

                ArrayList<ARRoadPlanInstruction> arrayOfInst =
                        Utils.getARRoadPlanInstructionList(mainFragment.getListviewDatas().get(1).getDatas()); //add actionlist into Instruction

                String script = aRoadPlanManager.buildString_JSSTree(md.uuid, md.name, md.version, md.product, (int) md.lastModified, arrayOfInst);
                md.zoom = simulatorFragment.getZoom();
                md.xOffset =  simulatorFragment.getXOffset();
                md.yOffset = simulatorFragment.getYOffset();
                Log.d(TAG, "zoom: "+ md.zoom);
                // A failed upload keeps scriptChanged true, so the next press tries to upload
                // again instead of playing.
                scriptChanged = !mRoadPlanManager.uploadScript(md.uuid, script, md);
            }
        }
    }

    /**
     * Names have minute resolution in the app's locale, so two scripts created in the same minute
     * get the same name but different uuids.
     */
    private String generateNameWithDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", getResources().getConfiguration().locale);
        return sdf.format(new Date());
    }

    /**
     * Requires the activity's device controller to be a JumpingSumoDeviceController; it sends the
     * STOP simple animation.
     */
    @Override
    public void onStopButtonClick(View view)
    {
        JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity) getActivity()).getDeviceController();

        deviceController.userRequestAnimation(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_STOP);
    }

    /**
     * Every drag preview, drop and exit is allowed, for any list.
     */
    @Override
    public boolean askForDragPreview(ARTimelineFragment fragmentCaller, int listId, ARTimelineAction dragAction)
    {
        return true;
    }

    @Override
    public boolean askForDragDrop(ARTimelineFragment fragmentCaller, int listId, ARTimelineAction dragAction, ARTimelineAction dropAction)
    {
        return true;
    }

    @Override
    public boolean askForDragExit(ARTimelineFragment fragmentCaller, int listId, ARTimelineAction dragAction, ARTimelineAction exitAction)
    {
        return true;
    }

    /**
     * Only clicks from the main timeline count (tag compared case-insensitively); they mark both
     * flags, then open that action's settings.
     */
    @Override
    public void onListItemClick(ARTimelineFragment fragmentCaller, int listId, int position, ARTimelineCell cellule)
    {
        if (fragmentCaller.getMfcTag().equalsIgnoreCase(mainFragmentTag) == false)
        {
            return;
        }

        scriptChanged = true;
        planChanged = true;
        fragmentCaller.displayActionSettings(listId, position);

    }

    /**
     * Only drops into the main timeline's action list count; the simulator is given the adapter's
     * updated list so the preview follows the edit.
     */
    @Override
    public void onItemDrop(ARTimelineFragment fragmentCaller, int listId, int position)
    {
        if (listId != actionListId || fragmentCaller.getMfcTag().equalsIgnoreCase(mainFragmentTag) == false)
            return;
        scriptChanged = true;
        planChanged = true;
        // give the new actionList to the simulator
        simulatorFragment.setSimulatorList(fragmentCaller.getAdaptersList().get(listId).getActionList());
    }

    /**
     * Handles removals the same way as drops: only the main action list counts, and the simulator
     * gets the new list.
     */
    @Override
    public void onItemRemoved(ARTimelineFragment fragmentCaller, int listId, int which)
    {
        if (listId != actionListId || fragmentCaller.getMfcTag().equalsIgnoreCase(mainFragmentTag) == false)
            return;
        scriptChanged = true;
        planChanged = true;
        // give the new actionList to the simulator
        simulatorFragment.setSimulatorList(fragmentCaller.getAdaptersList().get(listId).getActionList());
    }

    /**
     * Gives the action list index for the main timeline and -1 for any other caller, so no
     * placeholder matches there.
     */
    @Override
    public int getPlaceholderListId(ARTimelineFragment fragmentCaller)
    {
        int retVal = -1;
        if (fragmentCaller.getMfcTag().equalsIgnoreCase(mainFragmentTag))
            retVal = actionListId;

        return retVal;
    }

    /**
     * For example, with actionListId 1, (main, 1, 0) gives true, (main, 1, 3) gives false, and
     * (main, 0, 0) gives false.
     */
    @Override
    public boolean askForShowPlaceholder(ARTimelineFragment fragmentCaller, int listId,
                                         int adapterListSize)
    {
        return (getPlaceholderListId(fragmentCaller) == listId && adapterListSize == 0);
    }

    /**
     * Plan-change notices mark the script as needing both a save and a new upload.
     */
    @Override
    public void planChanged()
    {
        scriptChanged = true;
        planChanged = true;
    }

    public void showFolderButton()
    {
        roadPlanTimelineButtons.showFolderButton();
    }

    /**
     * These setters must be called before onCreateView on first creation, because initView builds
     * the tag sets from these fields.
     */
    public void setMainFragmentTag(String mainFragmentTag)  {   this.mainFragmentTag = mainFragmentTag; }

    public void setCommandListId(int commandListId) {   this.commandListId = commandListId; }

    public void setActionListId(int actionListId)   {   this.actionListId = actionListId;   }

    public void setSimulatorTag(String simulatorTag)    {   this.simulatorTag = simulatorTag;   }

    public void setLoadScriptsFragmentTag(String loadScriptsFragmentTag)    {   this.loadScriptsFragmentTag = loadScriptsFragmentTag;   }

    public void setRoadPlanTimelineButtonsTag(String roadPlanTimelineButtonsTag)    {   this.roadPlanTimelineButtonsTag = roadPlanTimelineButtonsTag;   }

    public void setMainFragment(ARTimelineFragment frag)    {   mainFragment = frag;   }

    public void setRoadPlanTimelineButtons(ARRoadPlanTimelineButtons buttons)   {   roadPlanTimelineButtons = buttons; }

    public void setSimulatorFragment(ARSimulatorFragment fragment)  {   simulatorFragment = fragment;  }

    public void setLoadScriptsFragment(ARLoadScriptFragment fragment)   {   loadScriptsFragment = fragment;}


    /**
     * The listener is attached while resumed and detached in onPause, so the saved-scripts
     * fragment calls back only into a resumed controller.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (loadScriptsFragment != null)
            loadScriptsFragment.setOnLoadScriptActionListener(onLoadScriptActionListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (loadScriptsFragment != null)
            loadScriptsFragment.setOnLoadScriptActionListener(null);
    }

    /**
     * Turns video streaming off while this screen is started, when the controller supports it;
     * onStop turns it back on.
     */
    @Override
    public void onStart()
    {
        DeviceController devCtrl = ((MainARActivity) getARActivity()).getDeviceController();
        if ((devCtrl != null) && (devCtrl instanceof DeviceControllerVideoStreamControl))
        {
            ((DeviceControllerVideoStreamControl) devCtrl).enableVideoStreaming(false);
        }

        super.onStart();
    }

    /**
     * Auto-saves a non-empty plan, not to the robot and with a null name, so a new script gets a
     * date name. It then remembers the uuid and turns video streaming back on.
     */
    @Override
    public void onStop()
    {
        Log.d(TAG, "onStop");

        if (mainFragment != null && mainFragment.getListviewDatas().get(1)
                                                                                             .getDatas().size() > 0)
        {
            onLoadScriptActionListener.onSaveCurrentScript(null, false);
        }
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // save the uuid for next time
        editor.putString(getClass().getName(), currentUuid);
        editor.apply();

        DeviceController devCtrl = ((MainARActivity) getARActivity()).getDeviceController();
        if ((devCtrl != null) && (devCtrl instanceof DeviceControllerVideoStreamControl))
        {
            DeviceControllerVideoStreamControl strmCtrl = (DeviceControllerVideoStreamControl) devCtrl;
            strmCtrl.enableVideoStreaming(true);
        }
        super.onStop();

    }

    /**
     * Disposes the shared road-plan manager taken in onCreateView.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // dispose ARRoadPlanManager
        if (mRoadPlanManager != null)
        {
            mRoadPlanManager.dispose();
        }

    }

    /**
     * get sharedPreferences
     */
    private SharedPreferences getPreferences()
    {
        SharedPreferences prefs = ARApplication.getAppContext().getSharedPreferences(keySharedPreferences,
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Passes the request on to the button bar; called from onHidden when the saved-scripts screen
     * closes.
     */
    public void showPlayButtonIfNeeded()
    {
        roadPlanTimelineButtons.showPlayButtonIfNeeded();
    }
}
