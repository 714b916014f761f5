/*
 * Builds and restores the road-plan screen: one timeline controller that owns four child fragments
 * (timeline buttons, simulator, timeline lists, script loader), each kept under a fixed tag.
 * instantiateMultiLayerFragment builds all four from scratch, while configureMFC reuses any
 * fragment the child fragment manager already holds under its tag and builds only the missing
 * ones. In both paths the controller is wired in as the parent and listener, and the controller
 * receives every tag and fragment reference. The timeline keeps the command palette at list index
 * 0 and the user's action list at index 1.
 */
package com.renrinix.freeflight3.ARRoadPlan;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPAnimation;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPJump;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPLed;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPPosture;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPRecord;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPSpeed;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPStraight;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPTakePicture;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPTurn;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPWait;
import com.renrinix.freeflight3.ARRoadPlan.adapters.ARTimelineCommandAdapter;
import com.renrinix.freeflight3.ARRoadPlan.adapters.ARTimelineListviewAdapter;
import com.renrinix.freeflight3.ARRoadPlan.fragments.ARRoadPlanTimelineButtons;
import com.renrinix.freeflight3.ARRoadPlan.fragments.ARRoadPlanTimelineController;
import com.renrinix.freeflight3.ARRoadPlan.graphics.ARLoadScriptFragment;
import com.renrinix.freeflight3.ARRoadPlan.graphics.ARSimulatorFragment;
import com.renrinix.freeflight3.arplan.ARTimelineFragment;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineCollectionData;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ARRoadPlan extends ARFactory {

    private static final String TAG = ARRoadPlan.class.getSimpleName();

    private static final String MAIN_FRAGMENT_TAG = "main_fragment";
	private static final String TIMELINE_BUTTONS_FRAGMENT_TAG = "timeline_buttons_fragment";
	private static final String SIMULATOR_FRAGMENT_TAG = "simulator_fragment";
	private static final String LOAD_SCRIPTS_FRAGMENT_TAG = "load_scripts_fragment";

	/**
	 * The controller keeps the same args, so anything a caller put in the bundle reaches it
	 * unchanged.
	 */
	@Override
	public MultiFragmentController instantiateMultiLayerFragment(Bundle args) {
        ARRoadPlanTimelineController arptc = new ARRoadPlanTimelineController();
        arptc.setArguments(args);

		ARRoadPlanTimelineButtons roadPlanTimelineButtons = new ARRoadPlanTimelineButtons();
		// These ids must match the indexes set on the main fragment below: commands at 0, actions
		// at 1.
		arptc.setCommandListId(0);
		arptc.setActionListId(1);
		ARTimelineFragment mainFragment = new ARTimelineFragment();
		mainFragment.setParent(arptc);
		mainFragment.setPlaceholderLabelId(R.id.placeholderLabel);
		mainFragment.setPlaceholderListViewResId(R.id.placeholderListView);
		mainFragment.setLayoutId(R.layout.main_fragment);
		mainFragment.setCommandListIndex(0);
		mainFragment.setActionListIndex(1);

		// Layout ids, adapters and list data are parallel lists and are read by index, so the
		// command entry must be added first at each step. Swapping the two adds in any one of them
		// would pair the action list view with the command adapter.
		mainFragment.getLayoutElementListIds().add(R.id.commandsListview);
		mainFragment.getLayoutElementListIds().add(R.id.actionListview);

		mainFragment.getAdaptersList().add(new ARTimelineCommandAdapter());
		mainFragment.getAdaptersList().add(new ARTimelineListviewAdapter());

		// CommandsList

		ARTimelineCollectionData commandList = new ARTimelineCollectionData();
		// The palette holds 10 actions, and this order is the order they are added to the command
		// list.
		commandList.getDatas().add(new TimelineActionRPStraight());
		commandList.getDatas().add(new TimelineActionRPTurn());
		commandList.getDatas().add(new TimelineActionRPSpeed());
		commandList.getDatas().add(new TimelineActionRPWait());
		commandList.getDatas().add(new TimelineActionRPTakePicture());
		commandList.getDatas().add(new TimelineActionRPRecord());
		commandList.getDatas().add(new TimelineActionRPPosture());
		commandList.getDatas().add(new TimelineActionRPJump());
		commandList.getDatas().add(new TimelineActionRPLed());
		commandList.getDatas().add(new TimelineActionRPAnimation());

		// ActionList
		ARTimelineCollectionData emptyActionsList = new ARTimelineCollectionData();
		
		mainFragment.setPlaceholderLabelId(R.id.placeholderLabel);
		
		// Index 0 holds the palette and index 1 an action list that starts empty for the user to
		// fill.
		mainFragment.getListviewDatas().add(commandList);
		mainFragment.getListviewDatas().add(emptyActionsList);
							

		ARSimulatorFragment simulatorFragment = new ARSimulatorFragment();
		simulatorFragment.setParent(arptc);
		simulatorFragment.setLayoutId(R.layout.simulator_fragment);
		simulatorFragment.getLayoutElementListIds().add(R.id.simulatorView);
		// The controller hears plan changes from the simulator and button clicks from the timeline
		// buttons.
		simulatorFragment.setOnPlanChangedListener(arptc);

		ARLoadScriptFragment loadScriptsFragment = new ARLoadScriptFragment();
		roadPlanTimelineButtons.setOnTimelineButtonClickListener(arptc);
		// All four fragments are hidden in portrait.
		roadPlanTimelineButtons.setHideInPortrait(true);
        simulatorFragment.setHideInPortrait(true);
        mainFragment.setHideInPortrait(true);
        loadScriptsFragment.setHideInPortrait(true);
		
		// The tag returned by each insert is the one stored on the controller below.
		String roadPlanTimelineButtonsTag = arptc.insertFragment(roadPlanTimelineButtons, TIMELINE_BUTTONS_FRAGMENT_TAG);
		String simulatorTag = arptc.insertFragment(simulatorFragment, SIMULATOR_FRAGMENT_TAG);
		String mainFragmentTag = arptc.insertFragment(mainFragment, MAIN_FRAGMENT_TAG);
		String loadScriptsFragmentTag = arptc.insertFragment(loadScriptsFragment, LOAD_SCRIPTS_FRAGMENT_TAG);

		arptc.setLoadScriptsFragmentTag(loadScriptsFragmentTag);
		arptc.setMainFragmentTag(mainFragmentTag);
		arptc.setSimulatorTag(simulatorTag);
		arptc.setRoadPlanTimelineButtonsTag(roadPlanTimelineButtonsTag);

		// The controller holds direct references as well as tags, so it can reach the fragments
		// without a tag lookup.
		arptc.setLoadScriptsFragment(loadScriptsFragment);
		arptc.setMainFragment(mainFragment);
		arptc.setSimulatorFragment(simulatorFragment);
		arptc.setRoadPlanTimelineButtons(roadPlanTimelineButtons);
		
		return arptc;
	}

	@Override
	public boolean isPresent(ARDiscoveryDeviceService discoveryDeviceService) {
		// The argument is not read, so the road plan is offered for any discovery service,
		// including null.
		return true;
	}

	/**
	 * Called with a controller built by instantiateMultiLayerFragment, because the cast to
	 * ARRoadPlanTimelineController fails for any other type.
	 */
	@Override
	public void configureMFC(MultiFragmentController mfc) {
		ARRoadPlanTimelineController arptc = (ARRoadPlanTimelineController) mfc;

		FragmentManager childFragmentManager = mfc.getChildFragmentManager();
		// A fragment found under its tag is reused as it is. The matching flag records that none
		// was found, so only new fragments are inserted further down.
		ARRoadPlanTimelineButtons roadPlanTimelineButtons = (ARRoadPlanTimelineButtons) childFragmentManager.findFragmentByTag(TIMELINE_BUTTONS_FRAGMENT_TAG);
		boolean shouldUpdateTimelineButtons = (roadPlanTimelineButtons == null);
		if (roadPlanTimelineButtons == null ) {
			roadPlanTimelineButtons = new ARRoadPlanTimelineButtons();
		}

		// The list ids are reset on every call, whether or not any fragment is reused.
		arptc.setCommandListId(0);
		arptc.setActionListId(1);
		
		ARTimelineFragment mainFragment = (ARTimelineFragment) childFragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG);
		boolean shouldUpdateMainFragment = (mainFragment == null);
		
		// A reused main fragment keeps its own lists and adapters. Only a new one is filled with
		// the 10-action palette and an empty action list, in the same index order as in
		// instantiateMultiLayerFragment.
		if (mainFragment == null) {
			mainFragment = new ARTimelineFragment();
			mainFragment.setPlaceholderLabelId(R.id.placeholderLabel);
			mainFragment.setPlaceholderListViewResId(R.id.placeholderListView);
			mainFragment.setLayoutId(R.layout.main_fragment);
			mainFragment.setCommandListIndex(0);
			mainFragment.setActionListIndex(1);

			mainFragment.getLayoutElementListIds().add(R.id.commandsListview);
			mainFragment.getLayoutElementListIds().add(R.id.actionListview);

			mainFragment.getAdaptersList().add(new ARTimelineCommandAdapter());
			mainFragment.getAdaptersList().add(new ARTimelineListviewAdapter());

			// CommandsList

			ARTimelineCollectionData commandList = new ARTimelineCollectionData();
			commandList.getDatas().add(new TimelineActionRPStraight());
			commandList.getDatas().add(new TimelineActionRPTurn());
			commandList.getDatas().add(new TimelineActionRPSpeed());
			commandList.getDatas().add(new TimelineActionRPWait());
			commandList.getDatas().add(new TimelineActionRPTakePicture());
			commandList.getDatas().add(new TimelineActionRPRecord());
			commandList.getDatas().add(new TimelineActionRPPosture());
			commandList.getDatas().add(new TimelineActionRPJump());
			commandList.getDatas().add(new TimelineActionRPLed());
			commandList.getDatas().add(new TimelineActionRPAnimation());

			mainFragment.getListviewDatas().add(commandList);

			ARTimelineCollectionData emptyActionsList = new ARTimelineCollectionData();
			mainFragment.getListviewDatas().add(emptyActionsList);
			
			mainFragment.setPlaceholderLabelId(R.id.placeholderLabel);
			
		}

		// Set outside the null branch, so a reused fragment also points to this controller.
		mainFragment.setParent(arptc);

		ARSimulatorFragment simulatorFragment = (ARSimulatorFragment) childFragmentManager.findFragmentByTag(SIMULATOR_FRAGMENT_TAG); 
		boolean shouldUpdateSimulator = (simulatorFragment == null);
		// A new simulator gets only its layout here. Its parent and plan listener are set just
		// below for both reused and new fragments.
		if (simulatorFragment == null) {
			simulatorFragment = new ARSimulatorFragment();
			simulatorFragment.setLayoutId(R.layout.simulator_fragment);
			simulatorFragment.getLayoutElementListIds().add(R.id.simulatorView);
		}
		simulatorFragment.setParent(arptc);
		simulatorFragment.setOnPlanChangedListener(arptc);
		
		ARLoadScriptFragment loadScriptsFragment = (ARLoadScriptFragment) childFragmentManager.findFragmentByTag(LOAD_SCRIPTS_FRAGMENT_TAG); 
		boolean shouldUpdateLoadScriptsFragment = (loadScriptsFragment == null);
		if (loadScriptsFragment == null) {
			loadScriptsFragment = new ARLoadScriptFragment();
		}

		// Listener and portrait flags are set for every fragment, whether reused or new.
		roadPlanTimelineButtons.setOnTimelineButtonClickListener(arptc);
		roadPlanTimelineButtons.setHideInPortrait(true);
        simulatorFragment.setHideInPortrait(true);
        mainFragment.setHideInPortrait(true);
        loadScriptsFragment.setHideInPortrait(true);
		
		// Inserting only missing fragments stops a second fragment from being added under a tag
		// that is already in use. New fragments go in the same order as in
		// instantiateMultiLayerFragment.
		if (shouldUpdateTimelineButtons == true) {
			arptc.insertFragment(roadPlanTimelineButtons, TIMELINE_BUTTONS_FRAGMENT_TAG);
		}
		
		if (shouldUpdateSimulator == true) {
			arptc.insertFragment(simulatorFragment, SIMULATOR_FRAGMENT_TAG);
		}
		if (shouldUpdateMainFragment == true) {
			arptc.insertFragment(mainFragment, MAIN_FRAGMENT_TAG);
		}
		if (shouldUpdateLoadScriptsFragment == true) {
			arptc.insertFragment(loadScriptsFragment, LOAD_SCRIPTS_FRAGMENT_TAG);
		}

		// Here the fixed tag constants are stored, not tags returned by insertFragment, because
		// reused fragments are never re-inserted and so give no returned tag.
		arptc.setLoadScriptsFragmentTag(LOAD_SCRIPTS_FRAGMENT_TAG);
		arptc.setMainFragmentTag(MAIN_FRAGMENT_TAG);
		arptc.setSimulatorTag(SIMULATOR_FRAGMENT_TAG);
		arptc.setRoadPlanTimelineButtonsTag(TIMELINE_BUTTONS_FRAGMENT_TAG);

		// These references point to the reused fragments where they exist, otherwise to the ones
		// just built.
		arptc.setLoadScriptsFragment(loadScriptsFragment);
		arptc.setMainFragment(mainFragment);
		arptc.setSimulatorFragment(simulatorFragment);
		arptc.setRoadPlanTimelineButtons(roadPlanTimelineButtons);
	}

}
