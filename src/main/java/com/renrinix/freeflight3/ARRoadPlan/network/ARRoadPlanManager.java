/*
 * Keeps road plan scripts on the phone and in sync with a connected JumpingSumoDeviceController.
 * Each script is stored as a "<uuid>" file plus a "<uuid>_metadata" JSON file under the app's
 * private "roadplans_scripts" directory, and both are mirrored in two concurrent maps keyed by
 * uuid, one for metadata and one for timeline actions. At construction a thread loads both maps
 * from disk. Once an activity is set, local broadcasts drive the device flow: a metadata list
 * makes SyncScripts fetch newer or missing scripts over FTP. When a play request is answered with
 * NO_SUCH_SCRIPT, the script is uploaded, and the device's upload notification then triggers the
 * play request again, with currentUuid linking these steps.
 */
package com.renrinix.freeflight3.ARRoadPlan.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonReader;
import android.util.Log;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_DOWNLOADER_RESUME_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_UPLOADER_RESUME_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferDownloader;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferDownloaderCompletionListener;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferDownloaderProgressListener;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferManager;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferUploader;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferUploaderCompletionListener;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferUploaderProgressListener;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arroadplan.ARRoadPlanInstruction;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.ARRoadPlan.utils.Utils;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.ARProductUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that passes itself as every progress and completion listener to the SDK downloader and
 * uploader, and as the delegate of its metadata broadcast receiver.
 */
public class ARRoadPlanManager implements ARDataTransferUploaderProgressListener,
        ARDataTransferUploaderCompletionListener,
        ARDataTransferDownloaderProgressListener,
        ARDataTransferDownloaderCompletionListener, NotificationDictionaryReceiverDelegate {

    private static final String TAG = ARRoadPlanManager.class.getSimpleName();

    /**
     * Port 21 is the standard FTP control port, used by every initWifiFtp call here.
     */
    private static final int DEVICE_PORT = 21;

    /**
     * Subdirectory of getFilesDir holding each script as a file named by its bare uuid, next to a
     * "<uuid>_metadata" JSON file.
     */
    private static final String PATH_OF_SCRIPTS = "roadplans_scripts";

    /**
     * Reset to null by dispose, so the next getInstance builds a fresh manager, and that manager
     * reloads everything from disk.
     */
    private static ARRoadPlanManager mInstance = null;
    
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the first
     * getInstance call has to run on a thread with a Looper; runnables posted here run on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Stateful SDK parser and builder shared by every method: getARRoadPlanInstructions returns
     * the result of the last buildFromString_JSSTree call, so those two calls must stay paired
     * without another parse in between.
     */
    private com.renrinix.arsdk.arroadplan.ARRoadPlanManager arRoadPlanManager = new com.renrinix.arsdk.arroadplan.ARRoadPlanManager();

    //metadata of the scripts, by uuid
    private ConcurrentHashMap<String, RoadPlanScriptMetadata> mHashUuidNames;
    /**
     * Timeline actions per uuid, filled by runnables posted from getLocalScripts and by
     * updateScript, and read when a script must be rebuilt for upload.
     */
    private ConcurrentHashMap<String, ArrayList<ARTimelineAction>> mHashUuidTimeLineActions;


    /**
     * Null means not registered; unRegisterReceiver sets it back to null so that registerReceiver
     * creates a new one.
     */
    private BroadcastReceiver deviceControllerConnectionReceiver;
    private NotificationDictionaryReceiver mMetadataListBroadcastReceiver;

    /**
     * Only one listener is kept; each set replaces the previous one, and dispose clears it.
     */
    private OnMetaDataListChangedListener mListener;

    /**
     * Source of the device controller, the connected product and the current discovery service; it
     * is null before setARActivity and after dispose, which turns the device operations into
     * no-ops.
     */
    private ARActivity mARActivity;

    /**
     * The uuid last sent to play or upload, read back when the upload completes and when the
     * device reports the upload or a missing script.
     */
    private String currentUuid;

    /**
     * Metadata must be loaded first, because getLocalScripts only looks for the script files whose
     * uuids are already keys in mHashUuidNames.
     */
    private class LoadLocalScriptsMetadata extends Thread {
        public void run() {
            getLocalMetadata();
            getLocalScripts();
        }
    }

    /**
     * Only sends the request; the device's answer comes back as a broadcast that reaches
     * onNotificationDictionaryChanged.
     */
    private class SyncScriptsMetadata extends Thread {
        public void run() {
            JumpingSumoDeviceController deviceController = getJSController();
            if(deviceController != null) {
                deviceController.userRequestAskAllScriptsMetadata();
            }
        }
    }

    /**
     * Takes one Bundle mapping each uuid to a metadata bundle, decides which scripts are missing
     * or newer on the device, and downloads them off the main thread.
     */
    private class SyncScripts extends AsyncTask<Bundle, Void, Void> {
        @Override
        protected Void doInBackground(Bundle... params) {

            // With no argument or more than one, the task does nothing and the listener is not
            // called.
            if((params != null) && (params.length == 1)){

                List<RoadPlanScriptMetadata> needSyncMetaDataList = new ArrayList<RoadPlanScriptMetadata>();

                synchronized (params[0])
                {

                    // The key set is copied first so the loop does not iterate the live keys of
                    // the bundle.
                    CopyOnWriteArrayList<String> keys = new CopyOnWriteArrayList<String>();
                    keys.addAll(params[0].keySet());

                    //parse all metadata
                    for (String uuid : keys) {
                        Log.d(TAG, "getting metadata to know if we must download");
                        Bundle metadataBundle = params[0].getBundle(uuid);
                        String name = metadataBundle.getString("JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationNameKey");
                        // Missing version and lastModified values read as 0.
                        byte version = metadataBundle.getByte("JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationVersionKey", (byte) 0);
                        String product = metadataBundle.getString("JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationProductKey");
                        long lastModified = metadataBundle.getLong("JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationLastModifiedKey", 0);

                        RoadPlanScriptMetadata metadata = new RoadPlanScriptMetadata(uuid, name, version, product, lastModified);

                        Log.d(TAG, "GoT uuid: " + uuid + " name: " + name);
                        // A known script is fetched only when the device copy is newer, e.g. local
                        // lastModified 100 against remote 120 adds it, while 120 against 120 or
                        // 100 skips it.
                        if (mHashUuidNames.containsKey(uuid)) {
                            Log.d(TAG, "lastModified from metadata: " + lastModified);
                            Log.d(TAG, "lastModified from hash: " + mHashUuidNames.get(uuid).lastModified);
                            if (mHashUuidNames.get(uuid).lastModified < lastModified) {
                                //need to update the script
                                needSyncMetaDataList.add(metadata);
                            }
                        } else {
                            Log.d(TAG, "Download script because not on the phone");
                            Log.d(TAG, "mHashUuidNames size: " + mHashUuidNames.size());
                            needSyncMetaDataList.add(metadata);
                        }
                    }
                }

                // Set only when at least one download succeeds, so a sync where nothing succeeds
                // does not notify the listener.
                boolean needSync = false;
                if (!needSyncMetaDataList.isEmpty()) {
                    for (RoadPlanScriptMetadata metadata : needSyncMetaDataList) {
                        // downloadScript blocks until the FTP transfer ends and reloads the maps
                        // from disk; on success the entry is then replaced by the metadata object
                        // built from the bundle.
                        if (downloadScript(metadata)) {
                            mHashUuidNames.put(metadata.uuid, metadata);
                            needSync = true;
                        }
                    }
                }

                if(needSync && (mListener != null))
                {
                    Log.d(TAG,"call onMetadataListChanged");
                    mListener.onMetadataListChanged(mHashUuidNames, mHashUuidTimeLineActions);
                }
            }
            return null;
        }
        
    }

    /**
     * Lazy creation; the first call also starts the background load of local scripts.
     */
    public static ARRoadPlanManager getInstance() {
        Log.d(TAG, "getting instance");
        if (mInstance == null) {
            mInstance = new ARRoadPlanManager();
        }
        return mInstance;
    }

    private ARRoadPlanManager() {

        mHashUuidNames = new ConcurrentHashMap<String, RoadPlanScriptMetadata>();
        mHashUuidTimeLineActions = new ConcurrentHashMap<String, ArrayList<ARTimelineAction>>();

        // Loading runs on its own thread, so the maps may still be empty right after getInstance
        // returns.
        new LoadLocalScriptsMetadata().start();
    }

    /**
     * A null activity is ignored and keeps the current one. A new activity triggers a metadata
     * request, and receivers are unregistered before registering again so repeated calls do not
     * stack duplicate registrations.
     */
    public void setARActivity(ARActivity arActivity) {

        if(mARActivity != null && (mARActivity != arActivity))
        {
            // Only logs; the activity is still replaced below.
            Log.e(TAG,"Forget to call dispose function !!! ");
        }

        if (arActivity != null) {
            mARActivity = arActivity;
            new SyncScriptsMetadata().start();
            unRegisterReceiver();
            registerReceiver();
        }
    }

    /**
     * Returns null unless the activity is a MainARActivity whose current controller is a
     * JumpingSumoDeviceController.
     */
    private JumpingSumoDeviceController getJSController()
    {
        JumpingSumoDeviceController mDeviceController = null;
        if(mARActivity != null && mARActivity instanceof MainARActivity) {
            DeviceController controller = ((MainARActivity) mARActivity).getDeviceController();
            if (controller != null && controller instanceof JumpingSumoDeviceController) {
                mDeviceController = (JumpingSumoDeviceController) controller;
            }
        }
        return mDeviceController;
    }


    /**
     * Passes null to getCurrentConnectedProduct when the activity is not a MainARActivity.
     */
    private ARDISCOVERY_PRODUCT_ENUM getJSProduct()
    {
        MainARActivity mainARActivity = null;
        if(mARActivity != null && mARActivity instanceof MainARActivity) {
            mainARActivity = (MainARActivity) mARActivity;
        }
        return ARProductUtils.getCurrentConnectedProduct(mainARActivity);
    }

    /**
     * Each receiver is created and registered only while its field is null, so calling this twice
     * registers nothing new.
     */
    private void registerReceiver()
    {
        //register to device controller
        if(mMetadataListBroadcastReceiver == null)
        {
            // The metadata-list action and the generic dictionary-changed action both reach
            // onNotificationDictionaryChanged through this receiver.
            mMetadataListBroadcastReceiver = new NotificationDictionaryReceiver(this);

            IntentFilter mMetadataListIntentFilter = new IntentFilter("JumpingSumoDeviceControllerRoadPlanStateAllScriptsMetadataChangedNotification");
            mMetadataListIntentFilter.addAction("DeviceControllerNotificationDictionaryChanged");

            LocalBroadcastManager.getInstance(ARApplication.getAppContext()).registerReceiver(mMetadataListBroadcastReceiver, mMetadataListIntentFilter);
            Log.d(TAG, "register mMetadataListBroadcastReceiver...");
        }

        // A controller start asks the device for its script metadata again; a stop is only logged.
        if(deviceControllerConnectionReceiver == null) {
            deviceControllerConnectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("DeviceControllerDidStartNotification")) {
                        Log.d(TAG, "onReceive didstart");
                        new SyncScriptsMetadata().start();
                    } else {
                        Log.d(TAG, "onReceive didstop");
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter("DeviceControllerDidStartNotification");
            intentFilter.addAction("DeviceControllerDidStopNotification");

            LocalBroadcastManager.getInstance(ARApplication.getAppContext()).registerReceiver(deviceControllerConnectionReceiver, intentFilter);
            Log.d(TAG, "register deviceControllerConnectionReceiver...");
        }
    }

    /**
     * Unregisters and nulls both receivers; fields already null are skipped, so calling it twice
     * is harmless.
     */
    private void unRegisterReceiver()
    {
        if(mMetadataListBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ARApplication.getAppContext()).unregisterReceiver(mMetadataListBroadcastReceiver);
            mMetadataListBroadcastReceiver = null;
            Log.d(TAG, "unregister mMetadataListBroadcastReceiver...");
        }

        if(deviceControllerConnectionReceiver != null) {
            LocalBroadcastManager.getInstance(ARApplication.getAppContext()).unregisterReceiver(deviceControllerConnectionReceiver);
            deviceControllerConnectionReceiver = null;
            Log.d(TAG, "unregister deviceControllerConnectionReceiver...");
        }
    }

    /**
     * get scripts metadata from internal file
     */
    private void getLocalMetadata() {

        // The directory is created when missing so that listFiles below has a directory to list.
        File dir = new File(ARApplication.getAppContext().getFilesDir() + File.separator + PATH_OF_SCRIPTS);
        if(!dir.isDirectory())
        {
            dir.mkdir();
        }

        File[] files = dir.listFiles();
        for (File file : files) {
            // A new object for each file, so keys missing from one file keep the constructor
            // defaults rather than values from another file.
            RoadPlanScriptMetadata metadata = new RoadPlanScriptMetadata("", "", (byte) 0, "", 0);
            // Only metadata files are parsed here; script files, named by their bare uuid, are
            // read by getLocalScripts.
            if (file.getName().endsWith("_metadata")) { // metadata file

                Log.d(TAG, "file name: " + file.getName());
                try {
                    FileReader fileReader = new FileReader(file);
                    JsonReader reader = new JsonReader(fileReader);
                    reader.beginObject();
                    // Leniency applies from here on, after the opening brace has been read.
                    reader.setLenient(true);

                    while (reader.hasNext()) {
                        String name = reader.nextName();

                        if (name.equals("name")) {
                            Log.d(TAG, "name found");
                            metadata.name = reader.nextString();
                        } else if (name.equals("uuid")) {
                            Log.d(TAG, "uuid found");
                            metadata.uuid = reader.nextString();
                        } else if (name.equals("version")) {
                            // Version is narrowed to a byte, keeping the low 8 bits, e.g. 300
                            // becomes 44.
                            metadata.version = (byte) reader.nextInt();
                        } else if (name.equals("product")) {
                            metadata.product = reader.nextString();
                        } else if (name.equals("firstCreated")) {
                            metadata.firstCreated = reader.nextLong();
                        } else if (name.equals("lastModified")) {
                            Log.d(TAG, "lastModified found");
                            metadata.lastModified = reader.nextLong();
                        } else if (name.equals("zoom")) {
                            metadata.zoom = (float)reader.nextDouble();
                        } else if (name.equals("xOffset")) {
                            metadata.xOffset = (float)reader.nextDouble();
                        } else if (name.equals("yOffset")) {
                            metadata.yOffset = (float)reader.nextDouble();
                        }
                    }

                    Log.d(TAG, "metadata: " + metadata);
                    reader.endObject();
                    reader.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The entry is keyed by the uuid read from the file and is stored even when
                // reading threw, with the fields read before the failure. Entries are added or
                // replaced here, never removed.
                mHashUuidNames.put(metadata.uuid, metadata);
            }
        }

    }

    /**
     * get scripts from internal storage
     */
    private void getLocalScripts() {
            Log.d(TAG,"begin");

            // open <uuid> file find the corresponding script
            for (final String uuid : mHashUuidNames.keySet()) {
                File scriptFile = new File(ARApplication.getAppContext().getFilesDir() + File.separator + PATH_OF_SCRIPTS + File.separator + uuid);

                Log.d(TAG, "getting script with uuid: " + uuid);

                if (scriptFile.exists()) {
                    Log.d(TAG, "script exists");

                    String result = "";

                    FileInputStream fileInputStream = null;

                    try {
                        fileInputStream = new FileInputStream(scriptFile);

                        // Reads one byte at a time while available() reports more, and each byte
                        // becomes one char of the string.
                        while (fileInputStream.available() > 0) {
                            char current = (char) fileInputStream.read();
                            result += String.valueOf(current);
                        }
                    } catch (Exception e) {
                        Log.d("TourGuide", e.toString());
                    } finally {
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }

                    // Parsing runs on the calling thread through the shared parser, and the
                    // instruction list is captured right away before another parse can replace it.
                    arRoadPlanManager.buildFromString_JSSTree(result);
                    final ArrayList<ARRoadPlanInstruction> instructionList = arRoadPlanManager.getARRoadPlanInstructions();
                    Log.d(TAG, "arRoadPlanManager.getARRoadPlanInstructions().size(): " + instructionList.size());

                    // The timeline conversion and the map update are posted to the handler, so
                    // onMetadataListChanged below may fire before these entries are added.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The conversion and the map update run on the handler's thread, so a
                            // dispose that clears the handler drops pending conversions.
                            final ArrayList<ARTimelineAction> timeLineActionList = Utils.getTimeLineActionList(instructionList);

                            mHashUuidTimeLineActions.put(uuid,timeLineActionList);
                        }
                    });
                }
            }

            if(mListener != null)
            {
                mListener.onMetadataListChanged(mHashUuidNames,mHashUuidTimeLineActions);
            }

        Log.d(TAG, "done");
    }

    /**
     * Returns the live map, so callers see later additions and removals.
     */
    public ConcurrentHashMap<String, RoadPlanScriptMetadata> getMetadata() {
        return mHashUuidNames;
    }

    /**
     * Also the live map; entries may appear later, when posted conversions run.
     */
    public ConcurrentHashMap<String, ArrayList<ARTimelineAction>> getTimelineActionList() {
        return mHashUuidTimeLineActions;
    }

    public void setOnMetadataListChangedListener(OnMetaDataListChangedListener listener) {
        mListener = listener;
    }

    /**
     * download script with uuid from js wifi to android phone
     *
     * @param script metadata of the script to download
     * @return true if the script was downloaded, false else
     */
    public boolean downloadScript(RoadPlanScriptMetadata script) {

        // Returns false without touching the network unless a controller exists and the product's
        // default is ARDISCOVERY_PRODUCT_JS.
        JumpingSumoDeviceController deviceController = getJSController();
        ARDISCOVERY_PRODUCT_ENUM product = getJSProduct();
        if ((deviceController != null) && (ARProductUtils.getDefaultProduct(product) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS)) {
            Log.d(TAG, "downloadScript: " + script.name);
            ARBundle mDictionnary = deviceController.getNotificationDictionary();

            File outDir = new File(ARApplication.getAppContext().getFilesDir() + File.separator + PATH_OF_SCRIPTS);

            if (!outDir.isDirectory()) {
                outDir.mkdir();
            }

            // The uuid comes from the device and becomes a local file name, so both target files
            // must resolve directly inside outDir. For example, "../x" resolves to the files
            // directory itself and "a/b" to outDir/a, and both are refused.
            if ((script.uuid == null) || !isFileOfDir(outDir, script.uuid) || !isFileOfDir(outDir, script.uuid + "_metadata")) {
                Log.e(TAG, "Invalid script uuid: " + script.uuid);
                return false;
            }

            // find ip to use
            // download json file with name = uuid
            try {

                // A new FTP utility per call, initialised only after the IP and the notification
                // dictionary are known.
                ARUtilsManager utilsManager = new ARUtilsManager();
                String ip = getProductIP();
                if((ip != null) && (!ip.isEmpty()) && (mDictionnary != null)) {
                    Log.d(TAG, "ip: " + ip);
                    // Connects as "anonymous" with an empty password.
                    utilsManager.initWifiFtp(ip, DEVICE_PORT, "anonymous", "");

                    // The two dictionaries share mass storage id keys: the info one gives plugged,
                    // internal and id, and the state one gives the storage name used in the remote
                    // path.
                    Bundle notificationInfoBundle = mDictionnary.getBundle("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
                    Bundle notificationBundle = mDictionnary.getBundle("DeviceControllerCommonStateMassStorageStateListChangedNotification");

                    if (notificationInfoBundle != null) {

                        Set<String> keys = notificationInfoBundle.keySet();

                        for (String massStorageIdKey : keys) {
                            Bundle notificationMassStorageInfo = notificationInfoBundle.getBundle(massStorageIdKey);
                            Bundle notificationMassStorage = notificationBundle.getBundle(massStorageIdKey);

                            if ((notificationMassStorageInfo != null) && (notificationMassStorage != null)) {
                                String name = notificationMassStorage.getString("DeviceControllerCommonStateMassStorageStateListChangedNotificationNameKey");
                                int plugged = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey");
                                int internal = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey");
                                int mass_storage_id = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");

                                boolean isPlugged = (plugged != 0) ? true : false;
                                boolean isInternal = (internal != 0) ? true : false;

                                // Only a storage that is both plugged and internal is used, and
                                // the first one whose transfer finishes ends the method.
                                if (isPlugged && isInternal) {

                                    try {
                                        ARDataTransferManager arDataTransferManager = new ARDataTransferManager();
                                        ARDataTransferDownloader arDataTransferDownloader = arDataTransferManager.getARDataTransferDownloader();

                                        String productName = ARDiscoveryService.getProductName(product);
                                        String productNameComputed = productName.replace(" ", "_");
                                        // %03d pads the id to three digits, e.g. name "int", id 5
                                        // and product name "A B" give
                                        // "/int_005/A_B/scripts/<uuid>.json".
                                        String remotePath = String.format("/%s_%03d/%s/scripts/%s.json", name, mass_storage_id, productNameComputed, script.uuid);

                                        String scriptPath = outDir.getAbsolutePath() + "/" + script.uuid;
                                        Log.d(TAG, "save uuid in: " + scriptPath);
                                        Log.d(TAG, "save uuid from: " + remotePath);
                                        // Resume is off, so the transfer starts from the beginning
                                        // and writes straight to the script's local path.
                                        arDataTransferDownloader.createDownloader(utilsManager, remotePath, scriptPath, this, this, this, this, ARDATATRANSFER_DOWNLOADER_RESUME_ENUM.ARDATATRANSFER_DOWNLOADER_RESUME_FALSE);

                                        Runnable downloader = arDataTransferDownloader.getDownloaderRunnable();
                                        Thread downloaderThread = new Thread(downloader);
                                        downloaderThread.start();

                                        try {
                                            // Joining makes downloadScript block until the
                                            // transfer ends, which is why SyncScripts calls it
                                            // from a background thread.
                                            downloaderThread.join();
                                        } catch (InterruptedException e) {
                                            Log.d("DBG", "join " + e.toString());
                                        }

                                        // All transfer and FTP resources are released after the
                                        // join and before the result is checked.
                                        arDataTransferDownloader.dispose();
                                        arDataTransferManager.dispose();
                                        utilsManager.closeWifiFtp();
                                        utilsManager.dispose();

                                        File scriptFile = new File(scriptPath);

                                        // Success means a non-empty local file; an empty one is
                                        // deleted and the method reports failure.
                                        if(scriptFile.length() > 0)
                                        {
                                            // This metadata holds only the remote values, with no
                                            // firstCreated, zoom or offsets.
                                            File outFileMetadata = new File(outDir, script.uuid + "_metadata");
                                            // save metadata
                                            JSONObject json = new JSONObject();
                                            try {
                                                json.put("name", script.name);
                                                json.put("uuid", script.uuid);
                                                json.put("product", script.product);
                                                json.put("version", script.version);
                                                json.put("lastModified", script.lastModified);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                Log.d(TAG,"json: " + json.toString());
                                                BufferedWriter out = new BufferedWriter(new FileWriter(outFileMetadata));
                                                out.write(json.toString());
                                                out.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            // Reloads both maps from disk so the new script and
                                            // its timeline appear, and the loaded metadata also
                                            // reaches the listener.
                                            getLocalMetadata();
                                            getLocalScripts();
                                            return  true;
                                        } else {
                                            scriptFile.delete();
                                            return false;
                                        }
                                    } catch (ARDataTransferException e) {
                                        // A transfer exception here lets the loop go on to the
                                        // next storage.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.e(TAG,"Could not get Device ip");
                }
            } catch (ARUtilsException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Compares canonical paths, so "." and ".." segments and symlinks are resolved before checking
     * that the file's parent is exactly dir; an IOException counts as outside.
     */
    private static boolean isFileOfDir(File dir, String fileName) {
        try {
            File file = new File(dir, fileName).getCanonicalFile();
            return dir.getCanonicalFile().equals(file.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stamps the edit time, view zoom and offsets on the stored metadata, rebuilds the script text
     * from the timeline and saves both files. A uuid with no metadata is only logged.
     */
    public void updateScript(String uuid, ArrayList<ARTimelineAction> list, float zoom, float xOffset, float yOffset, boolean reloadLocalScripts)
    {
        RoadPlanScriptMetadata meta = mHashUuidNames.get(uuid);
        if(meta != null) {
            // Seconds since the epoch, e.g. 12,345,678 ms becomes 12,345.
            meta.lastModified = System.currentTimeMillis() / 1000;
            meta.zoom = zoom;
            meta.xOffset = xOffset;
            meta.yOffset = yOffset;

            ArrayList<ARRoadPlanInstruction> arrayOfInst = Utils.getARRoadPlanInstructionList(list);

            // lastModified is passed as an int to the script builder.
            String result = arRoadPlanManager.buildString_JSSTree(meta.uuid, meta.name, meta.version, meta.product, (int) meta.lastModified, arrayOfInst);

            saveScript(uuid, result, meta, reloadLocalScripts);
            // The timeline is stored after saving, so a reload requested through saveScript may
            // still post an older conversion for this uuid, which can overwrite this list when it
            // runs later.
            mHashUuidTimeLineActions.put(uuid,list);
        } else {
            Log.e(TAG,"Trying to update a script that does not exist!");
        }
    }

    /**
     * Changes the caller's metadata object in place, then rebuilds and saves the script from the
     * timeline stored for its uuid, reloading local scripts afterwards.
     */
    public void renameScript(RoadPlanScriptMetadata metaData, String name) {
        Log.d(TAG, "Rename script: " + name);
        RoadPlanScriptMetadata meta = metaData;
        meta.name = name;
        meta.lastModified = System.currentTimeMillis() / 1000;

        ArrayList<ARTimelineAction> list = mHashUuidTimeLineActions.get(meta.uuid);
        ArrayList<ARRoadPlanInstruction> arrayOfInst = Utils.getARRoadPlanInstructionList(list);

        String result = arRoadPlanManager.buildString_JSSTree(meta.uuid, meta.name, meta.version, meta.product, (int) meta.lastModified, arrayOfInst);

        saveScript(meta.uuid,result,meta,true);
    }


    /**
     * Puts the metadata in the map first, then writes the script text and the metadata JSON. Write
     * errors are only printed, and the script File is returned in any case so uploadScript can
     * send it.
     */
    public File saveScript(String uuid, String result, RoadPlanScriptMetadata metaData, boolean reloadLocalScripts)
    {

        mHashUuidNames.put(uuid, metaData);

        File outDir = new File(ARApplication.getAppContext().getFilesDir() + File.separator + PATH_OF_SCRIPTS);
        if (!outDir.isDirectory()) {
            outDir.mkdir();
        }

        File outputFile = new File(outDir, metaData.uuid);
        File outFileMetadata = new File(outDir, metaData.uuid + "_metadata");

        // save metadata
        JSONObject json = new JSONObject();
        Log.d(TAG,"saveScript - zoom: " + metaData.zoom);
        try {
            json.put("name", metaData.name);
            json.put("uuid", metaData.uuid);
            json.put("product", metaData.product);
            json.put("version", metaData.version);
            // Unlike the metadata written after a download, this one keeps firstCreated and the
            // view's zoom and offsets.
            json.put("firstCreated", metaData.firstCreated);
            json.put("lastModified", metaData.lastModified);
            json.put("zoom", metaData.zoom);
            json.put("xOffset", metaData.xOffset);
            json.put("yOffset", metaData.yOffset);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // save script
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
            out.write(result);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Log.d(TAG,"json: " + json.toString());
            BufferedWriter out = new BufferedWriter(new FileWriter(outFileMetadata));
            out.write(json.toString());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The reload re-parses every script on disk and notifies the listener.
        if(reloadLocalScripts) {
            getLocalScripts();
        }
        return outputFile;
    }

    /**
     * save script locally and upload it to the js over wifi
     *
     * @return true if succes, false else
     */
    public boolean uploadScript(String uuid, String result, RoadPlanScriptMetadata metaData) {

        // Same preconditions as downloadScript; when they fail, nothing is saved and false is
        // returned.
        JumpingSumoDeviceController deviceController = getJSController();
        ARDISCOVERY_PRODUCT_ENUM product = getJSProduct();
        if ((deviceController != null) && (ARProductUtils.getDefaultProduct(product) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS)) {

            ARBundle mDictionnary = deviceController.getNotificationDictionary();
            // Set before the transfer so that didUploadComplete and the later device notification
            // refer to this script.
            currentUuid = metaData.uuid;
            // The local save runs first, and the file it returns is the one uploaded.
            File outputFile = saveScript(uuid,result,metaData, true);

            try {

                ARUtilsManager utilsManager = new ARUtilsManager();
                String ip = getProductIP();
                // Unlike downloadScript, the notification dictionary is used here without a null
                // check.
                if((ip != null) && (!ip.isEmpty())) {

                    Bundle notificationInfoBundle = mDictionnary.getBundle("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
                    Bundle notificationBundle = mDictionnary.getBundle("DeviceControllerCommonStateMassStorageStateListChangedNotification");

                    if (notificationInfoBundle != null) {

                        Set<String> keys = notificationInfoBundle.keySet();

                        for (String massStorageIdKey : keys) {
                            Bundle notificationMassStorageInfo = notificationInfoBundle.getBundle(massStorageIdKey);
                            Bundle notificationMassStorage = notificationBundle.getBundle(massStorageIdKey);

                            if ((notificationMassStorageInfo != null) && (notificationMassStorage != null)) {
                                String name = notificationMassStorage.getString("DeviceControllerCommonStateMassStorageStateListChangedNotificationNameKey");
                                int plugged = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey");
                                int internal = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey");
                                int mass_storage_id = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");

                                boolean isPlugged = (plugged != 0) ? true : false;
                                boolean isInternal = (internal != 0) ? true : false;

                                String productName = ARDiscoveryService.getProductName(product);
                                String productNameComputed = productName.replace(" ", "_");
                                // Same remote path scheme as downloadScript, so an uploaded script
                                // is found by a later download.
                                String remotePath = String.format("/%s_%03d/%s/scripts/%s.json", name, mass_storage_id, productNameComputed, metaData.uuid);

                                Log.d(TAG, "Transfering " + outputFile.getAbsolutePath() + " to " + remotePath);

                                // True only says an upload was run on the first plugged internal
                                // storage; its outcome reaches didUploadComplete.
                                if (isPlugged && isInternal) {

                                    utilsManager.initWifiFtp(ip, DEVICE_PORT, "anonymous", "");

                                    ARDataTransferManager arDataTransferManager = new ARDataTransferManager();
                                    ARDataTransferUploader arDataTransferUploader = arDataTransferManager.getARDataTransferUploader();

                                    arDataTransferUploader.createUploader(utilsManager, remotePath, outputFile.getAbsolutePath(), this, this, this, this, ARDATATRANSFER_UPLOADER_RESUME_ENUM.ARDATATRANSFER_UPLOADER_RESUME_FALSE);

                                    Runnable uploader = arDataTransferUploader.getUploaderRunnable();
                                    Thread uploaderThread = new Thread(uploader);
                                    // Joining blocks the caller until the upload ends, which is
                                    // why the no-such-script branch calls this from a new thread.
                                    uploaderThread.start();

                                    try {
                                        uploaderThread.join();
                                    } catch (InterruptedException e) {
                                        Log.d("DBG", "join " + e.toString());
                                    }

                                    arDataTransferUploader.dispose();
                                    arDataTransferManager.dispose();
                                    utilsManager.closeWifiFtp();
                                    utilsManager.dispose();

                                    return true;
                                }

                            }

                        }

                    }
                } else {
                    Log.e(TAG,"Could not get Device ip");
                }

            } catch (ARUtilsException e) {
                e.printStackTrace();
            } catch (ARDataTransferException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Casts the activity to MainARActivity directly, so it must be one; returns null when there is
     * no current service or its device is not a network service.
     */
    private String getProductIP() {

        String ip = null;

        ARDiscoveryDeviceService deviceService = ((MainARActivity) mARActivity).getMainNavigationController().getCurrentService();

        if (deviceService != null) {
            if (deviceService.getDevice() instanceof ARDiscoveryDeviceNetService) {
                ARDiscoveryDeviceNetService netDevice = (ARDiscoveryDeviceNetService) deviceService.getDevice();
                ip = netDevice.getIp();
            }
        }
        Log.d(TAG, "getProductIP : " + ip);
        return ip;
    }

    /**
     * get scripts metadata from js
     */
    public void getScriptsMetadata() {
        Log.d(TAG,"getScriptsMetadata");
        // The SyncScriptsMetadata object is used only as a Runnable here, so its run method
        // executes on the handler's thread rather than on a new thread.
        handler.post(new SyncScriptsMetadata());
    }

    /**
     * play script
     */
    public void playScript(String uuid){

        // Storing the uuid lets a later NO_SUCH_SCRIPT reply upload this same script.
        if(getJSController() != null) {
            currentUuid = uuid;
            Log.d(TAG, "Sending request to play script");
            getJSController().userRequestPlayScript(currentUuid);
        }
    }

    /**
     * On OK the controller is told which uuid was uploaded; the device's upload notification then
     * leads onNotificationDictionaryChanged to request play.
     */
    @Override
    public void didUploadComplete(Object arg, ARDATATRANSFER_ERROR_ENUM error) {
        Log.d(TAG,"Upload Completed : " + error);

        if(error.equals(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK))
        {
            JumpingSumoDeviceController deviceController = getJSController();
            if(deviceController != null) {
                deviceController.userUploadedScript(currentUuid);
            }
        } else {
            Log.e(TAG,"Issue during script transfert!");
        }
    }

    @Override
    public void didUploadProgress(Object arg, float percent) {
        Log.d(TAG,"didUploadProgress: " + percent);
    }

    /**
     * Reloads both maps from disk and notifies the listener whatever the error code;
     * downloadScript reloads again after the join.
     */
    @Override
    public void didDownloadComplete(Object arg, ARDATATRANSFER_ERROR_ENUM error) {
        Log.d(TAG,"didDownloadComplete - mHashUuidNames size: " + mHashUuidNames.size() + " - error code: " + error);
        getLocalMetadata();
        getLocalScripts();
        if(mListener != null)
        {
            mListener.onMetadataListChanged(mHashUuidNames,mHashUuidTimeLineActions);
        }
    }

    @Override
    public void didDownloadProgress(Object arg, float percent) {
    }

    /**
     * The passed bundle only tells which notification changed; the values are read from the
     * controller's full notification dictionary.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {

        JumpingSumoDeviceController deviceController = getJSController();
        if(deviceController != null) {

            ARBundle notificationDictionary = deviceController.getNotificationDictionary();

            if ((dictionary != null) && (dictionary.containsKey("JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification"))) {
                Bundle listDictionary = notificationDictionary.getBundle("JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification");
                Log.d(TAG, "launch getting scripts on ftp in background");
                if (listDictionary != null) {
                    // SyncScripts gets a copy of the list, so it works on a snapshot while the
                    // dictionary goes on changing.
                    new SyncScripts().execute(new Bundle(listDictionary));
                }
            } else if ((dictionary != null) && (dictionary.containsKey("JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotification"))) {
                Log.d(TAG, "script received by js");
                // Reaching this after an upload completes the chain that began with a play request
                // for a missing script.
                deviceController.userRequestPlayScript(currentUuid);
            } else if((dictionary != null) && (dictionary.containsKey("JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification"))) {
                Bundle changesDictionnary = notificationDictionary.getBundle("JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification");
                // The raw int is mapped to the SDK enum; only started, finished and no-such-script
                // are handled, and other codes are ignored.
                int result = changesDictionnary.getInt("JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotificationResultCodeKey");
                ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM resultEnum = ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM.getFromValue(result);

                if(resultEnum.equals(ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_SCRIPT_STARTED)) {
                    Log.d(TAG,"script started!");
                } else if(resultEnum.equals(ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_SCRIPT_FINISHED)) {
                    Log.d(TAG,"script finished!");
                } else if (resultEnum.equals(ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_SCRIPT_NO_SUCH_SCRIPT)) {
                    // The script is rebuilt from the stored timeline and uploaded on a new thread,
                    // because uploadScript blocks during the transfer.
                    Log.d(TAG,"script not on js, uploading");
                    ArrayList<ARTimelineAction> list = mHashUuidTimeLineActions.get(currentUuid);
                    // Without a loaded timeline for currentUuid nothing is uploaded and the play
                    // request is dropped.
                    if(list != null) {
                        final RoadPlanScriptMetadata metadata = mHashUuidNames.get(currentUuid);
                        ArrayList<ARRoadPlanInstruction> arrayOfInst = Utils.getARRoadPlanInstructionList(list);
                        final String jString = arRoadPlanManager.buildString_JSSTree(metadata.uuid, metadata.name, metadata.version, metadata.product, (int) metadata.lastModified, arrayOfInst);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                uploadScript(metadata.uuid, jString, metadata);
                            }
                        }).start();
                    }
                }
            }
        }
    }

    /**
     * Checks only the script file; the metadata file may still be missing.
     */
    public boolean checkLoaclScriptExistence(String uuid)
    {
        File scriptFile = new File(ARApplication.getAppContext().getFilesDir() + File.separator + PATH_OF_SCRIPTS + File.separator + uuid);
        return scriptFile.exists();
    }

    /**
     * Returns null when the file is missing or empty; otherwise it parses through the shared
     * parser and returns its instruction list.
     */
    public List<ARRoadPlanInstruction> loadScript(String uuid)
    {
        File scriptFile = new File(ARApplication.getAppContext().getFilesDir() + File.separator + PATH_OF_SCRIPTS + File.separator + uuid);

        String result = null;
        if (scriptFile.exists()) {
            result = "";
            Log.d(TAG, "script exists");

            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(scriptFile);

                // Same byte-per-char reading as in getLocalScripts.
                while(fileInputStream.available() > 0)
                {
                    char current = (char)fileInputStream.read();
                    result += String.valueOf(current);
                }
            } catch (Exception e) {
                Log.d("TourGuide", e.toString());
            } finally {
                if ( fileInputStream != null ) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        Log.d(TAG,"result:" + result);
        List<ARRoadPlanInstruction> list = null;
        if((result != null) && (!result.isEmpty())) {
            arRoadPlanManager.buildFromString_JSSTree(result);
            list = arRoadPlanManager.getARRoadPlanInstructions();
        }
        return list;
    }

    /**
     * Deletes both local files if present, asks the device to delete the script when a controller
     * is available, then removes both map entries and notifies the listener.
     */
    public void removeScript(RoadPlanScriptMetadata metaData)
    {
        File scriptFile = new File(ARApplication.getAppContext().getFilesDir() + File.separator + PATH_OF_SCRIPTS + File.separator + metaData.uuid);
        Log.d(TAG,"removing script");
        if(scriptFile.exists()) {
            scriptFile.delete();
        }
        File scriptFileMetadata = new File(ARApplication.getAppContext().getFilesDir() + File.separator + PATH_OF_SCRIPTS + File.separator + metaData.uuid + "_metadata");
        Log.d(TAG,"removing script metadata");
        if(scriptFileMetadata.exists()) {
            scriptFileMetadata.delete();
        }

        JumpingSumoDeviceController deviceController = getJSController();
        if(deviceController != null) {
            deviceController.userRequestedDeleteScript(metaData.uuid);
        }

        mHashUuidNames.remove(metaData.uuid);
        mHashUuidTimeLineActions.remove(metaData.uuid);

        if(mListener != null)
        {
            Log.d(TAG,"sendind onMetadataChanged after removing script");
            mListener.onMetadataListChanged(mHashUuidNames,mHashUuidTimeLineActions);
        }
    }

    /**
     * Returns null for an unknown uuid.
     */
    public String getNameFromUuid(String uuid) {
        RoadPlanScriptMetadata metadata = mHashUuidNames.get(uuid);
        if (metadata != null) {
            return metadata.name;
        } else {
            return null;
        }
    }


    /**
     * Clears the activity and listener, drops pending handler posts such as timeline conversions,
     * unregisters both receivers and drops the singleton. Threads and tasks already running go on
     * and may still use the maps.
     */
    public void dispose()
    {
        mARActivity = null;
        mListener = null;

        handler.removeCallbacksAndMessages(null);

        unRegisterReceiver();

        mInstance = null;

        Log.d(TAG,"Disposed ...");
    }

}
