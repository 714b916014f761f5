/*
 * Hosts an ARSimulatorView that draws a list of timeline actions and forwards its plan-changed
 * events to a listener. The layout to inflate is given by setLayoutId before the view is created,
 * or restored from the saved state. The action list can be supplied before or after the view
 * exists, and onCreateView applies any stored list. Zoom and offset calls go straight to the view,
 * so they need onCreateView to have run.
 */
package com.renrinix.freeflight3.ARRoadPlan.graphics;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.ARRoadPlan.fragments.ARRoadPlanTimelineController;
import com.renrinix.freeflight3.ARRoadPlan.views.ARSimulatorView;
import com.renrinix.freeflight3.ARRoadPlan.views.OnPlanChangedInterface;
import com.renrinix.freeflight3.arplan.ARTimelineViewController;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;

import java.util.ArrayList;

public class ARSimulatorFragment extends ARFragment implements OnPlanChangedInterface
{
    private static final String TAG = ARSimulatorFragment.class.getSimpleName();

    // Keys used to save this object state
    public static final String ARTIMELINE_VIEWCONTROLLER_LAYOUT_ID_KEY = "ARTIMELINEVIEWCONTROLLER_LAYOUT_ID_KEY";
    public static final String ARTIMELINE_VIEWCONTROLLER_LAYOUT_ELEMENTS_LIST_ID_KEY = "ARTIMELINE_VIEWCONTROLLER_LAYOUT_ELEMENTS_LIST_ID_KEY";
    public static final String ARTIMELINE_VIEWCONTROLLER_LISTVIEW_DATAS_KEY = "ARTIMELINE_VIEWCONTROLLER_LISTVIEW_DATAS_KEY";

    private int layoutId;
    private ARTimelineViewController parent;
    private ARSimulatorView simulatorView;
    private OnPlanChangedInterface listener;

    private ArrayList<ARSimulatorView> simulatorElementsList = new ArrayList<ARSimulatorView>();
    private ArrayList<Integer> layoutElementListIds = new ArrayList<Integer>();
    private ArrayList<ARTimelineAction> arTimelineActions;

    // ##############################
    // #
    // #
    // # Fragment LifeCycle implementation
    // #
    // #
    // ##############################

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extras)
    {
        // The bundle is the saved state from onSaveInstanceState. When present, its values
        // override what the setters stored.
        if(extras != null)
        {
            layoutId = extras.getInt(ARTIMELINE_VIEWCONTROLLER_LAYOUT_ID_KEY);
            layoutElementListIds = extras.getIntegerArrayList(ARTIMELINE_VIEWCONTROLLER_LAYOUT_ELEMENTS_LIST_ID_KEY);
            arTimelineActions = extras.getParcelableArrayList(ARTIMELINE_VIEWCONTROLLER_LISTVIEW_DATAS_KEY); 
        }
        
        // The center fragment is adopted as listener only when it is an
        // ARRoadPlanTimelineController, replacing any listener set earlier through
        // setOnPlanChangedListener.
        if (getARActivity().getCenterFragment() instanceof ARRoadPlanTimelineController)
        {
            listener = (ARRoadPlanTimelineController) getARActivity().getCenterFragment();
        }

        // layoutId must be valid here, from setLayoutId or the saved state, and the layout must
        // contain a view with id simulatorView.
        View rootView = inflater.inflate(layoutId, container, false);

        simulatorView = (ARSimulatorView) rootView.findViewById(R.id.simulatorView);
        // If no list is known yet, setSimulatorList supplies it to the view later.
        if (arTimelineActions != null)
        {
            Log.d(TAG, "onCreateView - size of actionList: " + arTimelineActions.size());
            simulatorView.setARActionList(arTimelineActions);
        }
        simulatorView.setOnPlanChangedListener(this);

        return rootView;
    }
    
    @Override
    public void onDestroy()
    {
        // Detaches this fragment from the view so the view stops calling back into it.
        simulatorView.setOnPlanChangedListener(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(ARTIMELINE_VIEWCONTROLLER_LAYOUT_ID_KEY, layoutId);
        outState.putIntegerArrayList(ARTIMELINE_VIEWCONTROLLER_LAYOUT_ELEMENTS_LIST_ID_KEY, layoutElementListIds);
        outState.putParcelableArrayList(ARTIMELINE_VIEWCONTROLLER_LISTVIEW_DATAS_KEY, arTimelineActions);
        super.onSaveInstanceState(outState);
    }

    // ##############################
    // #
    // #
    // # Internal logic
    // #
    // #
    // ##############################
    private void init()
    {

    }

    // ##############################
    // #
    // #
    // # Getters/Setters
    // #
    // #
    // ##############################
    public void setLayoutId(int layoutId)
    {
        this.layoutId = layoutId;
    }

    public void setParent(ARTimelineViewController parent)
    {
        this.parent = parent;
    }

    public ArrayList<Integer> getLayoutElementListIds()
    {
        return layoutElementListIds;
    }

    /**
     * The list is stored so that a later onCreateView can hand it to the view, and it is applied
     * at once when the view already exists.
     */
    public void setSimulatorList(ArrayList<ARTimelineAction> arTimelineActions)
    {
        this.arTimelineActions = arTimelineActions;
        if (simulatorView != null)
        {
            simulatorView.setARActionList(arTimelineActions);
        }
    }

    /**
     * This and the other zoom and offset accessors assume onCreateView has already run, since
     * simulatorView is null before that.
     */
    public void setZoom(float zoom)
    {
        simulatorView.setZoom(zoom);
    }

    public float getZoom()
    {
        return simulatorView.getZoom();
    }

    public void setXoffset(float offset)
    {
        simulatorView.setXoffset(offset);
    }

    public float getXOffset()
    {
        return simulatorView.getXOffset();
    }

    public void setYoffset(float offset)
    {
        simulatorView.setYoffset(offset);
    }

    public float getYOffset()
    {
        return simulatorView.getYOffset();
    }
    
    /**
     * Called by the simulator view; the event is passed on only when a listener is set.
     */
    @Override
    public void planChanged()
    {
        if (listener != null)
        {
            listener.planChanged();
        }
    }
    
    public void setOnPlanChangedListener(OnPlanChangedInterface listener)
    {
        this.listener = listener;
    }

}
