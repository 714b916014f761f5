/*
 * Follows a connected drone's serial through the activation preferences to the collection server.
 * Selecting the drone queues its serial. A first service run without a server URL leaves the
 * serial queued and enables DataCollectionReceiver. A connectivity broadcast to that receiver then
 * starts the service again; this time it posts to a local server from Services.server, moves the
 * serial to the sent set and disables the receiver. tearDown stops the server and clears the URL
 * property so no later test posts to it.
 */
package com.renrinix.freeflight3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight3.device.ardrone3.DroneScreen;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The serial of a connected device, queued and sent to the collection server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DataCollectionTest
{
    /**
     * The serial the selected drone reports, compared in the preference sets and in the posted
     * body.
     */
    private static final String SERIAL = "000000000001";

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
        System.clearProperty(DataCollectionService.SERVER_URL_PROPERTY);
    }

    @Test
    public void theConnectedDevicesSerialIsSentOnceTheServerAnswers() throws Exception
    {
        screen = new DroneScreen();
        screen.select(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        final SharedPreferences prefs = context.getSharedPreferences("activation", 0);
        // The serial is queued only after the drone connects, so the test waits for it.
        assertTrue(screen.await(() -> prefs.getStringSet("serialsNotYetSent", Collections.<String>emptySet()).contains(SERIAL)));
        assertTrue(prefs.getStringSet("serialsNotYetActivated", null).contains(SERIAL));

        // No server: the serial stays queued and the receiver waits for the network.
        Services.run(DataCollectionService.class, new Intent(context, DataCollectionService.class));
        assertTrue(prefs.getStringSet("serialsNotYetSent", null).contains(SERIAL));
        assertTrue(Services.enabled(DataCollectionReceiver.class));

        // On the next network change the server answers: sent once, nothing left to wait for.
        List<String> requests = new ArrayList<>();
        // Answers every request with an empty body and records each one as method, URI and body.
        web = Services.server(new byte[0], requests);
        // The port is the one the system picked for the server.
        System.setProperty(DataCollectionService.SERVER_URL_PROPERTY, "http://127.0.0.1:" + web.getAddress().getPort() + "/serials");
        // Clearing earlier starts means a start found next can only come from the receiver.
        shadowOf(context).clearStartedServices();
        new DataCollectionReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent start = Services.started(DataCollectionService.class);
        assertNotNull(start);
        Services.run(DataCollectionService.class, start);
        // Exactly one request is expected: the serial as JSON, posted to the path given in the
        // URL.
        assertEquals(Collections.singletonList("POST /serials {\"serial\":\"" + SERIAL + "\"}"), requests);
        assertTrue(prefs.getStringSet("serialsSent", null).contains(SERIAL));
        assertTrue(prefs.getStringSet("serialsNotYetSent", null).isEmpty());
        // With nothing left to send, the receiver is disabled again.
        assertFalse(Services.enabled(DataCollectionReceiver.class));

        // The same serial again is not queued again.
        DataCollectionUtils.initiateSerialNumberCollection(context, SERIAL);
        // A serial already sent is not queued a second time.
        assertTrue(prefs.getStringSet("serialsNotYetSent", null).isEmpty());
    }
}
