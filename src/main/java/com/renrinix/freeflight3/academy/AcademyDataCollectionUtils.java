/*
 * Static helpers that keep academy data in a private preferences file. The run count reads as -1
 * while unknown, and the read-modify-write steps on the count are synchronized on the class.
 * sendSkyControllerSerial goes through the serials that device controllers stored with an Integer
 * product id, registers the SkyControllers that are not yet in the user's sent set, and adds a
 * serial to that set only after the academy confirms it. Failed serials stay unmarked, so the next
 * call tries them again.
 */
package com.renrinix.freeflight3.academy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthAddDroneListener;
import com.renrinix.arsdk.aracademy.ARAcademyDrone;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;
import com.renrinix.freeflight3.utils.ARProductUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Academy data kept on the phone: the credentials of the signed-in user, the number of the user's
 * runs known to the academy (-1 while unknown) and the SkyController serials already registered in
 * the user's account.
 */
public class AcademyDataCollectionUtils
{
    private static final String TAG = AcademyDataCollectionUtils.class.getSimpleName();

    /**
     * Private preferences file that holds both the run count and the sent sets.
     */
    private static final String PREFS = "ACADEMY_DATA_COLLECTION_SHARED_PREFS";
    private static final String PILOTING_COUNT_KEY = "ACADEMY_PILOTING_COUNT_KEY";
    /**
     * The user name is appended to this key, so each user has a separate set of sent serials.
     */
    private static final String SKYCONTROLLERS_SENT_KEY = "ACADEMY_SKYCONTROLLERS_SENT_KEY_";

    private static SharedPreferences prefs()
    {
        return ARApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Login at index 0 and password at index 1, only while a user is signed in and remembered;
     * null otherwise.
     */
    @Nullable
    public static String[] getSavedAcademyLoginPassword()
    {
        // Needs the user to be both signed in and remembered; otherwise null is returned.
        return SignInFragment.getLoginStatus() ? SignInFragment.getSavedUser() : null;
    }

    /**
     * -1 is also returned when no count was ever stored.
     */
    public static synchronized int getPilotingCount()
    {
        return prefs().getInt(PILOTING_COUNT_KEY, -1);
    }

    /** A negative count marks the count as unknown. */
    public static synchronized void setPilotingCount(int count)
    {
        // Every negative value is stored as -1, so -5 reads back as -1; commit writes
        // synchronously.
        prefs().edit().putInt(PILOTING_COUNT_KEY, count < 0 ? -1 : count).commit();
    }

    /** Counts one more run; an unknown count stays unknown and is returned as is. */
    public static synchronized int increasePilotingCountByOne()
    {
        // The read and the write run under one lock, so two concurrent calls cannot both store the
        // same count.
        int count = getPilotingCount();
        if (count >= 0)
        {
            count++;
            setPilotingCount(count);
        }
        return count;
    }

    /**
     * Registers in the signed-in user's account each SkyController that this phone has met (the
     * device controllers store each serial with its product id) and that is not registered yet.
     */
    @WorkerThread
    public static void sendSkyControllerSerial(ARAcademyManager manager)
    {
        if (manager == null)
        {
            return;
        }
        final String sentKey;
        try
        {
            // GetUserName throws when nobody is signed in, and nothing is sent then.
            sentKey = SKYCONTROLLERS_SENT_KEY + manager.GetUserName();
        }
        catch (ARAcademyException e)
        {
            Log.w(TAG, "nobody signed in: " + e.getError());
            return;
        }
        Context context = ARApplication.getAppContext();
        // Preferences file of the device controllers, which maps each serial to its product id.
        SharedPreferences products = context.getSharedPreferences("DEVICECONTROLLER_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Read once before the loop; serials confirmed while the loop runs are not seen here.
        Set<String> sent = prefs().getStringSet(sentKey, new HashSet<String>());
        for (Map.Entry<String, ?> entry : products.getAll().entrySet())
        {
            final String serial = entry.getKey();
            // Entries whose value is not an Integer are not product ids and are skipped.
            if (!(entry.getValue() instanceof Integer) || sent.contains(serial))
            {
                continue;
            }
            int productId = (Integer) entry.getValue();
            // Only SkyController products are sent; other devices are skipped.
            if (ARDiscoveryService.getProductFromProductID(productId) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER)
            {
                ARAcademyDrone drone = new ARAcademyDrone();
                drone.setSerial(serial);
                drone.setProductId(productId);
                drone.setNickname(ARProductUtils.getProductNameWithStyle(productId, 0));
                drone.setDevice(Build.MODEL);
                try
                {
                    // The request is asynchronous, so this method returns before any serial is
                    // confirmed.
                    manager.asyncAuthAddDrone(drone, new ARAcademyAuthAddDroneListener()
                    {
                        @Override
                        public void onAuthAddDroneResponse(ARACADEMY_ERROR_ENUM error, ARAcademyDrone model)
                        {
                            if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
                            {
                                // A serial is marked only after the academy confirms it.
                                markSent(sentKey, serial);
                            }
                            else
                            {
                                Log.w(TAG, "SkyController " + serial + " not registered: " + error);
                            }
                        }
                    });
                }
                catch (ARAcademyException e)
                {
                    Log.w(TAG, "SkyController " + serial + " not registered: " + e.getError());
                }
            }
        }
    }

    /**
     * The set from getStringSet must not be changed in place, so a copy is edited and written back
     * under the class lock.
     */
    private static synchronized void markSent(String sentKey, String serial)
    {
        Set<String> sent = new HashSet<>(prefs().getStringSet(sentKey, new HashSet<String>()));
        sent.add(serial);
        prefs().edit().putStringSet(sentKey, sent).commit();
    }
}
