/*
 * Drives a side navigation drawer that lists menu sections and their pages, shows the discovered
 * devices in a devices section, and opens whichever page the user picks. onCreateView builds the
 * section and page maps from the menu application. onResume binds the discovery service and
 * registers local broadcast receivers. Discovery list changes, network changes and sign-in changes
 * all lead to updateMenu. updateMenu rebuilds the device pages, recomputes page visibility, and
 * through updateSections and setDataSource rebuilds the list adapter on the main thread. The
 * current device and skycontroller services are shared state: they decide which pages are visible,
 * what each page's extras carry, and which cell is highlighted.
 */
package com.renrinix.freeflight3.menusmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceBLEService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.ardiscovery.receivers.ARDiscoveryServicesDevicesListUpdatedReceiver;
import com.renrinix.arsdk.ardiscovery.receivers.ARDiscoveryServicesDevicesListUpdatedReceiverDelegate;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSideFragment;
import com.renrinix.arsdk.argraphics.ARTableViewClickListener;
import com.renrinix.arsdk.argraphics.ARTableViewData;
import com.renrinix.arsdk.argraphics.ARTableViewDataSource;
import com.renrinix.arsdk.argraphics.ARTableViewDecorator;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arrouter.ARRouter;
import com.renrinix.arsdk.arrouter.ARSkyControllerConfig;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.freeflight3.ARInAppPurchase.util.Inventory;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.menusmanager.ARMainNavigationCell.SIGNAL_LEVEL;
import com.renrinix.freeflight3.menusmanager.ARMenusManager.ARMenuApplication;
import com.renrinix.freeflight3.menusmanager.ARMenusManager.ARMenuMutableSection;
import com.renrinix.freeflight3.menusmanager.ARMenusManager.ARMenuPage;
import com.renrinix.freeflight3.menusmanager.ARMenusManager.ARMenuSection;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.ElectricFrequencyResolver;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Plays three roles for the drawer: it decorates each list cell, it handles cell clicks, and it
 * receives the discovery service's callbacks when the device list changes.
 */
@SuppressLint("ValidFragment")
public class MainNavigationController extends ARSideFragment implements ARTableViewDecorator, ARTableViewClickListener, ARDiscoveryServicesDevicesListUpdatedReceiverDelegate
{
    private static final String TAG = MainNavigationController.class.getSimpleName();

    /**
     * Two-letter country code of Locale.US. updateVisibility compares it case-insensitively with
     * the resolved country code to decide whether US-restricted pages may show.
     */
    private static final String US_COUNTRY_CODE = Locale.US.getCountry();

    public static final String MNC_MENUS_MANAGER = "com.renrinix.freeflight3.menumanager.MainNavigationController.menusManager";
    public static final String MNC_MENU_APPLICATION = "com.renrinix.freeflight3.menumanager.MainNavigationController.menuApplication";
    public static final String MNC_FRAGMENT_PAGE = "com.renrinix.freeflight3.menumanager.MainNavigationController.fragmentPage";
    /**
     * Bundle key for the device service. It is used in page extras, in saved instance state and in
     * updater intents; a page built for a skycontroller stores null under this key.
     */
    public static final String MNC_DEVICE_SERVICE = "com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey";
    public static final String MNC_DEVICE_SOFT_VERSION = "com.renrinix.freeflight3.menumanager.MainNavigationController.deviceSoftVersionKey";
    /**
     * Bundle key for the skycontroller service, used alongside MNC_DEVICE_SERVICE. A page built
     * for a skycontroller product fills this key instead of the device key.
     */
    public static final String MNC_SKYCONTROLLER_DEVICE_SERVICE = "com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey";
    public static final String MNC_APP_PRIVATE_FOLDER = "com.renrinix.freeflight3.menumanager.MainNavigationController.appFolderKey";
    public static final String MNC_UPDATE_CURRENT_PENDING_INTENT = "com.renrinix.freeflight3.menumanager.MainNavigationController.updatePendingIntent";
    public static final String MNC_UPDATE_CURRENT_STATE = "com.renrinix.freeflight3.menumanager.MainNavigationController.updateState";
    public static final String MNC_DEVICE_PRO_FEATURES = "com.renrinix.freeflight3.menumanager.MainNavigationController.deviceProFeaturesKey";
    public static final String MNC_NEXT_SERVICE = "com.renrinix.freeflight3.menumanager.MainNavigationController.nextServiceKey";
    public static final String MNC_NEXT_SUB_SERVICE = "com.renrinix.freeflight3.menumanager.MainNavigationController.nextSubServiceKey";

    public static final String MNC_ALTERNATIVE_PILOTING_TILE_KEY = "MNC_ALTERNATIVE_PILOTING_TILE_KEY";

    /**
     * Action of a local broadcast. On receipt, arAcademyConnected calls updateMenu, so pages that
     * need the sign-in are shown or hidden again.
     */
    public static final String ARACADEMY_CONNEXION_CHANGED = "ARACADEMY_CONNEXION_CHANGED";

    /**
     * Preferences key holding a set of pending event names. These are logged and then removed the
     * next time the network receiver reports internet access.
     */
    public static final String MNC_FB_PRODUCT_CONNECTED_KEY = "FBProductConnectedKey";

    public static final String MNC_SHARED_PREFS_NAME = "com.renrinix.freeflight3.menumanager.MainNavigationController.sharedPreferences";

    /**
     * Name of a separate preferences file. Each of its entries becomes one app event in
     * sendFacebookEvent, and the whole file is cleared afterwards.
     */
    public static final String FACEBOOK_SHARED_PREFERENCES_KEY = "FACEBOOK_SHARED_PREFERENCES_KEY";

    public enum ENUM_MAINNAVIGATION_SERVICE_TYPE
    {
        MAINNAVIGATION_SELECT_SERVICE_TYPE_NONE,
        MAINNAVIGATION_SELECT_SERVICE_TYPE_USER,
        MAINNAVIGATION_SELECT_SERVICE_TYPE_REFRESH,
        MAINNAVIGATION_SELECT_SERVICE_TYPE_MAX,
    }

    /**
     * Key for the selected list position. It is read from the fragment arguments on first creation
     * and from the saved state on re-creation.
     */
    private static final String MNC_PREVIOUS_POSITION = "com.renrinix.freeflight3.menumanager.MainNavigationController.previousPosition";

    private ListView listView;
    /**
     * All pages of each section, including hidden ones. selectPageInSection indexes into these
     * lists.
     */
    private Map<ARTableViewData, List<ARTableViewData>> pages;
    private List<ARTableViewData> sections;
    private ARTheme cellTheme;
    /**
     * Only the visible pages of each section. This map is what the adapter is built from in
     * setDataSource.
     */
    private Map<ARTableViewData, List<ARTableViewData>> visiblePages;
    private ARTableViewDataSource source;
    /**
     * List position of each section's first page, computed in updatePagePositionOffsets. Adding a
     * page index to it gives that page's adapter position.
     */
    private Map<ARTableViewData, Integer> pagesPositionOffsets;
    private MainNavigationListener mainNavigationListener = null;
    /**
     * Themed icon drawables keyed by drawable resource id, so a cell reuses an already themed
     * drawable. updateMenu empties it before every device list rebuild.
     */
    private SparseArray<Drawable> cellImageCache;
    /**
     * Adapter position of the last opened page, with -1 meaning none. openElement compares against
     * it to tell a new choice from a click on the page already shown.
     */
    private int previousPosition = -1;
    /**
     * Factory of the last opened page, or null when the page was not opened through a factory.
     * returnWelcomeOnDeviceConnectionChanged asks it first.
     */
    private ARFactory previousFactory = null;


    private BroadcastReceiver arNetworkStatusReceiver;


    private BroadcastReceiver arAcademyConnected;

    private ARDiscoveryService ardiscoveryService;
    private boolean ardiscoveryServiceBound = false;
    private ServiceConnection ardiscoveryServiceConnection;
    private BroadcastReceiver ardiscoveryServicesDevicesListUpdatedReceiver;
    private ARDiscoveryDeviceService currentService = null;
    private ARDiscoveryDeviceService currentSkyControllerService = null;

    /**
     * Created in onCreate on the thread that runs the fragment callbacks. setDataSource posts
     * adapter rebuilds to it, so the list is only touched from that thread.
     */
    private Handler mainNavigationControllerHandler;

    /**
     * Services the user removed through removeService. updateMenu skips them.
     * onServicesDevicesListUpdated drops entries that discovery no longer reports, so a removed
     * device reappears once it is discovered again.
     */
    private final List<ARDiscoveryDeviceService> discoveredDevicesToIgnore = new ArrayList<>();

    /**
     * No-argument form used when the framework re-creates the fragment. The listener stays null
     * until setMainNavigationListener is called.
     */
    public MainNavigationController()
    {
        super();
    }

    /**
     * Keeps the listener that supplies the device controllers and receives device selections and
     * device list refreshes.
     */
    public MainNavigationController(MainNavigationListener mainNavigationListener)
    {
        super();

        this.mainNavigationListener = mainNavigationListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView, because setDataSource posts to this handler.
        mainNavigationControllerHandler = new Handler();
        // Restores the current services before the view is built, so the first visibility pass and
        // the cell highlighting already use them.
        if(savedInstanceState != null)
        {
            currentService = savedInstanceState.getParcelable(MNC_DEVICE_SERVICE);
            currentSkyControllerService = savedInstanceState.getParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE);
            Log.w(TAG, "currentService =: " + currentService);
            Log.w(TAG, "currentSkyControllerService =: " + currentSkyControllerService);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the drawer layout. The list, the icon cache and the cell theme are rebuilt each
        // time the view is created.
        View rootView = inflater.inflate(R.layout.side_menu_layout, container, false);

        listView = (ListView) rootView.findViewById(R.id.side_menu_listview);
        cellImageCache = new SparseArray<>();
        cellTheme = ApplicationTheme.sidebarCellTheme();

        listView.setItemsCanFocus(true);

        // Creates the service connection and the receivers here, before onResume binds and
        // registers them. Without this step those fields would be null at onResume.
        initServiceConnection();
        initBroadcastReceiver();

        Bundle args = getArguments();

        if (args != null && args.containsKey(MNC_MENU_APPLICATION))
        {
            ARMenuApplication application = args.getParcelable(MNC_MENU_APPLICATION);

            // Visibility is computed on the activity's menu manager sections. The maps are then
            // built from the application passed in the arguments; visibility must be set first
            // because the offsets and visible lists read it.
            List<ARMenusManager.ARMenuSection> allSections = ((MainARActivity)getARActivity()).getMenusManager().getaRMenuApplication().getSections();

            updateVisibility(allSections);
            createMapAndListFromMenu(application);
        }
        else
        {
            Log.e(TAG, "Not supposed to be here");
        }

        // Only posts the adapter creation; the adapter exists after the current callback returns.
        setDataSource();

        // On first creation, reopens the page at the position given in the arguments. Without that
        // argument, it opens the welcome page of the welcome section.
        if (savedInstanceState == null)
        {
            if (args != null && args.containsKey(MNC_PREVIOUS_POSITION))
            {
                previousPosition = args.getInt(MNC_PREVIOUS_POSITION);
                ARTableViewData data = source.getItem(previousPosition);

                if (data instanceof ARMenusManager.ARMenuPage && ! selectPage((ARMenusManager.ARMenuPage) data))
                {
                    Log.e(TAG, "Select page failed");
                }
            }
            else if (! selectPageInSection(APPLICATION_SECTION_ARWELCOME_PAGES_ENUM.APPLICATION_SECTION_ARWELCOME_PAGE_ARWELCOME.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARWELCOME.getValue()))
            {
                Log.e(TAG, "Select page failed");
            }
        }
        else
        {
            // On re-creation only the stored position is restored; no page is opened here.
            previousPosition = savedInstanceState.getInt(MNC_PREVIOUS_POSITION);
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Saves the selected position and both current services so that onCreate and onCreateView
        // can restore them.
        bundle.putInt(MNC_PREVIOUS_POSITION, previousPosition);
        bundle.putParcelable(MNC_DEVICE_SERVICE, currentService);
        bundle.putParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE, currentSkyControllerService);

    }

    /**
     * Rebuilds the list adapter from sections and visiblePages. Any rebuild still queued is
     * cancelled first, so several updates in one pass, such as the two updateSections calls made
     * by updateMenu, end in a single rebuild that uses the latest data.
     */
    private void setDataSource()
    {
        if (this.getActivity() != null)
        {
            mainNavigationControllerHandler.removeCallbacksAndMessages(null);
            mainNavigationControllerHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The fragment may have been detached between the post and this run, so the
                    // activity is checked again before building the adapter.
                    if(MainNavigationController.this.getActivity() != null)
                    {
                        ARTableViewData selectedItem = null;
                        if (source != null)
                        {
                            selectedItem = source.getCurrentSelectedItem();
                        }

                        // Records the first visible row and its pixel offset below the list
                        // padding. For example, a first child at top 12 with padding 4 gives top
                        // 8, and setSelectionFromTop later puts the list back at the same scroll
                        // place.
                        int index = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        int top = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
                        // The adapter is created with this fragment as both decorator and click
                        // listener, so decorateTableViewCell and onItemClick receive its
                        // callbacks.
                        source = ARTableViewDataSource.newInstance(MainNavigationController.this.getActivity(), R.layout.drawer_section, R.layout.drawer_element, sections, visiblePages, MainNavigationController.this, MainNavigationController.this, listView);
                        listView.setAdapter(source);
                        source.notifyDataSetChanged();
                        // Re-selects the same item in the new adapter. previousPosition is then
                        // recomputed because the item's position can move when pages are added or
                        // hidden.
                        source.selectElement(selectedItem);
                        previousPosition = source.getPosition(source.getCurrentSelectedItem());
                        listView.setSelectionFromTop(index, top);
                    }
                }
            });
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes the menu, then binds the discovery service; binding completes later in
        // onServiceConnected, which calls updateMenu again with the service available.
        updateMenu();
        initServices();
        registerReceivers();
    }

    @Override
    public void onPause()
    {
        // Mirrors onResume: unpublishes and unbinds the discovery service, then unregisters the
        // receivers, all before the fragment pauses.
        closeServices();
        unregisterReceivers();
        super.onPause();
    }

    private void initServices()
    {
        // Binds through the application context, with BIND_AUTO_CREATE so the service is created
        // when needed. ardiscoveryServiceBound is only set once onServiceConnected runs.
        Intent i = new Intent(getActivity().getApplicationContext(), ARDiscoveryService.class);
        getActivity().getApplicationContext().bindService(i, ardiscoveryServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Synchronized on the fragment, which is the same lock the start threads take. Nulling
     * ardiscoveryService under that lock makes a start thread that runs afterwards skip its work.
     */
    private synchronized void closeServices()
    {
        if (ardiscoveryServiceBound)
        {
            if(ardiscoveryService != null)
            {
                ardiscoveryService.unpublishServices();
                Log.i(TAG, "Unpublish service " + ARDiscoveryService.getProductName(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER));
            }
            getActivity().getApplicationContext().unbindService(ardiscoveryServiceConnection);
            ardiscoveryServiceBound = false;
            ardiscoveryService = null;
        }
    }

    private void initServiceConnection()
    {
        // On connection the discovery service is restarted only while no device service is
        // current. On a skycontroller the service also publishes itself under the access point
        // SSID and the router discovery port; other devices just stop and start discovery.
        ardiscoveryServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                ardiscoveryService = ((ARDiscoveryService.LocalBinder) service).getService();
                ardiscoveryServiceBound = true;

                if (getCurrentService() == null)
                {
                    if (DeviceUtils.isSkycontroller())
                    {
                        // start and publish run on a separate thread holding the fragment lock, so
                        // they do not block the connection callback and cannot interleave with
                        // closeServices.
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (MainNavigationController.this) {
                                    if (ardiscoveryService != null) {
                                        ardiscoveryService.start();
                                        Log.i(TAG, "Publish service " + ARDiscoveryService.getProductName(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER));
                                        ardiscoveryService.publishService(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER, ARSkyControllerConfig.getAPSSID(), ARRouter.getDiscoveryPort());
                                    }
                                }
                            }
                        }.start();
                    } else
                    {
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (MainNavigationController.this) {
                                    if (ardiscoveryService != null) {
                                        ardiscoveryService.stop();
                                        ardiscoveryService.start();
                                    }
                                }
                            }
                        }.start();
                    }
                }

                // The connection may arrive after the fragment left its activity; updateMenu is
                // only called while an activity is attached.
                if (getARActivity() != null)
                {
                    updateMenu();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Clears the service under the same lock as closeServices and the start threads,
                // so those code paths see a consistent bound state.
                synchronized (MainNavigationController.this)
                {
                    ardiscoveryService = null;
                    ardiscoveryServiceBound = false;
                }
            }
        };
    }

    private void initBroadcastReceiver()
    {
        // Delegates device list updates to onServicesDevicesListUpdated on this fragment. The
        // receivers are created per view and registered in registerReceivers.
        ardiscoveryServicesDevicesListUpdatedReceiver = new ARDiscoveryServicesDevicesListUpdatedReceiver(this);

        arAcademyConnected = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateMenu();
            }
        };

        arNetworkStatusReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (getARActivity() != null)
                {
                    updateMenu();
                }

                // The extra defaults to false, so a broadcast without it neither sends stored
                // events nor clears them.
                boolean isInternetAvailable = intent.getBooleanExtra("IsInternetReachableIntentKey", false);

                if (isInternetAvailable)
                {
                    // Logs each stored event name once, then removes the whole set so the names
                    // are not sent again on a later connectivity change.
                    SharedPreferences prefs = ARApplication.getAppContext().getSharedPreferences(MNC_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                    Set<String> productsConnected = prefs.getStringSet(MNC_FB_PRODUCT_CONNECTED_KEY, null);

                    if (productsConnected != null) {
                        for (String eventName : productsConnected) {
                            AppEventsLogger logger = AppEventsLogger.newLogger(ARApplication.getAppContext());
                            logger.logEvent(eventName);
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(MNC_FB_PRODUCT_CONNECTED_KEY);
                        editor.commit();
                    }

                    sendFacebookEvent();
                }
            }
        };
    }

    private void sendFacebookEvent()
    {
        // Sends the per-product statistics stored in the separate preferences file. Integer
        // entries become events carrying a numeric value. Set entries hold a product name and a
        // firmware version and become a single "<product>Firmware" event with a Firmware
        // parameter. The file is cleared after all entries are sent.
        SharedPreferences fBAppEventsProductsStatisticsPrefs = ARApplication.getAppContext().getSharedPreferences(FACEBOOK_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if((fBAppEventsProductsStatisticsPrefs != null) && !fBAppEventsProductsStatisticsPrefs.getAll().isEmpty())
        {
            Log.d(TAG, "sendFacebookEvent "+fBAppEventsProductsStatisticsPrefs.getAll().size()+" events to send");
            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(ARApplication.getAppContext());
            for(Map.Entry<String, ?> productStatistics : fBAppEventsProductsStatisticsPrefs.getAll().entrySet())
            {
                if(productStatistics.getValue() instanceof Integer)
                {
                    // The integer goes through its string form into a Double; for example, 7
                    // becomes 7.0 as the event value.
                    Double productUsages = Double.parseDouble(productStatistics.getValue().toString());
                    Log.d(TAG, "sending "+productStatistics.getKey()+":"+productUsages);
                    appEventsLogger.logEvent(productStatistics.getKey(), productUsages.doubleValue());
                }
                if(productStatistics.getValue() instanceof Set)
                {
                    // The iteration order of the set is not fixed, so a string containing a dot is
                    // taken as the firmware. For example, {"1.2.0", "Foo"} gives the event
                    // "FooFirmware" with Firmware "1.2.0", whichever string comes first.
                    Iterator productIterator = ((Set) productStatistics.getValue()).iterator();
                    String productName = (String)productIterator.next();
                    String firmware;
                    if(productName.contains("."))
                    {
                        // this is a version, not the product name
                        firmware = productName;
                        productName = (String)productIterator.next();
                    }
                    else
                    {
                        firmware = (String)productIterator.next();
                    }
                    String firmwareFacebookEventName = productName+"Firmware";
                    Bundle bundle = new Bundle();
                    bundle.putString("Firmware", firmware);
                    Log.d(TAG, "sending "+firmwareFacebookEventName+":"+bundle);
                    appEventsLogger.logEvent(firmwareFacebookEventName, bundle);
                }
            }

            Log.d(TAG, "Clear FB Stats");
            // Clears every entry, including entries that are neither Integer nor Set, which are
            // never sent.
            fBAppEventsProductsStatisticsPrefs.edit().clear().commit();
        }
        else
        {
            Log.d(TAG, "sendFacebookEvent : nothing to send");
        }
    }

    private void registerReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        // Receivers use the local broadcast manager, so they only receive broadcasts sent inside
        // this app.
        localBroadcastMgr.registerReceiver(ardiscoveryServicesDevicesListUpdatedReceiver, new IntentFilter("kARDiscoveryServiceNotificationServicesDevicesListUpdated"));
        localBroadcastMgr.registerReceiver(arNetworkStatusReceiver, new IntentFilter("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey"));
        localBroadcastMgr.registerReceiver(arAcademyConnected, new IntentFilter(ARACADEMY_CONNEXION_CHANGED));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        localBroadcastMgr.unregisterReceiver(ardiscoveryServicesDevicesListUpdatedReceiver);
        localBroadcastMgr.unregisterReceiver(arNetworkStatusReceiver);
        localBroadcastMgr.unregisterReceiver(arAcademyConnected);
    }

    private void createMapAndListFromMenu(ARMenuApplication aRMenuApplication)
    {
        if (aRMenuApplication != null)
        {
            // Copies the section list so later changes to the menu manager's list do not change
            // the adapter's data. All maps are then recreated and filled in order: offsets first,
            // then page maps.
            sections = new ArrayList<>(aRMenuApplication.getSections());
            pages = new HashMap<>();
            visiblePages = new HashMap<>();
            pagesPositionOffsets = new HashMap<>();

            updatePagePositionOffsets();
            createMapFromSections();
        }
    }

    private void updatePagePositionOffsets()
    {
        // Counts list rows in order: a displayed section takes one row, and then each of its
        // visible pages takes one row. For example, section A is displayed with two visible pages
        // and section B is displayed: A gets 1, B gets 1 + 2 + 1 = 4. A's first page is at
        // position 1, because position 0 is A's header.
        int sectionOffset = 0;

        for (ARTableViewData data : sections)
        {
            final ARMenuSection section = (ARMenuSection) data;

            if (section.shouldBeDisplayed())
            {
                ++sectionOffset;
            }

            // The offset is stored after the section's own row is counted, so it points at the
            // position of its first page.
            pagesPositionOffsets.put(section, sectionOffset);

            for (ARMenuPage page : section.getPages())
            {
                if (page.isVisible())
                {
                    ++sectionOffset;
                }
            }
        }
    }

    private void createMapFromSections()
    {
        for (ARTableViewData section : sections)
        {
            ARMenuSection currentSection = (ARMenuSection) section;
            List<ARTableViewData> tempPages = new ArrayList<>();
            List<ARTableViewData> tempVisiblePages = new ArrayList<>();

            // Every page goes into the full list, and only visible pages go into the visible list.
            // Both lists keep the section's page order.
            for (ARMenuPage page : currentSection.getPages())
            {
                if (page.isVisible())
                {
                    tempVisiblePages.add(page);
                }
                tempPages.add(page);
            }

            // For the devices section, replaces the "x.x.x" placeholder in the section title with
            // the app's versionName. If the package lookup fails, the title is set back unchanged.
            if(section instanceof ARMenuMutableSection && currentSection.getName().equals("ARDevices"))
            {
                ARMenuMutableSection devices = getDevices();
                if(devices != null)
                {
                    String deviceTitle = devices.getTitle();
                    try
                    {
                        deviceTitle = deviceTitle.replace("x.x.x", ARApplication.getAppContext().getPackageManager().getPackageInfo(ARApplication.getAppContext().getPackageName(), 0).versionName);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    devices.setTitle(deviceTitle);
                }
            }

            pages.put(currentSection, tempPages);
            visiblePages.put(currentSection, tempVisiblePages);

        }

        // Lets the activity re-check this fragment's state, for example canBeOpened, now that the
        // maps exist.
        getARActivity().updateFragmentStatus();
    }

    @Override
    public boolean canBeOpened()
    {
        // The drawer can open only once at least one section has been mapped.
        return (pages != null && !pages.isEmpty());
    }

    @Override
    public void decorateTableViewCell(View elementView, int layoutId, boolean isSection,
                                      boolean isFirst, boolean isLast, boolean isSelected,
                                      ARTableViewData element)
    {
        // Section headers get the section theme, with title line breaks turned into spaces. They
        // are disabled so they do not react to clicks.
        if (isSection)
        {
            ARMainNavigationSection currentElementView = (ARMainNavigationSection) elementView;

            ARMenuSection currentSection = (ARMenuSection) element;
            currentElementView.setARTheme(ApplicationTheme.sidebarSectionTheme());
            currentElementView.setText(currentSection.getTitle().replaceAll("\n", " "));
            currentElementView.setEnabled(false);
        }
        else
        {
            ARMainNavigationCell currentElementView = (ARMainNavigationCell) elementView;

            ARMenuPage currentPage = (ARMenuPage) element;
            Class<? extends ARFragment> fClass = currentPage.getFragmentClass();
            Class<? extends Activity> aClass = currentPage.getActivityClass();
            Class<? extends ARFactory> factClass = currentPage.getFactoryClass();

            // A page cell is enabled only if it can open something: a fragment, an activity or a
            // factory.
            currentElementView.setEnabled(fClass != null || aClass != null || factClass != null);
            currentElementView.setARTheme(cellTheme);

            // A missing langid, or the value "0", is resolved once through the page's factory and
            // then stored on the page. Device pages get an empty Bundle; other pages get the
            // current services.
            if((currentPage.getLangid() == null || "0".equals(currentPage.getLangid())) && currentPage.getFactoryClass() != null)
            {
                try {
                    ARFactory factClassObj  = currentPage.getFactoryClass().newInstance();
                    Bundle execInfo = new Bundle();
                    if (!currentPage.isDevice())
                    {
                        execInfo.putParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE, currentSkyControllerService);
                        execInfo.putParcelable(MNC_DEVICE_SERVICE, currentService);
                    }
                    String langid = factClassObj.LangId(execInfo);
                    if (langid != null)
                    {
                        currentPage.setLangid(langid);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Titles have their line breaks flattened to spaces, and a null title is shown as
            // empty text.
            String title = currentPage.getTitle();
            if (title != null)
            {
                title = title.replaceAll("\n", " ");
            }
            else
            {
                title = "";
            }
            currentElementView.setText(title);
            if(element != null && element.isDevice())
            {
                if(element instanceof ARMenuPage)
                {
                    ARMenuPage elementPage = (ARMenuPage)element;
                    ARDiscoveryDeviceService service = elementPage.getExtras().getParcelable(MNC_DEVICE_SERVICE);
                    if((service != null) && (service.getDevice() instanceof ARDiscoveryDeviceBLEService))
                    {
                        ARDiscoveryDeviceBLEService bleService = (ARDiscoveryDeviceBLEService) service.getDevice();
                        // Maps the BLE signal to three levels. For example, -85 gives low; -80 and
                        // -65 give medium; -50 and -30 give high. Device pages without a BLE
                        // device show the high level.
                        int rssi = bleService.getSignal();
                        SIGNAL_LEVEL signalLevel;
                        if(rssi < -80)
                        {
                            signalLevel = SIGNAL_LEVEL.SIGNAL_LEVEL_LOW;
                        }
                        else if( (-80 <= rssi) && (rssi < -50))
                        {
                            signalLevel = SIGNAL_LEVEL.SIGNAL_LEVEL_MEDIUM;
                        }
                        else
                        {
                            signalLevel = SIGNAL_LEVEL.SIGNAL_LEVEL_HIGH;
                        }
                        currentElementView.setSignalLevel(signalLevel);
                    }
                    else
                    {
                        currentElementView.setSignalLevel(SIGNAL_LEVEL.SIGNAL_LEVEL_HIGH);
                    }
                }
                else
                {
                    currentElementView.setSignalLevel(SIGNAL_LEVEL.SIGNAL_LEVEL_HIGH);
                }
            }
            else if(currentPage.isInAppPurchase())
            {
                // Pages that need a purchase show a lock instead of a signal level; other
                // non-device pages hide the signal indicator.
                currentElementView.setIsLocked(true);
            }
            else
            {
                currentElementView.hideSignalLevel();
            }
            final Bundle extras = currentPage.getExtras();

            if (extras != null)
            {
                DeviceController currentDeviceController = null;
                DeviceController currentSkyControllerDeviceController = null;
                if(mainNavigationListener != null)
                {
                    currentDeviceController = mainNavigationListener.getDeviceController();
                    currentSkyControllerDeviceController = mainNavigationListener.getSkyControllerDeviceController();
                }

                // The class loader must be set before the services can be read back from the
                // Bundle, because the Bundle's default loader may not know
                // ARDiscoveryDeviceService.
                extras.setClassLoader(ARDiscoveryDeviceService.class.getClassLoader());

                ARDiscoveryDeviceService deviceService = extras.getParcelable(MNC_DEVICE_SERVICE);
                ARDiscoveryDeviceService skyControllerDeviceService = extras.getParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE);
                // A device page counts as current only when its service equals the current service
                // and the listener's device controller is in the STARTED state.
                boolean isCurrentDeviceService = ((deviceService != null)
                                                    && deviceService.equals(currentService)
                                                    && (currentDeviceController != null)
                                                    && (currentDeviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED));

                // with a skycontroller, a current service without device is matched by name and product id
                isCurrentDeviceService |=   (currentSkyControllerService != null)
                                            && (deviceService != null)
                                            && (currentService != null)
                                            && (currentService.getDevice() == null)
                                            && (currentService.getName() != null)
                                            && currentService.getName().equals(deviceService.getName())
                                            && (currentService.getProductID() == deviceService.getProductID());

                // A skycontroller page counts as current under the same rule, using the current
                // skycontroller service and the skycontroller controller.
                boolean isCurrentSkyControllerDeviceService = (skyControllerDeviceService != null
                        && skyControllerDeviceService.equals(currentSkyControllerService)
                        && (currentSkyControllerDeviceController != null)
                        && (currentSkyControllerDeviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED));

                currentElementView.setIsCurrentDevice(isCurrentDeviceService || isCurrentSkyControllerDeviceService);
            }

            if (currentPage.getIconFileName() != null)
            {
                // The drawable resource name is the icon file name without its extension; for
                // example "device_005a.png" is looked up as "device_005a". getIdentifier returns 0
                // when no such drawable exists.
                int id = getResources().getIdentifier(currentPage.getIconFileName().substring(0, currentPage.getIconFileName().lastIndexOf('.')), "drawable", ARApplication.getAppContext().getPackageName());
                // A cached drawable was stored already themed, so the cached path only sets it and
                // skips the theme step.
                Drawable cached = cellImageCache.get(id, null);


                if (cached == null)
                {
                    if (id != 0)
                    {
                        currentElementView.setLeftImage(id);

                        // Device icons use the white theme and other pages use the blue theme. The
                        // themed result is cached under the resource id.
                        if(currentPage.isDevice())
                        {
                            currentElementView.setLeftImageTheme(ApplicationTheme.getSidebarLeftImageWhiteTheme());
                        }
                        else
                        {
                            currentElementView.setLeftImageTheme(ApplicationTheme.getSidebarLeftImageBlueTheme());
                        }
                        cellImageCache.append(id, currentElementView.getLeftImage().getThemedDrawable());
                    }
                    else
                    {
                        Log.e(TAG, "Error when setting cell image on : " + currentPage);
                    }
                }
                else
                {
                    currentElementView.getLeftImage().setThemedDrawable(cached);
                }
            }
        }
    }

    @Override
    public void onServicesDevicesListUpdated()
    {
        List<ARDiscoveryDeviceService> deviceList = this.getDeviceList();
        if(deviceList != null)
        {
            // Keeps in the ignore list only the services still being discovered, so a removed
            // device comes back once it disappears and is discovered again.
            discoveredDevicesToIgnore.retainAll(deviceList);
        }

        if (getARActivity() != null)
        {
            updateMenu();
        }
    }

    /**
     * Rebuild the devices section from the discovered devices, keeping the page of the current device.
     */
    private void updateMenu()
    {
        MainARActivity mainARActivity = (MainARActivity) getARActivity();
        if (mainARActivity == null)
            return;

        // The cache is emptied because the device pages and their icons are about to be replaced.
        cellImageCache.clear();
        if (ardiscoveryService != null)
        {
            List<ARDiscoveryDeviceService> deviceList = getDeviceList();

            ARMenuMutableSection devices = getDevices();
            if(devices != null)
            {
                ARMenuPage currentDevicePage = null;

                // Finds the page of the current device, or of the current skycontroller, before
                // the visible pages are discarded. The same page instance can then be put back,
                // keeping its state.
                if(currentService != null || currentSkyControllerService != null)
                {
                    for(ARMenuPage page : devices.getVisiblePages())
                    {
                        final Bundle extras = page.getExtras();

                        if (extras != null)
                        {
                            extras.setClassLoader(ARDiscoveryDeviceService.class.getClassLoader());

                            if((currentService != null && currentService.equals(extras.getParcelable(MNC_DEVICE_SERVICE)))
                                    || (currentSkyControllerService!= null && currentSkyControllerService.equals(extras.getParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE))))
                            {
                                currentDevicePage = page;
                                break;
                            }
                        }
                    }
                }

                // Only visible pages are removed from the section; pages that are not visible stay
                // in getPages(), where addPageToDeviceList reads its template by index.
                devices.getPages().removeAll(devices.getVisiblePages());
                devices.getVisiblePages().clear();

                // The current device's page is added back first, so it stays at the top of the
                // devices section.
                if(currentDevicePage != null)
                {
                    devices.addPage(currentDevicePage);
                }

                if(deviceList != null)
                {

                    // Add the current service
                    if((currentService != null) && (!deviceList.contains(currentService)))
                    {
                        addPageToDeviceList(devices, currentService, currentDevicePage);
                    }

                    for(ARDiscoveryDeviceService deviceService : deviceList)
                    {
                        if(!discoveredDevicesToIgnore.contains(deviceService))
                        {
                            addPageToDeviceList(devices, deviceService, currentDevicePage);
                        }
                    }
                }
            }

            // Rebuilds the other sections first, then the devices section. Each call ends in
            // setDataSource, which drops the previously queued rebuild, so the adapter is built
            // once from the final state.
            refreshAllListWithoutDevices();
            refreshDevicesList();

            if(mainNavigationListener != null)
            {
                mainNavigationListener.onRefreshDeviceList();
            }
            else
            {
                Log.e(TAG, "mainNavigationListener is null");
            }
        }
    }

    /**
     * Builds, or refreshes, the page for one discovered service using a template page from the
     * devices section. The current device page is reused and updated in place, but it is not added
     * again, since updateMenu has already added it.
     */
    private void addPageToDeviceList(ARMenuSection devicesSection, ARDiscoveryDeviceService deviceService, ARMenuPage currentDevicePage)
    {
        // Reads the template at the index of the welcome page enum within the devices section; its
        // langid, icon and name format are copied into the new page.
        ARMenuPage template = devicesSection.getPages().get(APPLICATION_SECTION_ARWELCOME_PAGES_ENUM.APPLICATION_SECTION_ARWELCOME_PAGE_ARWELCOME.getValue());
        int productid = deviceService.getProductID();
        ARMenuPage page;
        if((deviceService.equals(currentService) || deviceService.equals(currentSkyControllerService)) && (currentDevicePage != null))
        {
            page = currentDevicePage;
        }
        else
        {
            page = new ARMenuPage(deviceService.getName(), template.getLangid(), deviceService.getName(), template.getIconFileName());
        }
        if(template.getFormat() != null)
        {
            // The template format receives the product id as its argument; for example, a format
            // of "page_%d" with product id 5 gives the name "page_5".
            page.setName(String.format(template.getFormat(), productid));
        }
        page.setTitle(deviceService.getName());
        page.setPresent(true);
        page.setActive(true);
        page.setVisible(true);
        page.setIsDevice(true);
        page.setProductId(productid);

        // The icon name gets the default product's id as four lowercase hex digits. For example,
        // template "device.png" and id 0x5a give "device_005a.png". Products that share a default
        // product therefore share an icon.
        String newFileName = template.getIconFileName().substring(0, template.getIconFileName().lastIndexOf('.'));
        String newIconContent = template.getIconFileName().substring(template.getIconFileName().lastIndexOf('.') + 1);
        ARDISCOVERY_PRODUCT_ENUM defaultProduct = ARProductUtils.getDefaultProduct(ARDiscoveryService.getProductFromProductID(productid), true);
        int defaultProductID = ARDiscoveryService.getProductID(defaultProduct);


        page.seticonFileName(String.format("%s_%04x.%s", newFileName, defaultProductID, newIconContent));

        Bundle execInfo = new Bundle();

        // A skycontroller product stores its service under the skycontroller key and null under
        // the device key; other products do the reverse. onItemClick and the highlight check both
        // depend on this split.
        if (ARDiscoveryService.getProductFromProductID(deviceService.getProductID()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER)
        {
            execInfo.putParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE, deviceService);
            execInfo.putParcelable(MNC_DEVICE_SERVICE, null);

            page.setExtras(execInfo);
        }
        else
        {
            execInfo.putParcelable(MNC_DEVICE_SERVICE, deviceService);
            execInfo.putParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE, null);

            page.setExtras(execInfo);
        }

        // Every device page opens through the same welcome fragment and factory class names.
        page.setFragmentClassFromName("com.renrinix.freeflight3.ARWelcome.ARWelcome");
        page.setFactoryClassFromName("com.renrinix.freeflight3.ARWelcome.ARWelcome");

        ARMenuMutableSection devices = getDevices();

        if (devices != null)
        {
            page.setParent(devices);
            // Adds the page unless it is the reused current page.
            if((!deviceService.equals(currentService) && !deviceService.equals(currentSkyControllerService)) || (currentDevicePage == null))
            {
                devices.addPage(page);
            }
        }
    }

    public List<ARDiscoveryDeviceService> getDeviceList()
    {
        List<ARDiscoveryDeviceService> deviceList;
        // Returns null while the discovery service is not bound. Callers treat null as having no
        // list and skip the device steps.
        if (ardiscoveryService != null)
            deviceList = ardiscoveryService.getDeviceServicesArray();
        else
        {
            deviceList = null;
        }
        return deviceList;
    }

    /**
     * Recomputes which devices section pages are visible and refills its visible list, then
     * rebuilds every section from the menu manager's list.
     */
    public void refreshDevicesList()
    {
        List<ARMenusManager.ARMenuSection> allSections = ((MainARActivity)getARActivity()).getMenusManager().getaRMenuApplication().getSections();

        ARMenuMutableSection devicesSection = getDevices();

        if (devicesSection != null)
        {
            List<ARMenuSection> tempArrayList = new ArrayList<>();
            tempArrayList.add(devicesSection);

            // Visibility rules are first applied to the devices section on its own; the factory
            // checks below can only turn a page off.
            updateVisibility(tempArrayList);

            for (ARMenuPage page : devicesSection.getPages())
            {
                if (page.isPresent())
                {
                    boolean isVisible;
                    // Pages without an ARFactory keep the visibility just computed, and welcome
                    // pages are explicitly set to it again. Factory pages must also pass the
                    // factory's shouldVisible check with the extras built by createExtrasFromPage.
                    if ((page.getFactoryClass() == null) || !ARFactory.class.isAssignableFrom(page.getFactoryClass()))
                    {
                        if (page.getName() != null && page.getName().startsWith("ARWelcome"))
                        {
                            isVisible = page.isVisible();
                            page.setVisible(isVisible);
                        }
                    }
                    else
                    {
                        final Class<? extends ARFactory> factClass = page.getFactoryClass();

                        if (factClass != null)
                        {
                            try
                            {
                                ARFactory factClassObj  = factClass.newInstance();
                                Bundle extras = createExtrasFromPage(page);

                                isVisible = page.isVisible() && factClassObj.shouldVisible(extras);

                                page.setVisible(isVisible);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Visible pages are appended; updateMenu clears this list before it calls this
                    // method.
                    if (page.isVisible())
                    {
                        devicesSection.getVisiblePages().add(page);
                    }
                }
            }

        }

        // Uses the full section list from the menu manager, so the devices section keeps its
        // place.
        updateSections(allSections);
    }

    /**
     * Update the visibility of the pages of the given sections.
     *
     * @param aSectionsList
     *            sections list to updateVisibility
     */
    private void updateVisibility(final List<ARMenuSection> aSectionsList)
    {
        // Inputs read once for the whole pass: the resolved country code, the cached network
        // status, and whether the country is the US.
        final String countryCode = ElectricFrequencyResolver.getCountryCode(getContext());
        final Bundle networkStatus = ARApplication.getNetworkStatus();
        final boolean countryCodeIsUS = US_COUNTRY_CODE.equalsIgnoreCase(countryCode);
        final boolean isInternetReachable = networkStatus.getBoolean("IsInternetReachableIntentKey", false);

        // Update all menu section
        for (ARMenuSection sectionMenu : aSectionsList)
        {
            // Update all pages
            for (ARMenuPage page : sectionMenu.getPages())
            {
                if (page.isPresent())
                {
                    // Every present page starts hidden, and only the rules below can make it
                    // visible again. Pages that are not present are left unchanged.
                    page.setVisible(false);

                    // pages restricted to US are only handled in the US,
                    // or when the country is unknown and internet is not reachable
                    if (!page.isRestrictedToUS() || (page.isRestrictedToUS() && (countryCodeIsUS || (countryCode == null && !isInternetReachable))))
                    {
                        // if page has no defined products, its visibility depends on skycontroller mode, services and internet
                        if (page.getProducts() == null)
                        {
                            // Three modes. Running on a skycontroller shows pages marked
                            // skycontroller-only, or unmarked pages not marked connected-only.
                            // Being connected to a skycontroller shows connected-only pages, or
                            // pages with no connected mode that are not skycontroller-only. Other
                            // devices show pages with neither mark set to only. A page with both
                            // modes null is visible in all three cases.
                            boolean visibleOnSkyController = (page.getSkyControllerMode() == ARMenusManager.eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_ONLY ||
                                    (page.getSkyControllerMode() == null && page.getConnectedToSkyControllerMode() != ARMenusManager.eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_ONLY));
                            boolean visibleOnSkyControllerConnectedToDevice = page.getConnectedToSkyControllerMode() == ARMenusManager.eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_ONLY ||
                                    (page.getConnectedToSkyControllerMode() == null && page.getSkyControllerMode() != ARMenusManager.eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_ONLY);
                            boolean visibleOnOtherDevices = page.getSkyControllerMode() != ARMenusManager.eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_ONLY &&
                                    page.getConnectedToSkyControllerMode() != ARMenusManager.eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_ONLY;

                            boolean associatedWithAcademy = page.getNeedAcademyConnected() == ARMenusManager.eXML_ELEMENT_ACADEMY_CONNECTION.XML_ELEMENT_NEED_CONNECTION;
                            boolean needGooglePlayServices = page.getNeedGooglePlayServices() == ARMenusManager.eXML_ELEMENT_GOOGLE_PLAY_SERVICES.XML_ELEMENT_NEED_GOOGLE_PLAY_SERVICES;

                            if (visibleOnSkyController && DeviceUtils.isSkycontroller())
                            {
                                page.setVisible(true);
                            }

                            if (visibleOnSkyControllerConnectedToDevice && getCurrentSkyControllerService() != null)
                            {
                                page.setVisible(true);
                            }

                            if (visibleOnOtherDevices && !DeviceUtils.isSkycontroller() && getCurrentSkyControllerService() == null)
                            {
                                page.setVisible(true);
                            }

                            // Each filter below can only hide a page, never show one. A page that
                            // needs Play services is kept only when they report SUCCESS, and an
                            // academy page only while the user is signed in.
                            if (page.isVisible())
                            {
                                page.setVisible((needGooglePlayServices && GooglePlayServicesUtil.isGooglePlayServicesAvailable(ARApplication.getAppContext()) == ConnectionResult.SUCCESS) || !needGooglePlayServices );
                            }

                            if (page.isVisible())
                            {
                                page.setVisible((associatedWithAcademy && isAcademyUserSignin()) || !associatedWithAcademy);
                            }

                            // Update with internet
                            if (page.isVisible())
                            {
                                // Pages needing internet follow the matching network type; any
                                // other value leaves the page as it is.
                                switch (page.getInternet())
                                {
                                    case XML_ELEMENT_INTERNET_3G4G:
                                        page.setVisible(ARNetworkStatusReceiver.isInternet3GReachable());
                                        break;
                                    case XML_ELEMENT_INTERNET_WIFI:
                                        page.setVisible(ARNetworkStatusReceiver.isInternetWifiReachable());
                                        break;
                                    case XML_ELEMENT_INTERNET_ALL:
                                        page.setVisible(ARNetworkStatusReceiver.isInternetReachable());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        else
                        {
                            // if page has defined products,
                            // then its visibility depends on current service productid
                            // and need to have a current service.
                            if (currentService != null && (page.getProducts().size() != 0))
                            {
                                for (final ARDISCOVERY_PRODUCT_ENUM productPage : page.getProducts())
                                {
                                    if (ARDiscoveryService.getProductID(productPage) == currentService.getProductID())
                                    {
                                        page.setVisible(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if user is currently logged within Academy, from the shared preferences.
     *
     * @return true when user is signed in ; false otherwise.
     */
    public static boolean isAcademyUserSignin()
    {
        // Returns false when the key has never been written.
        return ARApplication.getAppContext().getSharedPreferences("ARACADEMY_SIGNIN_SHARED_PREFS", Context.MODE_PRIVATE).getBoolean("ARACADEMY_SIGNIN_SHARED_PREFS_LOGIN_STATUS_KEY", false);
    }

    public void refreshAllListWithoutDevices()
    {
        if (getARActivity() != null)
        {
            List<ARMenusManager.ARMenuSection> allSections = ((MainARActivity)getARActivity()).getMenusManager().getaRMenuApplication().getSections();
            // The devices section is found by its enum index, kept apart from the rest of this
            // pass, and put back at index 0 before the sections are rebuilt.
            ARMenuSection devicesSection = allSections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARDEVICES.getValue());

            // Remove "devices" section
            List<ARMenusManager.ARMenuSection> allSectionsWOutDevices = new ArrayList<>(allSections);
            allSectionsWOutDevices.remove(devicesSection);

            updateVisibility(allSectionsWOutDevices);

            // Update all menu section
            for (ARMenuSection sectionMenu : allSectionsWOutDevices)
            {
                // Each section's visible list is rebuilt from scratch in page order.
                sectionMenu.getVisiblePages().clear();

                // Update all pages
                for (ARMenuPage page : sectionMenu.getPages())
                {
                    boolean isVisible;
                    if (page.isPresent())
                    {
                        if ((page.getFactoryClass() != null) && ARFactory.class.isAssignableFrom(page.getFactoryClass()))
                        {
                            final Class<? extends ARFactory> factClass = page.getFactoryClass();

                            if (factClass != null)
                            {
                                try
                                {
                                    ARFactory factClassObj  = factClass.newInstance();
                                    Bundle extras = createExtrasFromPage(page);

                                    // Factory pages stay visible only if the factory's
                                    // shouldVisible agrees. The factory's shouldLock answer for
                                    // the current purchase inventory becomes the page's in-app
                                    // purchase flag, which makes decorateTableViewCell show a
                                    // lock.
                                    isVisible = page.isVisible() && factClassObj.shouldVisible(extras);
                                    page.setVisible(isVisible);

                                    isVisible = factClassObj.shouldLock(((MainARActivity) getARActivity()).getInAppPurchaseInventory());
                                    page.setInAppPurchase(isVisible);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (page.isVisible())
                        {
                            sectionMenu.getVisiblePages().add(page);
                        }
                    }
                }
            }

            // Restore "devices" section at first index
            allSectionsWOutDevices.add(0, devicesSection);

            updateSections(allSectionsWOutDevices);
        }
    }

    private void updateSections(List<ARMenuSection> aSectionsList)
    {
        // Replaces the section list and recomputes offsets, page maps and the adapter, in that
        // order, since each step reads the previous one.
        sections = new ArrayList<>(aSectionsList);

        updatePagePositionOffsets();
        createMapFromSections();
        setDataSource();
    }

    /**
     * Replaces the extra pages of the media section with the given list. The work is posted to the
     * UI thread because it changes adapter data.
     */
    public void updateMassStorageList(final List<ARMenuPage> aMassStorageList)
    {
        if (getARActivity() != null)
        {
            getARActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Activity activity = getActivity();
                    if (activity instanceof MainARActivity)
                    {
                        // Mass storage is in section MEDIA
                        ARMenuMutableSection massStorageMutableSection = (ARMenuMutableSection) ((MainARActivity)activity).getMenusManager().getaRMenuApplication().getSections().get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA.getValue());
                        ARMenuPage myGalleryPage = massStorageMutableSection.getPages().get(APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue());

                        // Remove previous mass storages
                        List<ARMenuPage> pagesToDelete = new ArrayList<>();
                        // Iterates over a copy because removePages changes the visible list. Every
                        // visible page except the gallery page instance is removed.
                        List<ARMenuPage> copy = new ArrayList<>(massStorageMutableSection.getVisiblePages());

                        for (ARMenuPage page : copy)
                        {
                            if (page != myGalleryPage)
                            {
                                pagesToDelete.add(page);
                            }
                        }

                        massStorageMutableSection.removePages(pagesToDelete);

                        // Insert new mass storages
                        if (aMassStorageList != null)
                        {
                            massStorageMutableSection.addPages(aMassStorageList);
                        }

                        refreshAllListWithoutDevices();
                    }
                }
            });
        }
    }

    public void updateUpdaterMenuTitle(final String updaterTitle)
    {
        ARMenuSection updaterSection = ((MainARActivity) getARActivity()).getMenusManager().getaRMenuApplication().getSections().get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER.getValue());
        if (updaterSection != null)
        {
            // Only the first page of the updater section is changed; its title is updated and the
            // sections are rebuilt.
            ARMenuPage menuPage  = updaterSection.getPages().get(0);
            menuPage.setTitle(updaterTitle);
            refreshAllListWithoutDevices();
        }
    }

    public void updateUpdaterMenu(final String productSoftwareVersion)
    {
        if (getARActivity() != null)
        {
            ARMenuSection updaterSection = ((MainARActivity) getARActivity()).getMenusManager().getaRMenuApplication().getSections().get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER.getValue());

            if (updaterSection != null)
            {
                ARMenuPage menuPage  = updaterSection.getPages().get(0);

                // Existing extras are kept, and the app files folder, the firmware version and
                // both current services are added or replaced.
                Bundle execInfo = menuPage.getExtras() ;
                if (execInfo == null)
                {
                    execInfo = new Bundle();
                }
                execInfo.putString(MNC_APP_PRIVATE_FOLDER, getActivity().getFilesDir().getAbsolutePath());
                execInfo.putString(MNC_DEVICE_SOFT_VERSION, productSoftwareVersion);
                execInfo.putParcelable(MNC_DEVICE_SERVICE, currentService);
                execInfo.putParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE, currentSkyControllerService);
                menuPage.setExtras(execInfo);

                refreshAllListWithoutDevices();
            }
        }
    }

    /**
     * Builds the Bundle handed to factories. The page's own extras come first, and keys set
     * afterwards replace theirs: page, current services, files folder, updater intent and state,
     * and the pro feature set of the current drone or fixed-wing controller.
     */
    private Bundle createExtrasFromPage(ARMenuPage page)
    {
        Bundle extras = new Bundle();
        if (page.getExtras() != null)
        {
            extras.putAll(page.getExtras());
        }
        extras.putParcelable(MNC_FRAGMENT_PAGE, page);
        extras.putParcelable(MNC_DEVICE_SERVICE, getCurrentService());
        extras.putParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE, getCurrentSkyControllerService());

        if (getActivity() != null)
        {
            extras.putString(MNC_APP_PRIVATE_FOLDER, getActivity().getFilesDir().getAbsolutePath());
            extras.putParcelable(MNC_UPDATE_CURRENT_PENDING_INTENT, getUpdaterIntent());
            extras.putInt(MNC_UPDATE_CURRENT_STATE, ((MainARActivity) getARActivity()).getUpdaterState());
        }

        MainARActivity mainActivity = (MainARActivity)getARActivity();
        if (mainActivity != null)
        {
            // Only these two controller types supply a pro feature set; for other controllers the
            // key is left out.
            DeviceController deviceController = mainNavigationListener.getDeviceController();
            if(deviceController instanceof ARDrone3DeviceController)
            {
                extras.putLong(MNC_DEVICE_PRO_FEATURES, ((ARDrone3DeviceController) deviceController).getProFeaturesSet());
            }
            else if(deviceController instanceof FixedWingDeviceController)
            {
                extras.putLong(MNC_DEVICE_PRO_FEATURES, ((FixedWingDeviceController) deviceController).getProFeaturesSet());
            }
        }

        return extras;
    }

    public PendingIntent getUpdaterIntent()
    {
        PendingIntent pendingIntent = null;
        Intent updaterServiceIntent = null;
        int generateIntentForAction = ((MainARActivity)getARActivity()).getUpdaterState();
        String firmwareVersion = ((MainARActivity) getARActivity()).getDeviceFirmwareVersion();

        // Only the updater state -1 builds a service intent; every other state leaves it null, and
        // the method then returns null.
        switch (generateIntentForAction)
        {
            case -1:
                // only this updater state builds a check-update intent
                updaterServiceIntent = new Intent("com.renrinix.freeflight3.ARUpdater.ARUpdaterService.CHECK_UPDATE");
                updaterServiceIntent.putExtra(MNC_APP_PRIVATE_FOLDER, getARActivity().getFilesDir().getAbsolutePath());
                updaterServiceIntent.putExtra(MNC_DEVICE_SOFT_VERSION, firmwareVersion);
                updaterServiceIntent.putExtra(MNC_DEVICE_SERVICE, currentService);
                updaterServiceIntent.putExtra(MNC_SKYCONTROLLER_DEVICE_SERVICE, currentSkyControllerService);
                break;
            default:
                break;
        }


        if (updaterServiceIntent != null)
        {
            // Uses request code 0 with FLAG_UPDATE_CURRENT, so each call reuses the same
            // PendingIntent and replaces its extras with the latest values.
            pendingIntent = PendingIntent.getService(getARActivity(), 0, updaterServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    @Override
    public void onItemClick(View view, final ARTableViewData element, final int position)
    {
        if (element instanceof ARMenuPage)
        {
            // The page is opened first; the listener hears about it only if the open succeeded.
            final boolean result = openElement((ARMenuPage) element, position);

            if (result && mainNavigationListener != null)
            {
                ARDiscoveryDeviceService serviceSelected;

                // In the case we are using a skycontroller ...
                serviceSelected = getSkyControllerServiceFromMenuPage((ARMenuPage) element);
                if(serviceSelected == null)
                {
                    serviceSelected = getServiceFromMenuPage((ARMenuPage) element);
                }
                // Only device pages notify the listener; other pages just open.
                if(element.isDevice())
                {
                    // Tell the listener that a Device has been selected by the user
                    mainNavigationListener.onServiceDidSelect(serviceSelected);
                }
            }
        }
        else
        {
            Log.e(TAG, "Data is not an ARMenuPage");
        }
    }


    /**
     * Select and open page.
     *
     * @param pageIndex index of the page in its section
     * @param sectionType index of the section
     * @param forceOpen open the page even if it is already selected
     * @param extra forced param to pass to the open page
     * @return true if cell is selected, false otherwise
     */
    public boolean selectPageInSection(final int pageIndex, final int sectionType, boolean forceOpen, Bundle extra)
    {
        boolean result = false;

        // Both the section index and the page index can be out of range; the
        // IndexOutOfBoundsException is swallowed, so the method then returns false.
        if (sections != null && pages != null)
        {
            try
            {
                final ARTableViewData newTableViewData = sections.get(sectionType);
                final List<ARTableViewData> pages = this.pages.get(newTableViewData);
                final Integer offset = pagesPositionOffsets.get(newTableViewData);

                if (pages != null)
                {
                    // The extra Bundle, when given, replaces the page's extras before the page is
                    // opened, so the target fragment receives it.
                    ARMenuPage page = (ARMenuPage) pages.get(pageIndex);
                    if (extra != null)
                        page.setExtras(extra);

                    // The list position is the section's first page offset plus the page index;
                    // for example, offset 4 and page 1 give position 5.
                    result = openElement(page, offset + pageIndex, forceOpen );
                }
            }
            catch (IndexOutOfBoundsException exception)
            {

            }
        }

        return result;
    }

    public boolean selectPageInSection(final int pageIndex, final int sectionType, boolean forceOpen)
    {
        return this.selectPageInSection(pageIndex, sectionType, forceOpen, null);
    }

    public boolean selectPageInSection(final int pageIndex, final int sectionType, Bundle extra)
    {
        return this.selectPageInSection(pageIndex, sectionType, false, extra);

    }

    public boolean selectPageInSection(final int pageIndex, final int sectionType)
    {
        return this.selectPageInSection(pageIndex, sectionType, false, null);
    }

    /**
     * Gives the list position of a page without opening it, or -1 when the section index is out of
     * range.
     */
    public int getPageInSectionPosition(final int pageIndex, final int sectionType)
    {
        int result = -1;

        if (sections != null && pages != null)
        {
            try
            {
                final ARTableViewData newTableViewData = sections.get(sectionType);
                final Integer offset = pagesPositionOffsets.get(newTableViewData);

                result = offset + pageIndex;

            }
            catch (IndexOutOfBoundsException exception)
            {

            }
        }

        return result;
    }

    public boolean selectPage(final ARMenuPage page)
    {
        // Always forces the open, even if the page is at the current position. The position comes
        // from the adapter, so the page must be in a visible list.
        return openElement(page, source.getPosition(page), true);
    }

    /**
     * Return the menu page associated to the service
     *
     * @param service
     *            : the selected service.
     * @param deviceKey
     *            the key where this service is.
     * @return the menu page associated to service.
     */
    public ARMenuPage getMenuPageFromService(final ARDiscoveryDeviceService service, String deviceKey)
    {
        ARMenuPage resultPage = null;
        ARMenuMutableSection devices = getDevices();
        if (devices != null)
        {
            for (ARMenuPage page : devices.getVisiblePages())
            {
                if ((service != null) && (page.getExtras().getParcelable(deviceKey) == service))
                {
                    resultPage = page;
                    break;
                }
            }
        }

        return resultPage;
    }

    /**
     * Return the device service stored in the page, may be null
     *
     * @param page
     *            : the ARMenuPage.
     * @return the device service of the page.
     */
    public ARDiscoveryDeviceService getServiceFromMenuPage(ARMenuPage page)
    {
        return page != null && page.getExtras() != null ? page.getExtras().<ARDiscoveryDeviceService> getParcelable(MNC_DEVICE_SERVICE) : null;

    }

    /**
     * Return the skycontroller service selected, may be null
     *
     * @param page
     *            : the ARMenuPage.
     * @return the skycontroller service selected.
     */
    public ARDiscoveryDeviceService getSkyControllerServiceFromMenuPage(ARMenuPage page)
    {
        return page != null && page.getExtras() != null ? page.getExtras().<ARDiscoveryDeviceService> getParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE) : null;

    }

    /**
     * Selects and checks the page's row without opening anything. Returns false when the adapter
     * has no position for the page.
     */
    public boolean setPageSelected(final ARMenuPage page)
    {
        boolean result = true;
        int position =   source.getPosition(page);
        if (position >= 0)
        {
            listView.setSelection(position);
            listView.setItemChecked(position, true);
            previousPosition = position;
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Asks whether to go back to the welcome page after a device connection change. The last
     * opened factory is asked when there is one; otherwise the center fragment is asked. If there
     * is no center fragment, the answer is true.
     */
    @Override
    public boolean returnWelcomeOnDeviceConnectionChanged(int productId)
    {
        boolean result;

        if (previousFactory == null)
        {
            ARFragment arFragment = getARActivity() != null ? getARActivity().getCenterFragment() : null;

            // open welcome if it cannot be checked by the fragment
            result = arFragment == null || arFragment.returnWelcomeOnDeviceConnectionChanged(productId);
        }
        else
        {
            result = previousFactory.returnWelcomeOnDeviceConnectionChanged(productId);
        }

        return result;
    }


    public void openMediaFragment()
    {
        // Opens the media section page at the index equal to the value of the pages enum's MAX
        // entry.
        selectPageInSection(APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_MAX.getValue(),
                APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA.getValue());
    }


    public void openMassStorageFragment()
    {
        // Same as openMediaFragment, but one index further; an index outside the section makes
        // selectPageInSection return false.
        selectPageInSection(APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_MAX.getValue() + 1,
                APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA.getValue());

    }

    public boolean openElement(final ARMenuPage page, final int position)
    {
        return openElement(page, position, false);
    }

    /**
     * Opens a page and returns whether it was handled. Clicking the row already selected without
     * forceOpenPage only closes the drawers and returns true. A successful open closes the
     * drawers, selects the row and records the position and factory.
     */
    public boolean openElement(final ARMenuPage page, final int position, boolean forceOpenPage)
    {
        final ARActivity act = getARActivity();
        boolean result = false;

        if ((act != null) && (page != null))
        {
            Class<? extends ARFragment> fClass = page.getFragmentClass();
            Class<? extends Activity> aClass = page.getActivityClass();
            ARFactory factClassObj = null;

            ARFragment centerFragment = act.getCenterFragment();
            // A center fragment that manages several layers gets the page first. If it handles it,
            // result is already true and the open routes below are skipped, and previousFactory
            // then becomes null.
            if (centerFragment != null && centerFragment.isAdded() && (centerFragment instanceof MultiFragmentController))
            {
                result = ((MultiFragmentController) centerFragment).openElement(page);
            }

            if(forceOpenPage || (previousPosition != position))
            {
                // A device page whose current owner says not to return to the welcome page is
                // treated as handled. The current factory is kept and only the title changes.
                if (page.isDevice() && !returnWelcomeOnDeviceConnectionChanged(page.getProductId()))
                {
                    result = true;
                    factClassObj = previousFactory;

                    setActionBarTitle(act, page);
                }

                if (!result)
                {
                    Class<? extends ARFactory> factClass = page.getFactoryClass();
                    Bundle extras = createExtrasFromPage(page);

                    if (factClass != null)
                    {
                        try
                        {
                            if (page.getExtras() != null)
                            {
                                // Page extras are applied again over the Bundle built by
                                // createExtrasFromPage, so on this path the page's own values win
                                // over the current services.
                                extras.putAll(page.getExtras());
                            }

                            factClassObj  = factClass.newInstance();

                            // Both checks return false directly, leaving the drawers open and the
                            // selection unchanged: a blacklisted version shows an alert, and a
                            // locked purchase starts the purchase flow.
                            if(factClassObj.shouldLockOnBlacklistedVersion() && ((MainARActivity)act).displayBlacklistAlertIfNeeded())
                            {
                                return false;
                            }

                            if(page.isInAppPurchase() && factClassObj.shouldLock(((MainARActivity)act).getInAppPurchaseInventory()))
                            {
                                ((MainARActivity) act).startPurchase(factClassObj.getInAppIdentifier());
                                return false;
                            }

                            final Inventory inventory = ((MainARActivity)act).getInAppPurchaseInventory();
                            factClassObj.setInAppPurchaseInventory(inventory);

                            // A factory either returns a fragment, which replaces the center
                            // fragment, or asks for a URL. The URL opens in an activity only when
                            // one can handle the intent, and the result stays false in that case.
                            MultiFragmentController fragment = factClassObj.instantiateMultiLayerFragment(extras);


                            if (fragment != null)
                            {

                                setActionBarTitle(act, page);

                                act.setCenterFragment(fragment);

                                result = true;
                            }
                            else if (factClassObj.shouldOpenUrl())
                            {

                                Uri uri = Uri.parse(factClassObj.getUrl());
                                Intent webFragmentIntent = new Intent(Intent.ACTION_VIEW, uri);
                                if (webFragmentIntent.resolveActivity(ARApplication.getAppContext().getPackageManager()) != null)
                                {
                                    getARActivity().startActivity(webFragmentIntent);
                                }
                            }

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (fClass != null)
                    {
                        try
                        {
                            // Pages with only a fragment class get a new instance with the merged
                            // extras as arguments.
                            ARFragment fragment = fClass.newInstance();

                            if (page.getExtras() != null)
                            {
                                extras.putAll(page.getExtras());
                            }

                            fragment.setArguments(extras);

                            setActionBarTitle(act, page);
                            act.setCenterFragment(fragment);

                            result = true;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (aClass != null)
                    {

                        // Pages with only an activity class start that activity with the merged
                        // extras and count as opened.
                        Intent intent = new Intent(act, aClass);


                        if (page.getExtras() != null)
                        {
                            extras.putAll(page.getExtras());
                        }

                        intent.putExtras(extras);

                        startActivity(intent);

                        result = true;
                    }
                    else
                    {
                        Log.e(TAG, "No fragment nor activity for page " + page.getName());
                    }
                }


                // On success the chosen row is checked and remembered; previousFactory stays null
                // on the fragment and activity routes.
                if (result)
                {
                    act.closeDrawers();
                    listView.setSelection(position);
                    listView.setItemChecked(position, true);
                    previousPosition = position;
                    previousFactory = factClassObj;
                }
            }
            else
            {
                act.closeDrawers();

                result = true;
            }
        }

        return result;
    }

    /**
     * Uses the page's langid as the name of a string resource. getResources needs the fragment to
     * be attached, so the lookup only runs when isAdded is true. When no resource is found, the
     * page title is used.
     */
    private void setActionBarTitle(@NonNull ARActivity arActivity, @NonNull ARMenuPage page)
    {
        int id = 0;

        if(page.getLangid() != null && isAdded() )
        {
            id = getResources().getIdentifier(page.getLangid(), "string", ARApplication.getAppContext().getPackageName());
        }

        if (id != 0)
        {
            arActivity.setTitle(getResources().getString(id));
        }
        else
        {
            arActivity.setTitle(page.getTitle());
        }

    }

    public ARDiscoveryDeviceService getCurrentService()
    {
        return currentService;
    }

    public ARDiscoveryDeviceService getCurrentSkyControllerService()
    {
        return currentSkyControllerService;
    }

    /**
     * Stores the skycontroller service, then refreshes every page that has a name format, outside
     * mutable sections. Each gets new extras with both services, is made visible and active, and
     * is marked present according to its factory's isPresent check on the current device service.
     */
    public void setCurrentSkyControllerService(ARDiscoveryDeviceService skyControllerService)
    {
        Log.w(TAG, "setCurrentSkyControllerService: " + skyControllerService);
        currentSkyControllerService = skyControllerService;
        if (getARActivity() != null)
        {
            List<ARMenuSection> sections = ((MainARActivity)getARActivity()).getMenusManager().getaRMenuApplication().getSections();
            for(ARMenuSection section : sections)
            {
                if(!(section instanceof ARMenuMutableSection))
                {
                    for(ARMenuPage page : section.getPages())
                    {
                        if (page.getFormat() != null)
                        {
                            Bundle extras = new Bundle();
                            extras.putParcelable(MNC_DEVICE_SERVICE, currentService);
                            extras.putParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE, currentSkyControllerService);

                            page.setExtras(extras);
                            page.setVisible(true);
                            page.setActive(true);
                            if (page.getFactoryClass() != null)
                            {
                                try
                                {
                                    ARFactory factClassObj  = page.getFactoryClass().newInstance();
                                    page.setPresent(factClassObj.isPresent(currentService));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
            }

            refreshAllListWithoutDevices();
        }
    }

    /**
     * Hides the service until discovery stops reporting it, then rebuilds the menu. A null
     * argument does nothing.
     */
    public void removeService(ARDiscoveryDeviceService deviceService)
    {
        if(deviceService != null)
        {
            discoveredDevicesToIgnore.add(deviceService);
            updateMenu();
        }
    }

    public void setCurrentService(ARDiscoveryDeviceService service)
    {
        List<ARDiscoveryDeviceService> deviceServiceList = this.getDeviceList();

        // Computed before the assignment. Example: current A set to null while A is still
        // discovered gives false, because A's page remains; if A is gone it gives true. Setting B
        // while nothing was current gives true. Setting the same instance gives false.
        boolean needToUpdate = service != currentService
                            && ((service == null && deviceServiceList != null && !deviceServiceList.contains(currentService)) || currentService == null);

        currentService = service;

        if (getARActivity() != null)
        {
            if (needToUpdate)
            {
                updateMenu();
            }

            int nServices;
            if (currentService != null)
                nServices = 1;
            else
                nServices = 0;
            for (ARTableViewData section : sections)
            {
                if ((section != null) && (section instanceof ARMenuSection) && !(section instanceof ARMenuMutableSection))
                {
                    ARMenuSection currentSection = (ARMenuSection) section;
                    for (ARMenuPage page : currentSection.getPages())
                    {
                        // Pages with a format are renamed from the current product id. For
                        // example, "page_%d" with product 5 gives "page_5". Without a service, the
                        // name becomes the factory class's toString. The extras, visibility,
                        // active state and presence are then refreshed as in
                        // setCurrentSkyControllerService.
                        if (page.getFormat() != null)
                        {
                            if (nServices == 1)
                                page.setName(String.format(page.getFormat(), currentService.getProductID()));
                            else if (page.getFactoryClass() != null)
                                page.setName(page.getFactoryClass().toString());

                            final Bundle extras = new Bundle();
                            extras.putParcelable(MNC_DEVICE_SERVICE, currentService);
                            extras.putParcelable(MNC_SKYCONTROLLER_DEVICE_SERVICE, currentSkyControllerService);

                            page.setExtras(extras);
                            page.setVisible(true);
                            page.setActive(true);
                            if (page.getFactoryClass() != null)
                            {
                                try
                                {
                                    ARFactory factClassObj = page.getFactoryClass().newInstance();
                                    page.setPresent(factClassObj.isPresent(currentService));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
            }

            // A new non-null service also resets the piloting section in the menu application.
            if(service != null && getActivity() instanceof MainARActivity)
            {
                ((MainARActivity) getActivity()).getMenusManager().getaRMenuApplication().resetPilotingSection();
            }

            refreshAllListWithoutDevices();
        }
    }


    /**
     * With -1 stored, the next openElement call opens the page instead of just closing the
     * drawers.
     */
    public void resetPreviousPosition()
    {
        previousPosition = -1;
    }

    public ARMenuMutableSection getDevices()
    {
        // The devices section is taken by its enum index and cast to a mutable section. Before the
        // sections exist this returns null, and callers then skip the device work.
        ARMenuMutableSection result = null;

        if (sections != null)
        {
            ARMenuSection devices = (ARMenuSection) sections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARDEVICES.getValue());
            result = (ARMenuMutableSection) devices;
        }

        return result;
    }

    public void setMainNavigationListener(MainNavigationListener aMainNavigationListener)
    {
        mainNavigationListener = aMainNavigationListener;
    }

    public void requestFocusOnListView()
    {
        if(listView != null)
        {
            listView.requestFocus();
        }
    }

    public void requestFocusOnCell()
    {
        // Focuses the selected row's view if the list has one; listView must already exist here.
        View selectedListItem = listView.getSelectedView();
        if(selectedListItem != null)
        {
            selectedListItem.requestFocus();
        }
    }

    /**
     * Starts BLE discovery; nothing happens while the discovery service is not bound.
     */
    public void startScan()
    {
        if(ardiscoveryService != null)
            ardiscoveryService.startBLEDiscovering();
    }

    public void stopScan()
    {
        if(ardiscoveryService != null)
            ardiscoveryService.stopBLEDiscovering();
    }

    /**
     * Returns the remembered list position, -1 when no page has been opened.
     */
    public int getPosition() {
        return previousPosition;
    }
}
