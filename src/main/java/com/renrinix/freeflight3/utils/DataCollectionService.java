/*
 * Runs each start on the IntentService worker thread, one start after another. Each run reads two
 * string sets from the "activation" preferences, posts what is queued, and writes both sets back
 * in one commit. It then enables or disables the receiver according to what DataCollectionUtils
 * reports as still pending.
 */
package com.renrinix.freeflight3.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends the queued serial numbers (see {@link DataCollectionUtils}) to the collection server, one
 * POST each ({"serial":"..."}), and moves each one accepted to the sent ones. The server's address
 * is the system property freeflight3.datacollection.url; without it the server counts as
 * unreachable and the serials stay queued. While some are queued, {@link DataCollectionReceiver}
 * tries again on each network change.
 */
public class DataCollectionService extends IntentService {

    private static final String TAG = DataCollectionService.class.getSimpleName();

    public static final String SERVER_URL_PROPERTY = "freeflight3.datacollection.url";
    private static final int TIMEOUT_MS = 10000;

    public DataCollectionService() {
        super("DataCollectionService");
    }

    /**
     * Sends the queued serials, the given one among them.
     */
    public static void collectSerial(Context context, String serialNumber) {
        Log.d(TAG, "collect " + serialNumber);
        context.startService(new Intent(context, DataCollectionService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("activation", Context.MODE_PRIVATE);
        // Works on copies, because the sets returned by getStringSet must not be modified in
        // place; removing the sent set means no serial already sent is posted again.
        Set<String> queued = new HashSet<>(prefs.getStringSet("serialsNotYetSent", new HashSet<String>()));
        Set<String> sent = new HashSet<>(prefs.getStringSet("serialsSent", new HashSet<String>()));
        queued.removeAll(sent);
        String server = System.getProperty(SERVER_URL_PROPERTY);
        for (String serial : queued) {
            // With no server property, nothing is posted and every serial stays queued.
            // Backslashes are escaped before quotes, so the backslash added for a quote is not
            // doubled; for example, ab"c is sent as "ab\"c".
            if ((server != null) && post(server, "{\"serial\":\"" + serial.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")) {
                sent.add(serial);
            }
        }
        Set<String> notYetSent = new HashSet<>(queued);
        notYetSent.removeAll(sent);
        // Both sets go in one edit, so they are replaced together; commit blocks until the data is
        // written, which this worker thread can afford.
        prefs.edit().putStringSet("serialsSent", sent).putStringSet("serialsNotYetSent", notYetSent).commit();

        // The receiver stays on only while something is queued, so a run that failed is retried at
        // the next network change.
        if (DataCollectionUtils.isPendingDataPresent(this)) {
            ARReceiver.enableReceiver(this, DataCollectionReceiver.class);
        } else {
            ARReceiver.disableReceiver(this, DataCollectionReceiver.class);
        }
    }

    /**
     * @return true when the server accepted the body
     */
    private static boolean post(String server, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any 2xx code counts as accepted; a redirect or an error code leaves the serial
            // queued.
            return (code >= 200) && (code < 300);
        } catch (IOException | ClassCastException e) {
            Log.w(TAG, "collection server unreachable: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
