/*
 * Drives the help page and ARHelpService against an HttpServer on the loopback address that
 * answers every path with a page naming it and counts the requests. save feeds the service one
 * intent directly, so each fetch runs on the test thread. The written file, the request count and
 * the enabled state of ARHelpReceiver then show whether a page was saved, whether a fetch was
 * skipped, and whether another round is still due. The other tests open the help page through
 * InformationsScreen, with or without a connected device and with the network on or off.
 */
package com.renrinix.freeflight3.ARHelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight3.ARInformationsSettings.InformationsScreen;
import com.renrinix.freeflight3.ARWelcome.ARWelcome;
import com.renrinix.freeflight3.informations.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The help page and the service that keeps its pages on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class HelpTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /** A help server on this machine: each path answers a page naming it. */
    private HttpServer server;
    /**
     * Only the catch-all handler increments this, so answers from /failing are not counted.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private InformationsScreen screen;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which save reads back through getAddress. A
        // backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] page = ("<html><body><h1>Help " + exchange.getRequestURI().getPath() + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent up front, so the reply has a fixed length.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        // The server stops with no delay. screen stays null in tests that never open the app.
        server.stop(0);
        if (screen != null)
        {
            screen.close();
        }
    }

    private void online(boolean online)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets either a connected Wi-Fi network or no active network at all. The help page treats
        // the latter as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private String shownUrl(ARHelp page)
    {
        // Returns the last URL handed to the page's WebView, or null when the page loaded none.
        return shadowOf((WebView) page.getView().findViewById(R.id.help_webview)).getLastLoadedUrl();
    }

    private int offlineNotice(ARHelp page)
    {
        return page.getView().findViewById(R.id.help_offline_layout).getVisibility();
    }

    /** Hands the service a request to save one page, as savePage does. */
    private void save(String path, String pageName)
    {
        ARHelpService service = Robolectric.buildService(ARHelpService.class).create().get();
        Intent intent = new Intent(context, ARHelpService.class);
        // Builds the URL from the port the server got in setUp.
        intent.putExtra(ARHelpService.EXTRA_URL, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(ARHelpService.EXTRA_PAGE_NAME, pageName);
        // Called directly rather than through startService, so the fetch and the write are done
        // when save returns.
        service.onHandleIntent(intent);
    }

    private int receiverState()
    {
        // The receiver stays enabled while some page is still missing, so a network change starts
        // another round. It is disabled once every page is saved.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, ARHelpReceiver.class));
    }

    @Test
    public void showsTheSavedHelpPageOfTheConnectedProduct() throws Exception
    {
        save("/jumping-sumo", "jumpingsumo.html");
        File saved = new File(context.getExternalFilesDir(null), "jumpingsumo.html");
        // The file is named by EXTRA_PAGE_NAME and holds the body of the path that was fetched.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Help /jumping-sumo"));
        // The other products' pages are still missing: a network change will try again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // Discovery lists one ARDISCOVERY_PRODUCT_JS device named Robot1. InformationsScreen.close
        // clears the property.
        System.setProperty("ardiscovery.devices", "ARDISCOVERY_PRODUCT_JS:Robot1");
        screen = new InformationsScreen();
        screen.connect("Robot1");
        ARHelp page = (ARHelp) screen.choose("Help");
        // With a product connected, the page loads the saved file's file: URL.
        assertEquals(saved.toURI().toURL().toString(), shownUrl(page));
        assertEquals(View.GONE, offlineNotice(page));
    }

    @Test
    public void aSavedPageStaysWhenTheServerFailsToSendItAgain() throws Exception
    {
        // This more specific context wins over "/" for its path. It answers 500 with no body
        // (length -1).
        server.createContext("/failing", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        save("/jumping-sumo", "jumpingsumo.html");
        save("/failing", "jumpingsumo.html");
        File saved = new File(context.getExternalFilesDir(null), "jumpingsumo.html");
        // The failed fetch left the earlier copy in place.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Help /jumping-sumo"));
    }

    @Test
    public void withoutAProductTheOnlineHelpIsShownOrTheOfflineNotice()
    {
        online(true);
        screen = new InformationsScreen();
        // The start asked the help service to save the products' pages: not reachable here, so a
        // network change will try again.
        assertTrue(screen.app.await(() -> receiverState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 5000));
        ARHelp page = (ARHelp) screen.choose("Help");
        // With no product, the page shows the online address kept under ARDISCOVERY_PRODUCT_MAX.
        assertEquals(ARHelp.PRODUCT_HELP_URLS.get(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX), shownUrl(page));
        assertEquals(View.GONE, offlineNotice(page));

        online(false);
        // Going Home and back makes the help page load again under the new network state.
        screen.choose("Home");
        page = (ARHelp) screen.choose("Help");
        // Offline, nothing is loaded and the offline notice shows.
        assertNull(shownUrl(page));
        assertEquals(View.VISIBLE, offlineNotice(page));
        // Back with no page history returns to the welcome screen.
        assertTrue(page.onBackPressed());
        screen.app.idle();
        assertTrue(screen.main.getCenterFragment() instanceof ARWelcome);
    }

    @Test
    public void aRoundEndsWhenEveryPageIsSavedAndIsNotRepeatedThatDay() throws Exception
    {
        File dir = context.getExternalFilesDir(null);
        // Written by hand, so only the two product pages below are fetched from the server.
        Files.write(new File(dir, "index.html").toPath(), "<html/>".getBytes(StandardCharsets.UTF_8));
        save("/minidrone", "minidrone.html");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        save("/jumping-sumo", "jumpingsumo.html");
        // Both fetches reached the server.
        assertEquals(2, requests.get());
        // All pages are in: the receiver is off and today's check is done.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        save("/jumping-sumo", "jumpingsumo.html");
        // Once a round has ended, a further request does no fetch: the count stays at two.
        assertEquals(2, requests.get());

        // A page lost since is fetched again.
        assertTrue(new File(dir, "minidrone.html").delete());
        // The missing file makes the service fetch again even though the round had ended.
        save("/minidrone", "minidrone.html");
        assertEquals(3, requests.get());
        assertTrue(new File(dir, "minidrone.html").exists());
    }
}
