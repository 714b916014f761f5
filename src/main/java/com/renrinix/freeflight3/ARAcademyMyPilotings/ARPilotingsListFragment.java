/*
 * Shows a list of academy runs, either the signed-in pilot's own runs or the runs of one map
 * cluster, fetched page by page from the academy manager and shown through a swipeable list
 * adapter. Product checkboxes toggle bits in a filter mask that drives either a fresh server
 * request or a local filter over runs handed in through arguments, and sort buttons reorder the
 * adapter, with the last sort choice kept in shared preferences. The first request starts once
 * onConnectionResponse reports a ready manager, and each page response goes through
 * endChargePilotingList, which appends rows and shows or removes a load-more footer. State is
 * saved as one JSON string per run and rebuilt after a short delay. Swipe-to-delete asks for
 * confirmation, deletes on the server, then fetches one more run to refill the list.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Toast;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthDeleteRunListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetRunListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetRunsIntervalListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyGetRunsClusterListener;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARSortDirectionButton;
import com.renrinix.arsdk.argraphics.ARSortDirectionButtonController;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.ARAcademyMap.ARAcademyMapsFragment;
import com.renrinix.freeflight3.ARAcademyMap.ARMapMarkerController;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ARPilotingsListFragment extends ARAcademyFragment implements ARSortDirectionButtonController.OnSortCriteriaChangedListener, AdapterView.OnItemClickListener, ARAcademyAuthGetRunListener, ARAcademyAuthGetRunsIntervalListener, ARAcademyGetRunsClusterListener, ARAcademyAuthDeleteRunListener, ARPilotingsListAdapter.OnRemoveRunListerner
{
    private static final String TAG = ARPilotingsListFragment.class.getSimpleName();

    /**
     * Shared preferences file name; the entries inside are keyed by getClass().getName() plus "0"
     * for the sort button index and "1" for the sort state, read in the constructor and written in
     * saveParamToSharePreference.
     */
    private static final String keySharedPreferences = ARPilotingsListFragment.class.getName();

    /**
     * Delay in milliseconds before the list is rebuilt from saved JSON, passed to
     * Handler.postDelayed in recoverPilotingListDelay.
     */
    private static final int INIT_RUN_ITEM_CHARGE_DELAY_TIME = 200;

    /**
     * Page size for every server request; a page holding at least this many runs means more may
     * follow, so the load-more footer stays.
     */
    private static final int numberOfItemsToChargeOnce = 20;

    /**
     * Keys inside academyRequestParamData; nextPageToCharge holds the next page index to request,
     * and -1 marks that no page is left.
     */
    private static final String indexKey = "index";
    private static final String mediaFilterKey = "mediaFilter";
    private static final String zoomRankKey = "zoomRank";
    private static final String nextPageToChargeKey = "nextPageToCharge";

    /**
     * Keys used only in the saved instance state bundle written by onSaveInstanceState and read
     * back in onCreateView and onViewCreated.
     */
    private final static String SaveAcademyRequestDataKey = "SavaAcademyRequestDataKey";
    private final static String SaveProductFilterMaskKey = "SavaProductFilterMaskKey";
    private static final String SaveLastClickedItemIndexKey = "SavaLastClickedItemIndexKey";
    private static final String SaveIsForMyPilotingKey = "SaveIsForMyPilotingKey";
    private static final String SaveSortButtonIndexKey = "SavaSortButtonIndexKey";
    private static final String SaveSortButtonStateKey = "SavaSortButtonStateKey";

    /**
     * Parameters for the next server request; stays null when the runs come from the "RunJsonList"
     * argument, which switches product filtering to the local path in valueProductChanged.
     */
    private Bundle academyRequestParamData;

    /**
     * True only when the fragment is created without saved state; onConnectionResponse launches
     * the first request only while it is set, and onSaveInstanceState clears it.
     */
    private boolean needLanceRequestIfReady;

    private ARAlertDialog onLoadingAlertDialog;

    private ARAlertDialog onDeleteAlertDialog;

    /**
     * Null whenever the no-item dialog is not open, so showNoItemDialog can use it to avoid
     * opening a second copy.
     */
    private ARAlertDialog noItemDialog;

    private ARPilotingsListAdapter adapter;
    private SwipeListView runsListView;
    private View runsListFootView;

    /**
     * Complete unfiltered run list when runs are passed in through arguments; the adapter then
     * shows only the subset matching productFilterMask. Null for server-backed lists.
     */
    private List<ARAcademyRun> adapterRunsItems;

    private List<ARSortDirectionButton> sortDirectionButtons;
    private List<ARCheckBox> productFiltersCheckBoxs;

    private ARSortDirectionButtonController sortController;

    private boolean isForMyPiloting;

    /**
     * Adapter position of the last opened run owned by the user, or -1; onHiddenChanged refreshes
     * that run from the server and resets it to -1.
     */
    private int lastClickedMyItemIndex = -1;

    /**
     * Run awaiting deletion confirmation and the run being refreshed after its details were
     * viewed; both are cleared once their server response is handled.
     */
    private ARAcademyRun runItemToDelete;
    private ARAcademyRun runItemToUpdate;

    /**
     * Products offered as filters, in the same order as the checkboxes so checkbox index i maps to
     * entry i. Only three checkboxes exist, so the fourth entry's bit is never toggled by
     * valueProductChanged.
     */
    private ARDISCOVERY_PRODUCT_ENUM[] ARAcademyPilotingFilter_Product =
            {ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE};
    /**
     * Bit mask of enabled products where bit n stands for the product whose getValue() is n; a
     * product with value 3 is enabled when bit 8 (1 << 3) is set.
     */
    private int productFilterMask = 0;
    /**
     * Index of the active sort button (0 date, 1 rank, 2 type) and its controller mode, where 0
     * means no sorting, 2 decreasing and any other value increasing.
     */
    private int sortButtonIndex;
    private int sortButtonState;

    /**
     * Starts with every filter product enabled and restores the last sort choice from shared
     * preferences, defaulting to index 0 and state 2, that is date in decreasing order.
     */
    public ARPilotingsListFragment()
    {
        super();

        for(ARDISCOVERY_PRODUCT_ENUM product : ARAcademyPilotingFilter_Product)
        {
            // Sets one bit per product, so after the loop all four filter bits are on.
            productFilterMask |=  (1 << product.getValue());
        }

        Context context = ARApplication.getAppContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(keySharedPreferences, Context.MODE_PRIVATE);

        sortButtonIndex = sharedPreferences.getInt(getClass().getName() + "0", 0);
        sortButtonState = sharedPreferences.getInt(getClass().getName() + "1", 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only a first creation should trigger the initial request; a restored fragment rebuilds
        // its list from the saved JSON instead.
        needLanceRequestIfReady = savedInstanceState == null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // A new adapter is built on every view creation, so rows are always reloaded from state,
        // arguments or the server afterwards.
        adapter = new ARPilotingsListAdapter(ARApplication.getAppContext());

        if(savedInstanceState != null)
        {
            // After a restart the mode comes from saved state; otherwise missing or empty
            // arguments select the user's own runs, and cluster mode expects its request values in
            // the arguments.
            isForMyPiloting = savedInstanceState.getBoolean(SaveIsForMyPilotingKey);
        }
        else
        {
            isForMyPiloting = getArguments() == null || getArguments().isEmpty();
        }

        adapter.setForMyPiloting(isForMyPiloting);

        final View view = inflater.inflate(R.layout.pilotings_list_fragment, container, false);

        final View bottomBar = view.findViewById(R.id.bottom_bar);

        runsListView = (SwipeListView) view.findViewById(R.id.list);

        if(isForMyPiloting)
        {
            // Rows may slide left by exactly the delete button width plus its margin on both
            // sides, revealing the button that calls onRemoverRunItem.
            runsListView.setLeftSwipeMaxDis(getResources().getDimensionPixelOffset(R.dimen.academy_piloting_list_delete_button_width)
                                             + getResources().getDimensionPixelOffset(R.dimen.academy_piloting_list_delete_button_margin) * 2 );

            adapter.setRemoveRunListerner(this);
        }
        else
        {
            // Runs of other pilots cannot be deleted, so swiping is turned off in cluster mode.
            runsListView.disableItemSwipe();
        }


        // The order of this list defines sortButtonIndex: 0 date, 1 rank, 2 type.
        sortDirectionButtons = new ArrayList<ARSortDirectionButton>();

        sortDirectionButtons.add((ARSortDirectionButton) view.findViewById(R.id.sort_date_button));
        sortDirectionButtons.add((ARSortDirectionButton) view.findViewById(R.id.sort_rank_button));
        sortDirectionButtons.add((ARSortDirectionButton) view.findViewById(R.id.sort_type_button));

        productFiltersCheckBoxs = new ArrayList<ARCheckBox>();

        // Must stay in the same order as ARAcademyPilotingFilter_Product, because the checkbox
        // index selects the product.
        productFiltersCheckBoxs.add((ARCheckBox) view.findViewById(R.id.arDroneCheckBox));
        productFiltersCheckBoxs.add((ARCheckBox) view.findViewById(R.id.jumpSumoCheckBox));
        productFiltersCheckBoxs.add((ARCheckBox) view.findViewById(R.id.miniDroneCheckBox));

        // On small portrait screens the horizontal padding is halved and the sort button font
        // scaled to 70%; a left padding of 20 becomes 10 on each side and a font size of 20
        // becomes 14.
        if(!DeviceUtils.isLargeScreen() && !DeviceUtils.isLandscape())
        {
            for(ARSortDirectionButton sortDirectionButton : sortDirectionButtons)
            {
                int padding = sortDirectionButton.getPaddingLeft();

                sortDirectionButton.setPadding(padding / 2, 0, padding / 2, 0);

                sortDirectionButton.setFontSize((int) (sortDirectionButton.getFontSize() * 0.7));
            }

            for(ARCheckBox productFiltersCheckBox : productFiltersCheckBoxs)
            {
                int padding = productFiltersCheckBox.getPaddingLeft();

                productFiltersCheckBox.setPadding(padding / 2, 0, padding / 2, 0);
            }
        }

        Log.d(TAG, String.format("productFilterMask initValue: %4s", Integer.toBinaryString(productFilterMask)));

        for(ARCheckBox productCheckbox : productFiltersCheckBoxs)
        {
            // indexOf maps the checkbox back to its product by position in both lists.
            ARDISCOVERY_PRODUCT_ENUM productEnum = ARAcademyPilotingFilter_Product[productFiltersCheckBoxs.indexOf(productCheckbox)];

            // The icon drawable is found by a name built from the product ID in four lowercase hex
            // digits, so an ID of 0x0123 looks up "sidebar_icn_product_0123"; getIdentifier
            // returns 0 when no such drawable exists.
            int resId = ARApplication.getAppContext().getResources().getIdentifier(String.format("sidebar_icn_product_%04x", ARDiscoveryService.getProductID(productEnum)), "drawable", ARApplication.getAppContext().getPackageName());
            productCheckbox.setLeftIconResource(resId);

            // The box is checked exactly when the product's bit is set in the mask, so the boxes
            // start in step with productFilterMask.
            productCheckbox.setChecked((productFilterMask & (1 << productEnum.getValue())) == (1 << productEnum.getValue()));

            productCheckbox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener()
            {
                @Override
                public void onCheckedChanged(View v, boolean isChecked)
                {
                    // Each user toggle flips one bit and reloads or refilters the list.
                    valueProductChanged((ARCheckBox)v);
                }
            });
        }

        ARFontUtils.applyFont(getActivity(), view);
        ARTheme.recursivelyApplyARTheme(bottomBar, ApplicationTheme.getListScreenDarkBarItemTheme(), false);

        updateActionBar();

        return view;
    }

    /**
     * Shows the action bar and titles it by mode; it runs on view creation and again each time the
     * fragment is shown.
     */
    private void updateActionBar()
    {
        if(getActivity() != null && getActivity().getActionBar() != null)
        {
            getActivity().getActionBar().show();

            if(isForMyPiloting)
            {
                getActivity().setTitle(getResources().getString(R.string.AC002000));
            }
            else
            {
                getActivity().setTitle(getResources().getString(R.string.AC001022));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Groups the three sort buttons under one controller that reports changes back to
        // onSortCriteriaChanged.
        sortController = new ARSortDirectionButtonController();

        for (ARSortDirectionButton btn : sortDirectionButtons)
        {
            sortController.addButton(btn);
        }

       sortController.setOnSortCriteriaChangedListener(this);


        // onSaveInstanceState always writes "RunJsonList", so a restored fragment rebuilds its
        // rows from the saved JSON rather than asking the server again.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey(SaveAcademyRequestDataKey))
            {
                academyRequestParamData = savedInstanceState.getBundle(SaveAcademyRequestDataKey);
            }

            // Values read here replace the constructor defaults and must be in place before the
            // sort criteria and checkboxes are applied below.
            productFilterMask = savedInstanceState.getInt(SaveProductFilterMaskKey);

            lastClickedMyItemIndex = savedInstanceState.getInt(SaveLastClickedItemIndexKey);

            sortButtonIndex = savedInstanceState.getInt(SaveSortButtonIndexKey);
            sortButtonState = savedInstanceState.getInt(SaveSortButtonStateKey);

            recoverPilotingListDelay(savedInstanceState);
        }
        else if(getArguments() != null && getArguments().containsKey("RunJsonList"))
        {
            recoverPilotingListDelay(getArguments());
        }
        else
        {
            // A fresh list starts at page 0; cluster mode also stores the cluster index, zoom rank
            // and media filter that every page request reuses.
            academyRequestParamData = new Bundle();

            academyRequestParamData.putInt(nextPageToChargeKey, 0);

            if(!isForMyPiloting)
            {
                // Arguments are present here because, without saved state, isForMyPiloting is
                // false only when the arguments are non-empty.
                String indexString = getArguments().getString("GetClusterRequestIndexKey");
                int zoomRank = getArguments().getInt("GetClusterRequestZoomRankKey");
                String mediaFilter = getArguments().getString("GetClusterRequestFilterKey");

                academyRequestParamData.putString(indexKey, indexString);
                academyRequestParamData.putString(mediaFilterKey, mediaFilter);
                academyRequestParamData.putInt(zoomRankKey, zoomRank);
            }
        }

        // Applies the stored or restored sort button and direction to the controller.
        sortController.setSortCriteria(sortDirectionButtons.get(sortButtonIndex), sortButtonState);

        // Syncs the checkboxes again, now with a mask that may have been restored from saved
        // state.
        for(ARCheckBox productCheckbox : productFiltersCheckBoxs)
        {
            ARDISCOVERY_PRODUCT_ENUM productEnum = ARAcademyPilotingFilter_Product[productFiltersCheckBoxs.indexOf(productCheckbox)];
            productCheckbox.setChecked((productFilterMask & (1 << productEnum.getValue())) == (1 << productEnum.getValue()));
        }

        runsListView.setAdapter(adapter);
        runsListView.setOnItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Clearing the flag keeps a later connection response from starting a fresh request over
        // the list that is being saved.
        needLanceRequestIfReady = false;

        ArrayList<String> runsJsonList = new ArrayList<String>(adapter.getCount());

        // When a local full list exists it is saved whole, not just the filtered subset in the
        // adapter, so a restore can filter it again.
        int count = adapter.getCount();

        if(adapterRunsItems != null)
        {
            count = adapterRunsItems.size();
        }

        for (int i = 0; i < count; i++)
        {
            ARAcademyRun run;

            if(adapterRunsItems != null)
            {
                run = adapterRunsItems.get(i);
            }
            else
            {
                run = adapter.getItem(i);
            }

            // Each run is stored as JSON built by generateRequest and extended by completeJson,
            // the same form recoverPilotingList parses back into ARAcademyRun objects.
            JSONObject generateJson = ARAcademyRun.generateRequest(run);
            ARMapMarkerController.completeJson(generateJson, run);
            String runJsonString = generateJson.toString();

            runsJsonList.add(runJsonString);
        }

        outState.putStringArrayList("RunJsonList", runsJsonList);

        outState.putInt(SaveProductFilterMaskKey, productFilterMask);

        outState.putInt(SaveSortButtonIndexKey, sortButtonIndex);
        outState.putInt(SaveSortButtonStateKey, sortButtonState);

        // Request parameters are saved only when present and non-empty; the page counter inside
        // them lets the footer and the next page carry on after a restore.
        if(academyRequestParamData != null && !academyRequestParamData.isEmpty())
        {
            outState.putBundle(SaveAcademyRequestDataKey, academyRequestParamData);
        }

        outState.putInt(SaveLastClickedItemIndexKey, lastClickedMyItemIndex);

        outState.putBoolean(SaveIsForMyPilotingKey, isForMyPiloting);

        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the choice and sorts the adapter by the pressed button; mode 0 is ignored, so the
     * previous order and stored state are kept.
     */
    @Override
    public void onSortCriteriaChanged(ARSortDirectionButton btn, int mode)
    {
        // mode 0: no sorting, mode 2: decreasing order
        if (mode != 0)
        {
            // Mode 2 gives decreasing order and any other non-zero mode increasing order, so mode
            // 1 sorts date ascending.
            boolean sortDirectionIncrease = mode != 2;

            sortButtonState = mode;

            if(btn.equals(sortDirectionButtons.get(0)))
            {
                sortButtonIndex = 0;
                adapter.sortRunsByDate(sortDirectionIncrease);
            }
            else if(btn.equals(sortDirectionButtons.get(1)))
            {
                sortButtonIndex = 1;
                adapter.sortRunsByRank(sortDirectionIncrease);
            }
            else if(btn.equals(sortDirectionButtons.get(2)))
            {
                sortButtonIndex = 2;
                adapter.sortRunsByType(sortDirectionIncrease);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Clicks on the footer row arrive with a position equal to the item count and are ignored
        // here, because the footer handles its own clicks.
        if(adapter == null || position >= adapter.getCount())
        {
            return;
        }

        Bundle argument = new Bundle();

        ARAcademyRun run = adapter.getItem(position);
        JSONObject generateJson = ARAcademyRun.generateRequest(run);
        ARMapMarkerController.completeJson(generateJson, run);
        String runJsonString = generateJson.toString();
        argument.putString("Bundle_Run_Item_Key", runJsonString);

        // A run counts as the user's own in my-pilotings mode, or when its user equals the
        // signed-in user name; its index is remembered so the run is refreshed on return.
        if(isForMyPiloting || (run.getUser() != null && run.getUser().equals(getUserName())))
        {
            lastClickedMyItemIndex = position;
            argument.putBoolean("Bundle_Is_For_Login_User_Key", true);
        }

        ArrayList<ARMediaObject> localMediaList = adapter.getLocalMediaListForRun(run.getUuid());

        if(localMediaList != null && !localMediaList.isEmpty())
        {
            argument.putParcelableArrayList("Bundle_Local_Media_List_Key", localMediaList);
        }

        // getChildAt takes an index among visible rows, so the first visible position is
        // subtracted; a row scrolled out of view yields null, which is passed to getMediaCount as
        // it is.
        View runListItemView = runsListView.getChildAt(position - runsListView.getFirstVisiblePosition());

        int mediaCount = adapter.getMediaCount(runListItemView);

        if(mediaCount > 0)
        {
            argument.putInt("Bundle_Media_Count_Key", mediaCount);
        }


        ARAcademyMultiFragmentController controller = getMFC();

        // The details fragment is opened only when a controller exists, this fragment is added and
        // isSaved() returns false.
        if(controller != null && isAdded() && !isSaved())
        {
            controller.setCachedAvatar(null);

            controller.showAcademyFrag(ARPilotingDetailsFragment.class, false, argument);
        }
    }

    @Override
    public void onRemoverRunItem(int position)
    {
        // Deletion is offered only for a valid position whose row has been swiped open to show its
        // back view, and only when the academy manager exists.
        if(position >= 0 && position < adapter.getCount() && getAcademyManager() != null && runsListView.isBackViewShownForPosition(position))
        {
            runItemToDelete = adapter.getItem(position);

            showDeleteRunDialog();
        }
    }

    /**
     * After a deletion, while the footer shows that more runs exist, requests one run with page
     * size 1 at page number adapter.getCount(), which is the run just past those shown. With 20
     * rows and one deleted, page 19 of size 1 is the former 21st run, now shifted into the gap.
     */
    private void loadLastRunItemAfterDelet()
    {
        if(runsListView != null && runsListView.getFooterViewsCount() > 0 && getAcademyManager() != null)
        {
            // The date window always runs from "20140101" to today, formatted as yyyyMMdd in the
            // US locale so the digits stay ASCII.
            String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

            try
            {
                getAcademyManager().asyncAuthGetRunsInterval("20140101", currentDate, adapter.getCount(), 1, getProductFilterForRequest(), new ARAcademyAuthGetRunsIntervalListener()
                {
                    @Override
                    public void onAuthGetRunsIntervalResponse(ARACADEMY_ERROR_ENUM error, final ArrayList<ARAcademyRun> run)
                    {
                        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && run != null && run.size() == 1)
                        {
                            Log.d(TAG, "last run item loaded...");

                            final ARAcademyRun lastRunItem = run.get(0);

                            ARDISCOVERY_PRODUCT_ENUM productEnum = ARDiscoveryService.getProductFromProductID(lastRunItem.getProductId());

                            // Appended only if its product is still enabled in the mask.
                            if((productFilterMask & (1 << productEnum.getValue())) == (1 << productEnum.getValue()))
                            {
                                if(getActivity() != null)
                                {
                                    // The response may arrive off the UI thread, so the adapter
                                    // change is posted to it.
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if(adapter != null)
                                            {
                                                adapter.add(lastRunItem);

                                                adapter.notifyDataSetChanged();

                                                Log.d(TAG, "last run item added to adapter...");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Reached on any error and also when no single run comes back, such as
                            // at the end of the list; all dialogs are closed either way.
                            closeLoadingDialog();
                            closeDeleteRunDialog();
                            hideDialog();

                            Log.e(TAG, "loadLastRunItemAfterDelet - onAuthGetRunsIntervalResponse - error : " + error.toString());
                        }
                    }
                });
            }
            catch (ARAcademyException e)
            {
                handleAcademyError(e.getError());

                Log.e(TAG, "loadLastRunItemAfterDelet - asyncAuthGetRunsInterval - error : " + e.getError().toString());
            }
        }
    }

    /**
     * The footer view is inflated once and reused; it is added only when no footer is present, so
     * the list holds at most one.
     */
    private void addLoadMoreListFooter()
    {
        if(runsListView.getFooterViewsCount() == 0)
        {
            if(runsListFootView == null)
            {
                LayoutInflater inflater = (LayoutInflater) ARApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                runsListFootView = inflater.inflate(R.layout.piloting_list_footer, null, false);

                runsListFootView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A footer click requests the next page with the stored parameters,
                        // showing the inline progress dialog rather than the full loading dialog.
                        if(adapter != null && runsListView.getFooterViewsCount() == 1)
                        {
                            runAcademyRequest(academyRequestParamData, false);
                        }
                    }
                });
            }

            runsListView.addFooterView(runsListFootView);
        }
    }

    /**
     * Removes the footer once no further page is expected; the view is kept for later reuse.
     */
    private void removeLoadMoreListFooter()
    {
        if(runsListView.getFooterViewsCount() == 1 && runsListFootView != null)
        {
            runsListView.removeFooterView(runsListFootView);
        }
    }

    /**
     * XOR flips only the toggled product's bit. In server mode the page counter resets to 0, and
     * because runAcademyRequest then stores 1, endChargePilotingList clears the old rows when the
     * reply arrives. With every checkbox cleared the list is hidden and no request is sent.
     */
    private void valueProductChanged(ARCheckBox checkBox)
    {
        ARDISCOVERY_PRODUCT_ENUM productEnum = ARAcademyPilotingFilter_Product[productFiltersCheckBoxs.indexOf(checkBox)];

        productFilterMask ^= (1 << productEnum.getValue());

        showDialog(R.string.UT000002, null, true, null, null);

        if(academyRequestParamData != null)
        {
            if(productFilterMask != 0)
            {
                runsListView.setVisibility(View.VISIBLE);
                academyRequestParamData.putInt(nextPageToChargeKey, 0);

                runAcademyRequest(academyRequestParamData, false);
            }
            else
            {
                runsListView.setVisibility(View.INVISIBLE);
                hideDialog();
            }
        }
        else if(adapterRunsItems != null)
        {
            // In local mode the full list is filtered by the mask passed as a decimal string, then
            // the current sort is applied again to the filtered rows.
            Filter filter = adapter.getFilter(adapterRunsItems);

            filter.filter(String.valueOf(productFilterMask), new Filter.FilterListener()
            {
                @Override
                public void onFilterComplete(int i)
                {
                    onSortCriteriaChanged(sortDirectionButtons.get(sortButtonIndex), sortButtonState);
                    hideDialog();
                }
            });
        }
        else
        {
            // With neither request parameters nor a local list there is nothing to reload, so only
            // the progress dialog is closed.
            hideDialog();
        }
    }

    /**
     * Builds the product query suffix: for each enabled filter product it adds one "&product_id="
     * entry for every product whose default product is that one. When all four filter bits are on
     * it returns an empty string and the request is not limited by product; with no bits on the
     * builder is empty, so the result is also empty.
     */
    private String getProductFilterForRequest()
    {
        StringBuilder keyBuilder = new StringBuilder();

        int numOfProducts = 0;

        for(ARDISCOVERY_PRODUCT_ENUM productEnum : ARAcademyPilotingFilter_Product)
        {
            if((productFilterMask & (1 << productEnum.getValue())) == (1 << productEnum.getValue()))
            {
                for(ARDISCOVERY_PRODUCT_ENUM productEnum2 : ARDISCOVERY_PRODUCT_ENUM.values())
                {
                    if(productEnum == ARProductUtils.getDefaultProduct(productEnum2))
                    {
                        keyBuilder.append("&product_id=").append(ARDiscoveryService.getProductID(productEnum2));
                    }
                }

                // Counts enabled filter products, not appended IDs, so the all-enabled check
                // compares against the four filter entries.
                ++numOfProducts;
            }
        }

        String str = (numOfProducts == ARAcademyPilotingFilter_Product.length) ? "" : keyBuilder.toString();

        Log.d(TAG, "getProductFilter : " + str);

        return str;
    }

    /**
     * The first page is requested only once the manager reports a successful connection, and only
     * when the fragment was not restored from saved state.
     */
    @Override
    protected void onConnectionResponse(ARACADEMY_ERROR_ENUM error)
    {
        super.onConnectionResponse(error);

        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
        {
            Log.d(TAG, "AcademyManager is ready to be used... needLanceRequestIfReady : " + needLanceRequestIfReady);

            if(needLanceRequestIfReady)
            {
                runAcademyRequest(academyRequestParamData, true);
            }

            getUserName();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if(!hidden)
        {
            updateActionBar();

            ARAcademyManager academyManager = getAcademyManager();

            // The index is checked against the current count because rows may have been removed
            // since the click.
            if(academyManager != null && lastClickedMyItemIndex != -1 && lastClickedMyItemIndex < adapter.getCount())
            {
                Log.d(TAG, "lastClickedMyItemIndex : " + lastClickedMyItemIndex);

                runItemToUpdate = adapter.getItem(lastClickedMyItemIndex);

                try
                {
                    // The refreshed run arrives in onAuthGetRunResponse, which updates
                    // runItemToUpdate in place.
                    academyManager.asyncAuthGetRun(runItemToUpdate.getId(), ARPilotingsListFragment.this);
                }
                catch (ARAcademyException e)
                {
                    Log.e(TAG, e.getError().toString());
                }

                // Reset whether or not the request could be sent, so each click leads to at most
                // one refresh.
                lastClickedMyItemIndex = -1;
            }
        }
        else
        {
            // Dialogs are closed when hidden so none stays over the next fragment.
            closeLoadingDialog();
            hideDialog();
            closeDeleteRunDialog();
        }
    }

    /**
     * Copies the server's grade and visibility into the adapter's existing run object, so its row
     * updates without reloading the list; nothing changes when both values already match or the
     * activity is gone.
     */
    @Override
    public void onAuthGetRunResponse(ARACADEMY_ERROR_ENUM error, ARAcademyRun run)
    {
        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && runItemToUpdate != null && adapter != null)
        {
            if((runItemToUpdate.getGrade() == run.getGrade() && runItemToUpdate.getVisible() == run.getVisible()) || getActivity() == null)
            {
                return;
            }

            runItemToUpdate.setGrade(run.getGrade());
            runItemToUpdate.setVisible(run.getVisible());

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(runItemToUpdate != null)
                    {
                        // In cluster mode a run that is no longer visible is dropped from the
                        // list; the user's own list keeps hidden runs.
                        if(!isForMyPiloting && !runItemToUpdate.getVisible())
                        {
                            adapter.remove(runItemToUpdate);
                        }

                        runItemToUpdate = null;

                        adapter.notifyDataSetChanged();

                    }
                }
            });
        }
    }

    /**
     * In cluster mode Back returns to the map fragment and is consumed; in my-pilotings mode it
     * returns false, so the caller handles Back.
     */
    @Override
    public boolean onBackPressed()
    {
        boolean bBackPressed = false;

        if(!isForMyPiloting && !isHidden())
        {
            getMFC().gobackToFrag(ARAcademyMapsFragment.class);

            bBackPressed = true;
        }

        return bBackPressed;
    }

    /**
     * Opens at most one no-item dialog, and only while the adapter is empty; its button closes the
     * dialog and goes to the welcome fragment.
     */
    private void showNoItemDialog()
    {
        if(noItemDialog == null && getActivity() != null && adapter.getCount() == 0)
        {
            ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.AC002017));
            builder.setMessage(getString(R.string.AC002004));
            builder.setCancelable(true);

            ARButton ok_btn = new ARButton(getActivity());
            ok_btn.setText(getString(R.string.UT000000));
            ok_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    noItemDialog.dismiss();
                    noItemDialog = null;

                    getMFC().showAcademyFrag(ARWelcomeAdacemyFragment.class, true, null);
                }
            });

            builder.setNegativeButton(ok_btn);

            noItemDialog = builder.create();
            noItemDialog.show();
        }
    }

    /**
     * Persists the sort choice under the same keys the constructor reads; apply writes
     * asynchronously without blocking onDestroy.
     */
    private void saveParamToSharePreference()
    {
        Context context = ARApplication.getAppContext();

        SharedPreferences sharedPreferences = context.getSharedPreferences(keySharedPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(getClass().getName() + "0", sortButtonIndex);
        editor.putInt(getClass().getName() + "1", sortButtonState);

        editor.apply();
    }

    /**
     * Builds the loading dialog once on the UI thread and shows it only while the fragment is
     * visible and the dialog is not already showing.
     */
    private void showLoadingDialog()
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(onLoadingAlertDialog == null)
                    {
                        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());

                        builder.setTitle(ARApplication.getAppContext().getResources().getString(R.string.UT000002));
                        builder.setDisplaySpinner(true);

                        ARButton cancel_btn = new ARButton(getActivity());
                        cancel_btn.setText(getString(R.string.UT000001));
                        cancel_btn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Cancelling the load leaves the screen: to the welcome fragment
                                // in my-pilotings mode, otherwise back to the map.
                                onLoadingAlertDialog.dismiss();

                                if(isForMyPiloting)
                                {
                                    getMFC().showAcademyFrag(ARWelcomeAdacemyFragment.class, true, null);
                                }
                                else
                                {
                                    getMFC().gobackToFrag(ARAcademyMapsFragment.class);
                                }
                            }
                        });

                        builder.setNegativeButton(cancel_btn);

                        onLoadingAlertDialog = builder.create();
                    }

                    if(isVisible() && onLoadingAlertDialog != null && !onLoadingAlertDialog.isShowing())
                    {
                        onLoadingAlertDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Dismissing keeps the dialog object, so showLoadingDialog can reuse it; dispose drops the
     * reference.
     */
    private void closeLoadingDialog()
    {
        if(onLoadingAlertDialog != null)
        {
            onLoadingAlertDialog.dismiss();
        }
    }

    /**
     * The confirmation dialog is built once and reused; its confirm button reads runItemToDelete
     * at click time, so it always targets the most recently swiped run.
     */
    private void showDeleteRunDialog()
    {
        if(onDeleteAlertDialog == null)
        {
            ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.AC002027));
            builder.setMessage(getResources().getString(R.string.AC002029));

            // Close
            ARButton close_btn = ARAlertDialog.Builder.createNegativeButton(getActivity(), getString(R.string.UT000001));
            close_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeDeleteRunDialog();
                }
            });

            builder.setNegativeButton(close_btn);

            // Confirm the deletion of the run
            ARButton confirm_btn = ARAlertDialog.Builder.createPositiveButton(getActivity(), getString(R.string.UT000000));
            confirm_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    runsListView.flyingToCorrectPosition(true);

                    closeDeleteRunDialog();

                    if(runItemToDelete != null)
                    {
                        try
                        {
                            // The result arrives in onAuthDeleteRunResponse, which removes the row
                            // or shows a failure message.
                            getAcademyManager().asyncAuthDeleteRun(runItemToDelete.getId(), runItemToDelete, ARPilotingsListFragment.this);
                        }
                        catch (ARAcademyException e)
                        {
                            closeDeleteRunDialog();
                            closeLoadingDialog();

                            e.printStackTrace();
                        }
                    }
                }
            });

            builder.setPositiveButton(confirm_btn);
            onDeleteAlertDialog = builder.create();
        }

        if(isVisible() && !onDeleteAlertDialog.isShowing())
        {
            onDeleteAlertDialog.show();
        }
    }

    private void closeDeleteRunDialog()
    {
        if(onDeleteAlertDialog != null)
        {
            onDeleteAlertDialog.dismiss();
        }
    }

    /**
     * Closes every dialog for any academy error, but lets the base class report the error only
     * while this fragment is visible.
     */
    @Override
    protected void handleAcademyError(@NonNull ARACADEMY_ERROR_ENUM error)
    {
        closeDeleteRunDialog();
        closeLoadingDialog();
        hideDialog();

        if(isVisible())
        {
            super.handleAcademyError(error);
        }
    }

    /**
     * Sends the next page request and advances the stored page. It does nothing without parameters
     * or when the page is negative, where -1 means the last page has been loaded.
     */
    private void runAcademyRequest(Bundle requestParam, boolean showMFCLoadingWhenActive)
    {
        if(requestParam == null || requestParam.isEmpty())
        {
            return;
        }

        int nextPageToCharge = requestParam.getInt(nextPageToChargeKey, -1);

        if(nextPageToCharge < 0)
        {
            return;
        }

        // The first request uses the full loading dialog with its cancel button; later pages use
        // the inline progress dialog.
        if(showMFCLoadingWhenActive)
        {
            showLoadingDialog();
        }
        else
        {
            showDialog(R.string.UT000002, null, true, null, null);
        }

        if(isForMyPiloting)
        {
            Log.d(TAG, "get my piloting list...");

            String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

            try
            {
                getAcademyManager().asyncAuthGetRunsInterval("20140101", currentDate, nextPageToCharge, numberOfItemsToChargeOnce, getProductFilterForRequest(), this);

                // The page counter advances only after the call is issued without an exception, so
                // a failed call leaves the same page to retry; page 0 requested means 1 is stored.
                ++nextPageToCharge;
                requestParam.putInt(nextPageToChargeKey, nextPageToCharge);
            }
            catch (ARAcademyException e)
            {
                handleAcademyError(e.getError());
            }
        }
        else
        {
            Log.d(TAG, "get run cluster...");

            String index = requestParam.getString(indexKey);
            String mediaFilter = requestParam.getString(mediaFilterKey);
            int zoomRank = requestParam.getInt(zoomRankKey);

            try
            {
                // Cluster pages reuse the index, zoom rank and media filter stored when the
                // fragment was first created.
                getAcademyManager().asyncGetRunsCluster(index, zoomRank, nextPageToCharge, numberOfItemsToChargeOnce, mediaFilter, getProductFilterForRequest(), this);

                ++nextPageToCharge;
                requestParam.putInt(nextPageToChargeKey, nextPageToCharge);
            }
            catch (ARAcademyException e)
            {
                handleAcademyError(e.getError());
            }
        }
    }

    /**
     * Shows a progress dialog and rebuilds the list 200 ms later through a Handler on the current
     * thread's looper, closing the dialog once done.
     */
    private void recoverPilotingListDelay(final Bundle argument)
    {
        if(argument != null && argument.containsKey("RunJsonList"))
        {
            showDialog(R.string.UT000002, null, true, null, null);

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    recoverPilotingList(argument);

                    hideDialog();
                }
            }, INIT_RUN_ITEM_CHARGE_DELAY_TIME);
        }
    }

    /**
     * Parses each saved JSON string back into a run, skipping any that fail to parse. When the
     * fragment's own arguments carry "RunJsonList", the parsed runs become the full local list and
     * the adapter shows only the mask-filtered subset; otherwise every run is added directly.
     */
    private void recoverPilotingList(Bundle argument)
    {
        Log.d(TAG, "recoverPilotingList ");

        ArrayList<String> runsJsonList = argument.getStringArrayList("RunJsonList");

        final ArrayList<ARAcademyRun> run = new ArrayList<ARAcademyRun>();

        for(String js : runsJsonList)
        {
            try
            {
                run.add(new ARAcademyRun(new JSONObject(js)));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if(getArguments() != null && getArguments().containsKey("RunJsonList"))
        {
            adapterRunsItems = run;
        }

        if(adapter != null)
        {
            adapter.clear();

            if(adapterRunsItems == null)
            {
                adapter.addAll(run);
                adapter.notifyDataSetChanged();
            }
            else
            {
                adapter.getFilter(adapterRunsItems).filter(String.valueOf(productFilterMask));
            }

            // Sorting is applied again because the rebuilt rows arrive in saved order.
            onSortCriteriaChanged(sortDirectionButtons.get(sortButtonIndex), sortButtonState);

            // The footer returns only when request parameters exist and still hold a page to load;
            // getInt defaults to -1 when the key is missing.
            if(academyRequestParamData != null && academyRequestParamData.getInt(nextPageToChargeKey, -1) != -1)
            {
                addLoadMoreListFooter();
            }
            else
            {
                removeLoadMoreListFooter();
            }
        }
    }

    /**
     * Handles a page of runs on the UI thread. Because runAcademyRequest advances the counter
     * before the reply, a stored page of 1 means page 0 just arrived, so old rows are cleared
     * first. A full page of 20 keeps the footer; a page of 7 removes it and marks the list as
     * exhausted with -1.
     */
    private void endChargePilotingList(final ArrayList<ARAcademyRun> run)
    {
        if(adapter != null)
        {
            // An empty first reply for the user's own list opens the no-item dialog instead of
            // showing an empty list.
            if(run.isEmpty() && adapter.getCount() == 0 && isForMyPiloting)
            {
                showNoItemDialog();
            }
            else
            {
                if(academyRequestParamData.getInt(nextPageToChargeKey) == 1)
                {
                    adapter.clear();
                }

                adapter.addAll(run);
                adapter.notifyDataSetChanged();

                // New rows are appended unsorted, so the current sort is applied again over the
                // whole adapter.
                onSortCriteriaChanged(sortDirectionButtons.get(sortButtonIndex), sortButtonState);

                if(run.size() >= numberOfItemsToChargeOnce)
                {
                    addLoadMoreListFooter();
                }
                else
                {
                    removeLoadMoreListFooter();

                    academyRequestParamData.putInt(nextPageToChargeKey, -1);
                }
            }
        }

        // Both dialogs are closed in every path, including the no-item case.
        closeLoadingDialog();
        hideDialog();
    }

    /**
     * Reply for a page of the user's own runs; the adapter update is posted to the UI thread, and
     * only the loading dialog is closed when the activity is gone.
     */
    @Override
    public void onAuthGetRunsIntervalResponse(ARACADEMY_ERROR_ENUM error, final ArrayList<ARAcademyRun> run)
    {

        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && run != null)
        {
            if(getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        endChargePilotingList(run);
                    }
                });
            }
            else
            {
                closeLoadingDialog();
            }
        }
        else
        {
            handleAcademyError(error);
            Log.e(TAG, "onAuthGetRunsIntervalResponse - " + error.toString());
        }
    }

    /**
     * Reply for a page of cluster runs, handled like the interval reply except that nothing is
     * closed when the activity is gone.
     */
    @Override
    public void onGetRunsClusterResponse(ARACADEMY_ERROR_ENUM error, final ArrayList<ARAcademyRun> run)
    {
        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && run != null)
        {
            if(getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        endChargePilotingList(run);
                    }
                });
            }
        }
        else
        {
            handleAcademyError(error);
            Log.e(TAG, "onGetRunsClusterResponse - " + error.toString());
        }
    }

    /**
     * Builds the UI follow-up for a delete reply: on success the row is removed and one more run
     * is fetched to fill the gap; on failure a short toast is shown. Either way runItemToDelete is
     * cleared on the UI thread.
     */
    @Override
    public void onAuthDeleteRunResponse(ARACADEMY_ERROR_ENUM error)
    {
        Runnable runnable;

        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && runItemToDelete != null)
        {
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if(getActivity() != null && runItemToDelete != null && adapter != null)
                    {
                        adapter.remove(runItemToDelete);
                        adapter.notifyDataSetChanged();

                        runItemToDelete = null;

                        loadLastRunItemAfterDelet();
                    }
                }
            };
        }
        else
        {
            Log.e(TAG, "onAuthDeleteRunResponse error : " + error.toString());

            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if(getActivity() != null && runItemToDelete != null)
                    {
                        Toast.makeText(getActivity(), getString(R.string.AC002028), Toast.LENGTH_SHORT).show();

                        runItemToDelete = null;
                    }
                }
            };
        }

        if(getActivity() != null)
        {
            getActivity().runOnUiThread(runnable);
        }
    }

    @Override
    protected ARTheme getActionBarTheme()
    {
        return ApplicationTheme.academyPilotingsTheme();
    }

    /**
     * Dialogs are dismissed on stop so none outlives the visible fragment.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        closeLoadingDialog();
        closeDeleteRunDialog();
    }

    @Override
    public void onDestroy()
    {
        // The sort choice is saved before dispose clears the controller and buttons.
        saveParamToSharePreference();

        dispose();

        super.onDestroy();
    }

    /**
     * Releases the controller, view lists, adapter and list view and closes every dialog; later
     * callbacks that check adapter for null then do nothing.
     */
    public void dispose()
    {
        sortController.clear();
        sortDirectionButtons.clear();
        productFiltersCheckBoxs.clear();

        adapter.dispose();
        runsListFootView = null;
        adapter = null;
        runsListView = null;

        closeLoadingDialog();
        closeDeleteRunDialog();
        hideDialog();

        onLoadingAlertDialog = null;
    }
}
