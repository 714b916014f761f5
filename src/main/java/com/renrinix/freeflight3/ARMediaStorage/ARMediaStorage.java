/*
 * Shows the media stored on a connected drone's mass storage as a filterable, selectable list, and
 * lets the user delete or transfer the selected files. On view creation it finds or creates a
 * headless controller fragment, then hands it to a MassStorage object, which loads the size info
 * and media list. The results come back through a weakly held listener, which updates the list
 * adapter, the filter view and the dialogs. The set of selected paths is shared with the adapter
 * and drives the bottom action bar. The selection, filter type, size info and device-support flag
 * are kept across recreation through the saved-instance bundle.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceBLEService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.Media.R;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.informations.LastMedia;
import com.renrinix.freeflight3.menusmanager.ARMenusManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.model.MassStorage;
import com.renrinix.freeflight3.model.MediaItem;
import com.renrinix.freeflight3.model.MediaItemList;
import com.renrinix.freeflight3.model.MediaStoreError;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Fragment whose view lifetime owns the MassStorage and the list adapter; both are created in
 * onCreateView and closed in onDestroyView, while the controller fragment linked as target
 * outlives it.
 */
public class ARMediaStorage extends ARFragment
{
    private static final String TAG = "Media";

    private static final String KEY_SAVED_BUNDLE_SUPPORTED_DEVICE = "supportedDevice";
    private static final String KEY_SAVED_BUNDLE_SELECTED_ITEM_PATHS = "selectedPaths";
    private static final String KEY_SAVED_BUNDLE_FILTER_TYPE = "filterType";
    private static final String KEY_SAVED_BUNDLE_FREE_SPACE_MAX = "freeSpaceMax";
    private static final String KEY_SAVED_BUNDLE_USED_SPACE = "freeSpace";
    /**
     * Created once per fragment instance and reused by every MassStorage built in onCreateView; it
     * holds the fragment only weakly.
     */
    private final StorageListener massStorageListener = new StorageListener(this);
    
    private ARMediaStorageListAdapter listAdapter;
    private MassStorage massStorage;
    private ListView listView;
    private ARAlertDialog waitingDialog;
    private ARLabel emptyListText;
    private ARMediaFilterView filterView;    
    
    private RelativeLayout bottomActionBarLayout;
    private ARLabel selectedItemCountLabel;
    private ARButton deleteButton;
    private ARButton transferButton;
    /**
     * False only when isDeviceSupportable rejected this phone and device combination; the saved
     * value is reused on recreation instead of re-checking.
     */
    private boolean supportedDevice = true;
    
    /**
     * Paths of the checked media, passed to the adapter at construction and read back for the
     * bottom bar count; it survives recreation as a string array in the saved bundle.
     */
    private final Set<String> selectedItemPath = new HashSet<String>();
    private ARAlertDialog errorDialog;
    private ARAlertDialog deviceUnsupportedDialog;
    /**
     * Total size and used size as last reported by MassStorage; the defaults 100 and 0 match the
     * fallbacks used when restoring from a bundle.
     */
    private int mFreeSpaceMax = 100;
    private int mUsedSpace = 0;
    private String currentMassStorageIdKey ;
    /**
     * Active filter, applied to each newly built adapter and saved as its string value; it starts
     * at NONE on a fresh start.
     */
    private ARMediaStorageListAdapter.FilterType filterType = ARMediaStorageListAdapter.FilterType.NONE;
    
    private String title;

    /**
     * Main device and optional remote controller services read from the arguments; getProductID
     * and the IP lookup fall back from the first to the second.
     */
    private ARDiscoveryDeviceService deviceService;
    private ARDiscoveryDeviceService skyDeviceService;
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Assumes non-null arguments, because every key below is read from them without a check.
        Bundle extras = getArguments();
        
        currentMassStorageIdKey = extras.getString("com.renrinix.freeflight3.menusmanager.MainARActivity.mass_storage_id");
        String massName = extras.getString("com.renrinix.freeflight3.menusmanager.MainARActivity.mass_storage_name");
        deviceService = extras.getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
        skyDeviceService = extras.getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");
        ARMenusManager.ARMenuPage page = extras.getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.fragmentPage");
        if (page != null)
        {
            title = page.getTitle();
        }
        
        // Stays null when neither service wraps a network device, and is passed to the controller
        // that way.
        String deviceIp = null;
    
        // search for the retained fragment
        Fragment f = getTargetFragment();
    
        // the retained fragment does not exist, we create a new one
        if (f == null) 
        {
           // A new controller is built only when no target fragment is linked yet, which is the
           // only path that reads the device IP, so deviceService must be non-null here.
           Object deviceServiceObject = deviceService.getDevice();
            
            // take the ip of the device if it is a network device, otherwise the one of the sky controller
            if (deviceServiceObject instanceof ARDiscoveryDeviceNetService) 
            {
                ARDiscoveryDeviceNetService netDeviceService = (ARDiscoveryDeviceNetService) deviceServiceObject;
                deviceIp = netDeviceService.getIp();
            }
            else
            {
                // Used for a device that is not on the network, such as one reached over BLE,
                // where the IP comes from the remote controller if it has one.
                if (skyDeviceService != null)
                {
                    deviceServiceObject = skyDeviceService.getDevice();
                    if (deviceServiceObject instanceof ARDiscoveryDeviceNetService) 
                    {
                        ARDiscoveryDeviceNetService netDeviceService = (ARDiscoveryDeviceNetService) deviceServiceObject;
                        deviceIp = netDeviceService.getIp();
                    }
                }
            }
        
            // The controller receives both services, the storage name and id, and is added without
            // a view under the tag "retained", so it has no UI of its own.
            f = ARMediaStorageController.newInstance(deviceIp, deviceService, skyDeviceService, massName, currentMassStorageIdKey);
            getFragmentManager().beginTransaction().add(f, "retained").commit();
    
            // Linking it as target lets later calls to getTargetFragment in this class reach the
            // same controller, including the dialog fragments created for delete and transfer.
            setTargetFragment(f, 0);
        }
    
        // Each new view gets a new MassStorage bound to the shared controller and listener; the
        // previous one was closed in onDestroyView.
        massStorage = new MassStorage((ARMediaStorageController) f, massStorageListener);
        
        View view = inflater.inflate(R.layout.mediastorage, container, false);    
        // Apply font
        FontUtils.applyFont(getActivity(), view);

        // init the list
        listView = view.findViewById(R.id.list);
        emptyListText = view.findViewById(R.id.empty);
        emptyListText.setARTheme(ApplicationTheme.getListScreenBarItemTheme());            
        
        emptyListText.setARTheme(ApplicationTheme.getListScreenBarItemTheme());
        
        // init bottom bar
        selectedItemCountLabel = view.findViewById(R.id.media_action_center_label);
        bottomActionBarLayout = view.findViewById(R.id.bottom_bar);
        ARTheme.recursivelyApplyARTheme(bottomActionBarLayout, ApplicationTheme.getListScreenBarItemTheme());

        
        // init delete button
        deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setText(getString(R.string.ME003010).toUpperCase());
        deleteButton.setARTheme(ApplicationTheme.cancelationButtonTheme());
        // The delete listener is given the adapter's selected items at the time of the click, so
        // later changes to the selection do not affect a confirmation that is already open.
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Assumes the adapter exists; the button is only shown once updateBottomBar sees
                // at least one selected item, which requires the list to be loaded.
                ConfirmDeleteDialogListener listener = new ConfirmDeleteDialogListener(listAdapter.getSelectedMediaItem());
                ARMediaStorageDialogFragment alertDialog = ARMediaStorageDialogFragment.newInstance(getTargetFragment(), 
                        ARMediaStorage.this.getString(R.string.ME003010),
                        ARMediaStorage.this.getString(R.string.ME003011),
                        false, true,
                        ARMediaStorage.this.getString(R.string.ME003000).toUpperCase(), true,
                        ARMediaStorage.this.getString(R.string.ME003001).toUpperCase(), listener);
                alertDialog.show(getFragmentManager(), "error_dialog");
            }
        });

        // init transfer button
        transferButton = view.findViewById(R.id.transfer_button);
        transferButton.setText(getString(R.string.ME003012).toUpperCase());
        transferButton.setARTheme(ApplicationTheme.validationButtonTheme());
        transferButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                ConfirmTransferDialogListener listener = new ConfirmTransferDialogListener(listAdapter.getSelectedMediaItem());
                ARMediaStorageDialogFragment alertDialog = ARMediaStorageDialogFragment.newInstance(getTargetFragment(),
                        ARMediaStorage.this.getString(R.string.ME003012),
                        ARMediaStorage.this.getString(R.string.ME003013),
                        false, true,
                        ARMediaStorage.this.getString(R.string.ME003000).toUpperCase(), true,
                        ARMediaStorage.this.getString(R.string.ME003001).toUpperCase(), listener);
                alertDialog.show(getFragmentManager(), "error_dialog");
            }
        });
        
        
        filterView = view.findViewById(R.id.filter_view);
        
        // Clicking anywhere on a row toggles its checkbox, and the new state is passed on with the
        // row position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("MediaList", "click on position " + position + " " + view);
                // Relies on each row view being an ARMediaMenuCell, which the adapter is expected
                // to supply.
                ARMediaMenuCell cell = ((ARMediaMenuCell) view);
                onMediaClick(position, cell.toggleCheckBox() );

            }
        });
    
        
        // On recreation the saved state is used, and the device check and NONE filter default are
        // skipped.
        if (savedInstanceState != null)
        {
            supportedDevice = savedInstanceState.getBoolean(KEY_SAVED_BUNDLE_SUPPORTED_DEVICE, true);
            String[] savedSelectedItemPaths = savedInstanceState.getStringArray(KEY_SAVED_BUNDLE_SELECTED_ITEM_PATHS);
            if (savedSelectedItemPaths != null)
            {
                // Restored before the adapter is built, so the adapter starts with the previous
                // selection when the shared set is handed to it.
                selectedItemPath.addAll(Arrays.asList(savedSelectedItemPaths));
            }
            // An absent key falls back to the NONE value string, so getFromValue always receives a
            // string.
            filterType = ARMediaStorageListAdapter.FilterType.getFromValue(savedInstanceState.getString(
                                                            KEY_SAVED_BUNDLE_FILTER_TYPE,
                                                            ARMediaStorageListAdapter.FilterType.NONE.value));
            
            // Pushed to the filter view at once so the size bar is right before MassStorage
            // reports fresh numbers.
            mFreeSpaceMax =  savedInstanceState.getInt(KEY_SAVED_BUNDLE_FREE_SPACE_MAX, 100);
            mUsedSpace =  savedInstanceState.getInt(KEY_SAVED_BUNDLE_USED_SPACE, 0);
            filterView.updateSizeInfo(mFreeSpaceMax,mUsedSpace);
        }
        else
        {
            
            filterType = ARMediaStorageListAdapter.FilterType.NONE;
            // Only a fresh start runs the model and OS check; for example, after rotation the
            // saved flag is used as it stands.
            supportedDevice = isDeviceSupportable(deviceService);
        }
        
        // On an unsupported device nothing is loaded and the blocking dialog is shown instead.
        if (supportedDevice)
        {
            // get list of media
            massStorage.loadStorageSizeInfo();
            massStorage.loadMediaList();
            filterView.setFilterType(filterType);
        }
        else
        {
            showDeviceUnsupportedDialog();
        }
      
        
        return view;
    }

    /**
     * Runs at most once per request: the stored flag is cleared before the transfer starts, so a
     * later load does not repeat it.
     */
    private void checkAndTransferLastMedia()
    {
        Activity activity = getActivity();

        // The null check on activity covers callbacks that arrive after the fragment has been
        // detached.
        if (activity != null && LastMedia.transferLastMedia(activity))
        {
            // Cleared even when the list has no newest item, in which case no transfer takes
            // place.
            LastMedia.saveTransferLastMedia(activity, false);
            MediaItem lastMediaItem = listAdapter.getNewestItem();
            if (lastMediaItem != null)
            {
                listAdapter.selectItem(lastMediaItem, true);
                updateBottomBar(selectedItemPath.size());
                // Passes end action 1, while the no-argument overload passes 0; the transfer
                // dialog receives whichever value is given.
                startFilesTransfer(1);
            }
        }
    }

    /**
     * Default transfer with end action 0.
     */
    private void startFilesTransfer()
    {
        startFilesTransfer(0);
    }

    /**
     * The dialog takes the adapter's current selection and is targeted at the controller fragment,
     * so the transfer is tied to the controller rather than to this view.
     */
    private void startFilesTransfer(int endAction)
    {
        ARMediaStorageTransferDialog dialog = ARMediaStorageTransferDialog.newDialog(
                getTargetFragment(),
                listAdapter.getSelectedMediaItem(),
                endAction);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * The adapter updates the checked state first; the bar then reads the count from the shared
     * set it was given.
     */
    private void onMediaClick(int position, boolean isChecked)
    {
        listAdapter.checkBoxCheckStateChanged(isChecked, position);
        updateBottomBar(selectedItemPath.size());
    }

    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }


      
    /**
     * Save the current state of the fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The selection is saved as an array and the filter as its string value; both are turned
        // back into a set and an enum in onCreateView.
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SAVED_BUNDLE_SUPPORTED_DEVICE, supportedDevice);
        outState.putStringArray(KEY_SAVED_BUNDLE_SELECTED_ITEM_PATHS, selectedItemPath.toArray(new String[selectedItemPath.size()]));
        outState.putString(KEY_SAVED_BUNDLE_FILTER_TYPE, filterType.value);
        
        outState.putInt(KEY_SAVED_BUNDLE_FREE_SPACE_MAX,mFreeSpaceMax);
        outState.putInt(KEY_SAVED_BUNDLE_USED_SPACE,mUsedSpace);
    }
    
    /**
     * Consumes the back press by returning to the welcome screen when hosted by MainARActivity;
     * otherwise the default handling applies.
     */
    @Override
    public boolean onBackPressed()
    {
        Activity activity = getActivity();
        if (activity instanceof MainARActivity)
        {
            ((MainARActivity) activity).displayDefaultWelcome();
            return true;
        }
        return super.onBackPressed();
    }
    
    @Override
    public void onDestroyView()
    {
        // Closing and nulling MassStorage and the adapter means the next onCreateView starts a
        // fresh load, and the first list it receives builds a new adapter.
        super.onDestroyView();
        massStorage.close();
        massStorage = null;
        
        if (listAdapter != null)
        {
            listAdapter.close();
            listAdapter = null;
        }

        // Dismissed here so the dialog does not outlive the view it belongs to.
        if (waitingDialog != null)
        {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }
    
    
    private void mediaNamesLoaded()
    {
        checkAndTransferLastMedia();
    }


    /**
     * Uses the remote controller's product id when the main service has no device object but a
     * remote controller is known; otherwise it uses the main service's id.
     */
    private int getProductID()
    {
        if (deviceService.getDevice() == null && skyDeviceService != null)
        {
            return skyDeviceService.getProductID();
        }
        else
        {
            return deviceService.getProductID();
        }
    }
    
    /**
     * Handles three cases: a null list means loading is in progress and shows a cancellable
     * waiting dialog; the first real list builds the adapter; any later list prunes the selection
     * and swaps the data into the existing adapter.
     */
    private void mediaListUpdated(@Nullable MediaItemList mediaList)
    {
        // The cancel listener covers both the back key and the dialog button, because the button
        // calls cancel, and in either case loading stops and the welcome screen is shown.
        if (mediaList == null)
        {
            DialogHandler dialogHandler = new DialogHandler();
            waitingDialog = dialogHandler.initAlertDialog(title, getString(R.string.ME003004), getActivity(), new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    ARMediaStorage.this.massStorage.cancelLoading();
                    MainARActivity mainARActivity = (MainARActivity) getActivity();
                    if (mainARActivity != null) mainARActivity.displayDefaultWelcome();
                }
            });
            dialogHandler.addAlertDialogSpinner(getActivity());
            dialogHandler.addAlertDialogButton(getString(R.string.ME003001).toUpperCase(), false, new View.OnClickListener() {
      
                @Override
                public void onClick(View v)
                {
                    waitingDialog.cancel();
      
                }
            }, getActivity());
            waitingDialog.show();
        }
        else if (listAdapter == null)
        {
           
            // The adapter is not attached to the list view here; that happens in onReady once it
            // signals that it is ready.
            listAdapter = new ARMediaStorageListAdapter(ARApplication.getAppContext(), getProductID(), mediaList, adapterListener, selectedItemPath);
         
            // Reapplies the stored filter, so the filter in use before recreation is active again
            // on the new adapter.
            if (filterType == ARMediaStorageListAdapter.FilterType.VIDEO)
            {
                listAdapter.filterVideo();
            }
            else if (filterType == ARMediaStorageListAdapter.FilterType.PHOTO)
            {
                listAdapter.filterPhoto();
            }
            else
            {
                listAdapter.resetFilter();
            }
            
           
        }
        else
        {
            // build the list of the available items
            ArrayList<String> newMediaItemsPaths = new ArrayList<>();
            // Collects the current paths so that selections whose files no longer exist can be
            // dropped.
            for (int i = 0; i < mediaList.size(); i++)
            {
                newMediaItemsPaths.add(mediaList.get(i).getPath());
            }
            
            // keep only the selected items that are still available
            boolean selectionChanged = selectedItemPath.retainAll(newMediaItemsPaths);
            // retainAll reports true only when at least one selected path was removed; for
            // example, with the selection {a, b} and a new list holding only a, b is dropped and
            // the bar shows 1.
            if (selectionChanged)
            {
                updateBottomBar(selectedItemPath.size());
            }
            
            // The adapter keeps its filter and listener and only receives the new data.
            listAdapter.swapList(mediaList);
        }
    }
    
    /**
     * Shows either the filter view or the action bar, never both, in the same place; INVISIBLE
     * keeps their layout space.
     */
    private void updateBottomBar(int selectedItemCount)
    {
        if (selectedItemCount > 0)
        {
            filterView.setVisibility(View.INVISIBLE);
            bottomActionBarLayout.setVisibility(View.VISIBLE);
            // Picks the plural string for more than one item; for example, a count of 3 gives "%d
            // " plus ME003009, which formats to 3 followed by that text, and a count of 1 uses
            // ME003008.
            String template = (selectedItemCount > 1) ? "%d " +  getString(R.string.ME003009) : "%d " +  getString(R.string.ME003008);
            selectedItemCountLabel.setTextAndRefresh(String.format(template, selectedItemCount) );
        }
        else
        {
            filterView.setVisibility(View.VISIBLE);
            bottomActionBarLayout.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Callbacks from the adapter: onReady completes the list setup that mediaListUpdated started,
     * and onFilterComplete refreshes the counts after each filter change.
     */
    private final ARMediaStorageListAdapter.AdapterListener adapterListener = new ARMediaStorageListAdapter.AdapterListener()
    {
        
        @Override
        public void onReady()
        {
            // Attaching here rather than at construction keeps the list view from using the
            // adapter before it has signalled that it is ready.
            listView.setAdapter(listAdapter);
            listView.setEmptyView(emptyListText);
            listView.setRecyclerListener(listAdapter.getRecyclerListener());
            
            // Filter changes are only listened for from this point on, so the filterViewListener
            // can rely on an adapter whenever it is called.
            filterView.setFilterViewListener(filterViewListener);
            // init item count for filter view
            filterView.updateCenterText(listAdapter.getPhotoCount(), listAdapter.getVideoCount());
            updateBottomBar(selectedItemPath.size());
            
            // Closes the waiting dialog opened by a null list, if one is showing.
            if (waitingDialog != null )
            {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
        }

        @Override
        public void onFilterComplete()
        {
            filterView.updateCenterText(listAdapter.getPhotoCount(), listAdapter.getVideoCount());
            updateBottomBar(selectedItemPath.size());
      
        }
    };
    
    /**
     * Reacts to checkbox changes in the filter view by applying the matching filter to the
     * adapter.
     */
    private final ARMediaFilterView.OnFilterViewListener filterViewListener = new ARMediaFilterView.OnFilterViewListener()
    {
        @Override
        public void onCheckboxStateChange()
        {
            // check if type have changed
            ARMediaStorageListAdapter.FilterType selectedFilter = filterView.getFilterType();
            // Skips refiltering when the selection in the view did not change the type.
            if (selectedFilter != filterType)
            {
                // Stored before the adapter check, so onSaveInstanceState and the next adapter
                // built in mediaListUpdated see the new type even if no adapter exists.
                filterType = selectedFilter;
                if (listAdapter != null)
                {
                    switch (selectedFilter)
                    {
                        case VIDEO:
                            listAdapter.filterVideo();
                            break;
                        case PHOTO:
                            listAdapter.filterPhoto();
                            break;    
                        default:
                            // reset filter
                            listAdapter.resetFilter();
                            break;
                    }
                    
                }
            }
        }
    };

    /**
     * Returns false only when the phone model is on the list, the OS level is from JELLY_BEAN_MR2
     * to KITKAT inclusive, and the device is reached over BLE. For example, a listed model on
     * KITKAT with a BLE device gives false, while the same phone on a later release gives true.
     */
    private boolean isDeviceSupportable(ARDiscoveryDeviceService currentService)
    {
        boolean result = false;
    
        boolean isUnsupportDeviceFound = false;
        String[] unSupportDeviceModelNames = {
                "GT-I9300",
                "GT-I9305",
                "GT-I9308",
                "C5302",
                "C5303",
                "C5306"
        };
        // The flag is overwritten on each pass and the loop stops at the first match, so it ends
        // true only if some name matched, ignoring case.
        for (String model : unSupportDeviceModelNames) {

            isUnsupportDeviceFound = Build.MODEL.equalsIgnoreCase(model);
            if (isUnsupportDeviceFound) {
                break;
            }
        }

        // Any one of these conditions is enough to accept: the model is not listed, or the OS is
        // below or above the restricted range.
        if (!isUnsupportDeviceFound
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                || (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT))
        {
            result = true;
        }
        else
        {
            // Within the restricted case, a missing service or a non-BLE device is still accepted.
            if ((currentService == null) || !(currentService.getDevice() instanceof ARDiscoveryDeviceBLEService))
            {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Builds the dialog once and shows the same instance on later calls; nothing is shown if the
     * activity is gone or finishing.
     */
    private void showDeviceUnsupportedDialog()
    {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing())
        {
            if (deviceUnsupportedDialog == null)
            {
                ARAlertDialog.Builder builder = new ARAlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.UT001010));
                builder.setMessage(getString(R.string.ME001000) + " (" + ARDiscoveryService.getProductName(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE) + ") " + getString(R.string.ME003025));
                // Not cancelable, so the only way out is the button, which leaves the screen.
                builder.setCancelable(false);
    
                ARButton dialogButton = new ARButton(activity);
                dialogButton.setText(getString(R.string.UT000000));
                // Hides the dialog first, then calls onBackPressed, which returns to the welcome
                // screen under MainARActivity.
                dialogButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        hideDeviceUnsupportedDialog();
                        onBackPressed();
                    }
                });
                builder.setPositiveButton(dialogButton);
    
                deviceUnsupportedDialog = builder.create();
            }
            
            // Always true at this point, since the builder has just created the dialog or an
            // earlier call did.
            if (deviceUnsupportedDialog != null)
            {
                deviceUnsupportedDialog.show();
            }
        }
    }
    
    /**
     * Static and holding only a weak reference, so MassStorage callbacks do not keep a destroyed
     * fragment alive; each callback does nothing once the fragment has been collected.
     */
    private static class StorageListener implements MassStorage.MassStorageListener {

        /**
         * Read on every callback, since the fragment may be collected between calls.
         */
        private final WeakReference<ARMediaStorage> mediaStorageRef;

        public StorageListener(@NonNull ARMediaStorage mediaStorage) {
            mediaStorageRef = new WeakReference<>(mediaStorage);
        }

        @Override
        public void onMediaNamesLoaded() {
            ARMediaStorage mediaStorage = mediaStorageRef.get();
            if (mediaStorage != null) {
                mediaStorage.mediaNamesLoaded();
            }
        }

        @Override
        public void onMediaListLoaded(@Nullable MediaItemList mediaItemList) {
            ARMediaStorage mediaStorage = mediaStorageRef.get();
            if (mediaStorage != null) {
                mediaStorage.mediaListUpdated(mediaItemList);
            }
        }

        /**
         * Closes any open waiting dialog before showing the error, so the two do not stack.
         */
        @Override
        public void onError(MediaStoreError error) {
            ARMediaStorage mediaStorage = mediaStorageRef.get();
            if (mediaStorage != null) {
                // Reads the private field directly; the field is not cleared here, so
                // onDestroyView may later dismiss the same dialog.
                ARAlertDialog waitingDialog = mediaStorage.waitingDialog;
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                }
                Log.d(TAG, "error while retrieving medias: " + error);
                mediaStorage.showRetrievingErrorDialog();
            }
        }

        /**
         * Passes on the total and used size, both in megabytes, to be stored and shown.
         */
        @Override
        public void onSizeInfoChanged(int sizeInMBytes, int usedSizeInMBytes) {
            ARMediaStorage mediaStorage = mediaStorageRef.get();
            if (mediaStorage != null) {
                mediaStorage.updateFreeStorageSpace(sizeInMBytes, usedSizeInMBytes);
            }
        }
    }

    /**
     * Skipped when detached; otherwise it shows an error whose button cancels the dialog, and
     * cancelling in any way returns to the welcome screen.
     */
    private void showRetrievingErrorDialog()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            DialogHandler dialogHandler = new DialogHandler();
            errorDialog = dialogHandler.initAlertDialog(getString(R.string.ME003003), getString(R.string.ME003005), 
                                                        getActivity(), 
                                                        new DialogInterface.OnCancelListener()
                                                        {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog)
                                                            {
                                                                MainARActivity mainARActivity = (MainARActivity) getActivity();
                                                                if (mainARActivity != null) 
                                                                    mainARActivity.displayDefaultWelcome();
                                                            }
                                                        });
            // The button only cancels the dialog, leaving navigation to the cancel listener above.
            dialogHandler.addAlertDialogButton(getString(R.string.ME003000).toUpperCase(), false, new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    errorDialog.cancel();
                    
                }
            }, getActivity());
            errorDialog.show();
        }
    }
    
    /**
     * Dismisses without clearing the field, so showDeviceUnsupportedDialog can show the same
     * dialog again later.
     */
    private void hideDeviceUnsupportedDialog()
    {
        if (deviceUnsupportedDialog != null)
        {
            deviceUnsupportedDialog.dismiss();
        }
    }
    
    /**
     * Stores both values for onSaveInstanceState and updates the filter view's size display; the
     * first value is kept as the maximum for that display.
     */
    private void updateFreeStorageSpace(int freeStorageSizeInMBytes, int usedStorageSizeInMBytes)
    {
        mFreeSpaceMax = freeStorageSizeInMBytes;
        mUsedSpace = usedStorageSizeInMBytes;
        filterView.updateSizeInfo(freeStorageSizeInMBytes,usedStorageSizeInMBytes);
    }
}
