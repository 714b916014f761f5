/*
 * Follows GPS ephemeris from download to drone. EphemerisDownloaderService copies a file from the
 * folder named by ARSyncEphemerisDownloader's property and fetches another over HTTP through the
 * proxy named by the http.proxy properties. EphemerisDownloadReceiver stays enabled to retry on
 * connectivity changes until a download completes. Services.run runs a service in place with a
 * given intent, so each step finishes before its assertions. A DroneScreen connected afterwards
 * receives the first file in the folder named by the storage property. tearDown stops the HTTP
 * server and clears all four properties so no later test inherits them.
 */
package com.renrinix.freeflight3.ephemeris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arsync.ARSyncEphemerisDownloader;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.renrinix.freeflight3.utils.ARNetworkStatusIntentService;
import com.renrinix.freeflight3.utils.Services;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * GPS ephemeris: downloaded from the sync server folder and from the outside ephemeris server (its
 * requests sent through a proxy on this machine), then uploaded to the connected stand-in drone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class EphemerisTest
{
    /**
     * Its files directory is where the downloaded files and the "ephemeris" preferences end up.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer web;
    private DroneScreen screen;

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.close();
        }
        if (web != null)
        {
            web.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty(ARSyncEphemerisDownloader.SERVER_FOLDER_PROPERTY);
        System.clearProperty(ARUtilsManager.STORAGE_PROPERTY);
    }

    @Test
    public void downloadedOnceBothServersAnswerThenUploadedToTheDrone() throws Exception
    {
        // Temporary folders keep the sync server folder and the drone storage apart from every
        // other test.
        File server = Files.createTempDirectory("arsync-ephemeris-server").toFile();
        File storage = Files.createTempDirectory("ardevice-storage").toFile();
        byte[] bebop = new byte[5000];
        // Seed 1 makes the 5000 bytes the same on every run; the same array is compared after
        // download and after upload.
        new Random(1).nextBytes(bebop);
        Files.write(new File(server, "eRide_data.bin").toPath(), bebop);
        System.setProperty(ARSyncEphemerisDownloader.SERVER_FOLDER_PROPERTY, server.getPath());
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, storage.getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Binds a free port and closes it right away, so the proxy points at a port where nothing
        // listens and the HTTP request fails.
        try (ServerSocket closed = new ServerSocket(0))
        {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The app asked for the network status when it started: a mobile link, internet reachable.
        Services.run(ARNetworkStatusIntentService.class, Services.started(ARNetworkStatusIntentService.class));

        // The outside server does not answer: the sync server's file is in, but the download is
        // not done, so the receiver waits for the next connectivity change.
        Services.run(EphemerisDownloaderService.class, new Intent(context, EphemerisDownloaderService.class));
        File folder = new File(context.getFilesDir(), "ephemeris");
        // The sync folder's file is copied byte for byte even though the HTTP part failed.
        assertArrayEquals(bebop, Files.readAllBytes(new File(folder, "eRide_data.bin").toPath()));
        // Fails only if the HTTP file and its checksum file are both present, as they would be
        // after a complete download.
        assertFalse(new File(folder, "ephemeris.bin").exists() && new File(folder, "ephemeris.bin.md5").exists());
        // -1 is the default passed in, so this asserts that no download time was stored.
        assertEquals(-1, context.getSharedPreferences("ephemeris", 0).getLong("last_download", -1));
        assertTrue(Services.enabled(EphemerisDownloadReceiver.class));

        // Next change: both answer.
        List<String> requests = new ArrayList<>();
        // Services.server answers with these bytes and records the request lines it receives into
        // the list.
        web = Services.server("u-blox data".getBytes(StandardCharsets.US_ASCII), requests);
        // Points the proxy at the server just started, so the outside request now reaches it.
        System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
        // Forgets the services started so far, so Services.started below returns only the one the
        // receiver starts.
        shadowOf(context).clearStartedServices();
        // Calls the receiver directly with a connectivity change, as the system would deliver it.
        new EphemerisDownloadReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent start = Services.started(EphemerisDownloaderService.class);
        assertNotNull(start);
        Services.run(EphemerisDownloaderService.class, start);
        assertEquals("u-blox data", new String(Files.readAllBytes(new File(folder, "ephemeris.bin").toPath()), StandardCharsets.US_ASCII));
        // Exactly one request arrived. Because it went through a proxy, the request line carries
        // the absolute URL instead of just a path.
        assertTrue(requests.toString(), requests.size() == 1 && requests.get(0).startsWith("GET http://offline-live1."));
        assertTrue(context.getSharedPreferences("ephemeris", 0).getLong("last_download", -1) > 0);
        // With a download done and its time stored, the receiver is disabled, so later
        // connectivity changes no longer start downloads.
        assertFalse(Services.enabled(EphemerisDownloadReceiver.class));

        // The drone connected gets the file for its product (no internet needed), once.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Reruns the status service once no network is active, showing that the upload below needs
        // no internet.
        Services.run(ARNetworkStatusIntentService.class, new Intent(context, ARNetworkStatusIntentService.class));
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        final File uploaded = new File(storage, "ephemeris/eRide_data.bin");
        // Awaits the full length first, since the file can appear before all of it is written, and
        // then compares the bytes.
        assertTrue(screen.await(() -> uploaded.length() == bebop.length));
        assertArrayEquals(bebop, Files.readAllBytes(uploaded.toPath()));
        // The drone's serial is recorded among the uploaded serials, which is what keeps the
        // upload to one per drone.
        assertTrue(screen.await(() -> context.getSharedPreferences("ephemeris", 0).getStringSet("ephemeris_uploaded_serials", null).contains("000000000001")));
    }
}
