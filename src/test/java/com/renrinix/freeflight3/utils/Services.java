/*
 * Test helpers for the app's background work under Robolectric. started finds the intent an
 * IntentService was last started with, and run executes the service on it synchronously and then
 * idles the main looper. enabled reads a component's enabled state from the package manager, and
 * server starts a local HTTP server that records every request. Tests usually clear the started
 * services, trigger the app, and pass the result of started to run.
 */
package com.renrinix.freeflight3.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * The background services as Android runs them: the intent the app started is taken from the
 * started services and handed to the service; and a web server on this machine for the services
 * that talk to one.
 */
public final class Services
{
    private Services()
    {
    }

    /** The last start of that service the app asked for, null when none. */
    public static Intent started(Class<? extends IntentService> service)
    {
        // Every start is scanned and the last match kept, so the latest start wins; starts without
        // an explicit component are skipped.
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
        {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
            {
                found = intent;
            }
        }
        return found;
    }

    /** Runs the service on that intent as its worker thread does, then what it posted. */
    public static <T extends IntentService> void run(Class<T> service, Intent intent)
    {
        // create, handleIntent and destroy run on the test thread in that order, in place of the
        // service's worker thread.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        // Idling the main looper runs whatever the service posted, such as broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean enabled(Class<?> receiver)
    {
        Application app = RuntimeEnvironment.getApplication();
        // Only an explicit enabled state counts; a component left in its default state gives
        // false.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /** A web server on this machine answering each request with body, recording the requests ("METHOD uri body"). */
    public static HttpServer server(final byte[] body, final List<String> requests) throws IOException
    {
        // Port 0 lets the system choose a free port, read back through getAddress; the server
        // listens on the loopback address only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody())
            {
                is.transferTo(in);
            }
            // The handler runs on the server's threads while the test reads the list, so each
            // addition is made under the list's lock.
            synchronized (requests)
            {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + in.toString("UTF-8"));
            }
            // Every request gets status 200 and the same body, whatever its path or method.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
