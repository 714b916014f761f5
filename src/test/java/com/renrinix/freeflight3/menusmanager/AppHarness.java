/*
 * Builds and drives a Robolectric copy of the app for the menu and settings tests. A test creates
 * one harness, starts activities through it, acts on them with click or follow, and calls idle,
 * idleFor or await to let queued work run before asserting; it then calls close. The ServiceHost
 * shadow sends every startService into a static queue and every bindService into the current
 * harness. The harness resolves each intent against the manifest, builds the service once, and
 * delivers onStartCommand or onBind. Where DeviceUtils.isSkycontroller holds, idle also reports
 * orientation-sensor accuracy, and LocalSocketHost routes LocalSocket traffic to a Unix-domain
 * socket. NewLife resets the static state before each test's application exists.
 */
package com.renrinix.freeflight3.menusmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARProgressBar;
import com.renrinix.arsdk.arrouter.ARWifiHelper;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.skycontroller.LocalSocketNamespace;
import com.renrinix.skycontroller.MagnetoQualityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would: every service of the manifest is a real one,
 * created when the app first binds or starts it; a startService (and only that) reaches the
 * service's onStartCommand; and activities that an activity starts are built and resumed. As on a
 * SkyController (Build.MODEL), the host has its compass: an orientation sensor whose accuracy
 * (skycontroller.compass.accuracy, low by default) reaches each listener as Android tells it, and
 * the system's magnetometer-quality service (the stand-in) on its local socket, which the app's
 * LocalSocket reaches.
 */
public final class AppHarness
{
    /** The harness of the running test, which hosts the services the app binds; null in tests without one. */
    private static AppHarness current;
    /** The intents given to startService since the application was created. */
    private static final Queue<Intent> STARTED = new ConcurrentLinkedQueue<>();

    /**
     * Robolectric's application for the running test; it changes from test to test, so a harness
     * is built inside a test, after NewLife has run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services built so far, keyed by the class name the manifest resolved to, so every intent
     * resolving to one class shares one instance, which close destroys once.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every activity started through start, in start order, so close can tear them all down.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One start-id counter shared by all services: the first delivered command gets 1, the next 2,
     * whichever service receives it.
     */
    private int startId;
    /** The SkyController's orientation sensor, null on another host. */
    private Sensor compass;
    /**
     * Accuracy to report, a SensorManager.SENSOR_STATUS_* value; reportCompass reads it on every
     * idle.
     */
    private int compassAccuracy;
    /** The accuracy each listener of the compass was last told; Android starts each at unreliable. */
    private final Map<SensorEventListener, Integer> toldAccuracy = new HashMap<>();

    /**
     * Must be built before anything is started, because it makes this the harness that every
     * bindService of the app reaches.
     */
    public AppHarness()
    {
        // The app keeps these singletons for its whole life; a test starts a new life.
        clearStatic(ConnectionManager.class, "sInstance");
        clearStatic(ARWifiHelper.class, "instance");
        // From here on, binds go to this harness until NewLife clears it for the next test.
        current = this;
        if (DeviceUtils.isSkycontroller())
        {
            // Created only on that host; anywhere else compass stays null and reportCompass does
            // nothing.
            compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(compass);
            // Integer.getInteger reads the system property as a number and falls back to low when
            // it is absent or not a number; for example, a value of 3 reports high accuracy.
            compassAccuracy = Integer.getInteger("skycontroller.compass.accuracy", SensorManager.SENSOR_STATUS_ACCURACY_LOW);
            try
            {
                // Started before any activity exists; close stops it again.
                MagnetoQualityService.start();
            }
            catch (IOException e)
            {
                // A failed start fails the test at once instead of letting it run without the
                // service.
                throw new AssertionError(e);
            }
        }
    }

    /** The accuracy of the SkyController's compass (SensorManager.SENSOR_STATUS_*) from now on. */
    public void compass(int accuracy)
    {
        // The idle delivers the new accuracy to current listeners before the call returns, so the
        // test can assert on the screen right after.
        compassAccuracy = accuracy;
        idle();
    }

    /**
     * As the sensor's events do on Android: a listener of the compass is told its accuracy when it
     * differs from the one it was last told (unreliable for a new registration).
     */
    private void reportCompass()
    {
        if (compass == null)
        {
            return;
        }
        // First gathers only the listeners registered for this sensor, since the shadow's listener
        // list covers every sensor.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        List<SensorEventListener> listeners = new ArrayList<>();
        for (SensorEventListener listener : sensors.getListeners())
        {
            if (sensors.hasListener(listener, compass))
            {
                listeners.add(listener);
            }
        }
        // Forgets listeners that unregistered, so a listener that registers again starts over from
        // unreliable and is told the accuracy once more.
        toldAccuracy.keySet().retainAll(listeners);
        for (SensorEventListener listener : listeners)
        {
            // With accuracy low (1), a new listener gets onAccuracyChanged(1) once, and later
            // idles skip it until compass changes the value. If the accuracy is unreliable, a new
            // listener is never called. The repeated hasListener check skips a listener that an
            // earlier callback in this loop unregistered.
            if (toldAccuracy.getOrDefault(listener, SensorManager.SENSOR_STATUS_UNRELIABLE) != compassAccuracy && sensors.hasListener(listener, compass))
            {
                toldAccuracy.put(listener, compassAccuracy);
                listener.onAccuracyChanged(compass, compassAccuracy);
            }
        }
    }

    /** The app's service that the manifest declares for this intent, created the first time; null if none. */
    private ServiceController<? extends Service> service(Intent intent)
    {
        // Resolution goes through the package manager, so only services the manifest declares for
        // a matching intent are found; callers ignore the null they get for anything else.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null)
        {
            return null;
        }
        ServiceController<? extends Service> controller = services.get(info.serviceInfo.name);
        if (controller == null)
        {
            try
            {
                // create() runs onCreate here, once, the first time any start or bind reaches this
                // service.
                controller = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class)).create();
            }
            catch (ClassNotFoundException e)
            {
                // A manifest class missing from the test classpath fails the test.
                throw new AssertionError(e);
            }
            services.put(info.serviceInfo.name, controller);
        }
        return controller;
    }

    /** Gives a bind the service's binder, from onBind once for each intent, unless the test gave that intent one. */
    private void bind(Intent intent)
    {
        // Robolectric keeps the binders a test registered in this private map; reading it by
        // reflection lets a binder the test registered win over the real service.
        Map<?, ?> given = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForIntent");
        // Intent.FilterComparison compares by filterEquals, so intents that differ only in extras
        // count as the same intent here.
        ServiceController<? extends Service> controller = given.containsKey(new Intent.FilterComparison(intent)) ? null : service(intent);
        if (controller != null)
        {
            // Registers the binder returned by onBind before Robolectric's own bind runs, so that
            // bind hands it to the ServiceConnection.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, controller.get().getClass()), controller.get().onBind(intent));
        }
    }

    /**
     * Robolectric's setup() creates, starts and resumes the activity and makes it visible; the
     * idle that follows delivers the services it started and runs its posted work.
     */
    public <T extends Activity> T start(Class<T> activityClass, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that the given one started, if any. */
    public Activity follow(Activity from)
    {
        // getNextStartedActivity removes the intent from the shadow's record, so each started
        // activity is followed at most once.
        Intent next = shadowOf(from).getNextStartedActivity();
        // An implicit intent, such as a web page's ACTION_VIEW, has no component and is not
        // started; it returns null, as when no intent was started at all.
        if (next == null || next.getComponent() == null)
        {
            return null;
        }
        try
        {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Hands the started services their start commands and runs what is due on the main thread. */
    public void idle()
    {
        // At most ten rounds. Each round drains the start queue, then runs the main looper, and a
        // start made during a round is handled in the next. Chains up to ten deep settle in one
        // call, and any starts still queued wait for the next idle.
        for (int round = 0; round < 10; round++)
        {
            Intent intent;
            while ((intent = STARTED.poll()) != null)
            {
                ServiceController<? extends Service> controller = service(intent);
                if (controller != null)
                {
                    // Flags are 0, and startId keeps growing, so three starts in one test get 1, 2
                    // and 3.
                    controller.get().onStartCommand(intent, 0, ++startId);
                }
            }
            // Main-looper work runs first, so listeners it registers are in place when
            // reportCompass looks for them; the second idle runs what their accuracy callbacks
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            reportCompass();
            shadowOf(Looper.getMainLooper()).idle();
            // Stops as soon as a round queued no new start.
            if (STARTED.isEmpty())
            {
                return;
            }
        }
    }

    public void idleFor(long ms)
    {
        // Moves Robolectric's main-looper clock forward by ms and runs the tasks that fall due in
        // that span, then settles starts and the compass as idle does.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        idle();
    }

    /** Lets real time pass (device and discovery threads) until the condition holds. */
    public boolean await(BooleanSupplier condition, long timeoutMs)
    {
        // Uses the real clock, not the looper's, because the threads it waits for run in real
        // time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            // Each pass also moves the looper clock 50 ms, so delayed main-thread work keeps pace
            // with the real sleep below.
            idleFor(50);
            // The condition is checked before the deadline, so it is tried at least once, even
            // with a timeout of 0.
            if (condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            try
            {
                // Gives background threads real time; with timeoutMs 1000 the loop makes at most
                // about ten passes before returning false.
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the runner and gives up as a timeout would.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void click(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        if (view == null)
        {
            // The failure names the id's resource entry rather than its number.
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        // performClick runs the click listener synchronously, and idle then settles what it
        // started or posted.
        view.performClick();
        idle();
    }

    public void close()
    {
        // Activities end first, in the order they were started.
        for (ActivityController<? extends Activity> controller : activities)
        {
            try
            {
                // If an activity's state rejects a step, the rest of its chain is dropped.
                controller.pause().stop().destroy();
            }
            catch (RuntimeException ignored)
            {
                // already finished
            }
        }
        // What the activities started on their way out is started before the services end.
        idle();
        for (ServiceController<? extends Service> controller : services.values())
        {
            // Each service was created once, so each gets one onDestroy, whether it was started,
            // bound or both.
            controller.destroy();
        }
        // Runs what the services posted while they were being destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        // The compass check ties the stop to the constructor's start; a null from get() means the
        // service is not running.
        if (compass != null && MagnetoQualityService.get() != null)
        {
            MagnetoQualityService.get().stop();
        }
    }

    /**
     * Whether the app chose the device of that name already: it connects by itself to a device it
     * finds, and choosing the connected device again disconnects it.
     */
    public static boolean chosen(String name)
    {
        // Reads the app's connection singleton, which the constructor cleared, so only a device
        // chosen in this test counts.
        DeviceController controller = ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).getDroneDeviceController();
        // False when nothing is connected or the controller has no device service yet.
        return controller != null && controller.getDeviceService() != null && name.equals(controller.getDeviceService().getName());
    }

    /** The titles of the drawer's rows, sections in upper case. */
    public static List<String> drawerRows(Activity activity)
    {
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) activity.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        // A missing list or adapter gives an empty list instead of failing.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
        {
            Object item = adapter.getItem(i);
            if (item instanceof ARMenusManager.ARMenuSection)
            {
                // Upper-casing sections lets a test tell them from pages, as the Informations
                // section reads INFORMATIONS; rows of any other type are left out.
                rows.add(((ARMenusManager.ARMenuSection) item).getTitle().toUpperCase());
            }
            else if (item instanceof ARMenusManager.ARMenuPage)
            {
                rows.add(((ARMenusManager.ARMenuPage) item).getTitle());
            }
        }
        return rows;
    }

    /** The visible texts of a view tree, buttons as [TEXT], the drawer left out. */
    public static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * Walks the tree depth-first in child order, so texts come out in hierarchy order.
     */
    private static void collect(View view, List<String> texts)
    {
        // The drawer's list is told by drawerRows.
        if (view == null || view.getVisibility() != View.VISIBLE || view.getId() == com.renrinix.freeflight3.arutils.R.id.side_menu_listview)
        {
            // An invisible or gone view hides its whole subtree.
            return;
        }
        if (view instanceof ARButton)
        {
            // Checked before TextView and ViewGroup: a view that matches adds one entry, and any
            // children it has are not visited.
            texts.add("[" + ((ARButton) view).getText() + "]");
        }
        else if (view instanceof ARProgressBar)
        {
            // Shown as progress over maximum, for example 3/10.
            texts.add(((ARProgressBar) view).getProgress() + "/" + ((ARProgressBar) view).getMaxProgressValue());
        }
        else if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            // Empty labels are skipped, so blank placeholders add no entries.
            if (text != null && text.length() > 0)
            {
                texts.add(text.toString());
            }
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Sets a static field of the given class to null through reflection, private fields included;
     * a field that is absent fails the test with an AssertionError.
     */
    private static void clearStatic(Class<?> owner, String name)
    {
        try
        {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Android's part of startService and bindService: a start is queued for the next idle, a bind gets its service. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceHost extends ShadowContextImpl
    {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent)
        {
            // Robolectric's own handling comes first, so its record of started services and the
            // returned name stay as usual. The intent is only queued, and onStartCommand runs at
            // the next idle, not inside this call.
            ComponentName name = super.startService(intent);
            STARTED.add(intent);
            return name;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
        {
            // Without a harness, binds fall through to Robolectric's default behaviour.
            if (current != null)
            {
                // Must come before super, because Robolectric looks up the binder for the intent
                // while binding.
                current.bind(intent);
            }
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Android's LocalSocket, the members the app calls: a stream socket connected to a name of the
     * abstract namespace (a Unix-domain socket of this machine, LocalSocketNamespace), whose reads
     * wait at most the time setSoTimeout gives (0: no limit), then fail as Android's do.
     */
    @Implements(LocalSocket.class)
    public static class LocalSocketHost
    {
        /**
         * Set only once connect succeeds; null means the socket was never connected, which
         * getInputStream and close check.
         */
        private SocketChannel channel;
        /**
         * Registered for OP_READ on the channel; it lets a read wait for data with a time limit.
         */
        private Selector selector;
        /**
         * Read wait in milliseconds from setSoTimeout; 0 waits without limit.
         */
        private int timeout;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException
        {
            // LocalSocketNamespace.path maps the name to a Unix-domain socket path, and the
            // connect blocks until the peer accepts or refuses.
            SocketChannel socket = SocketChannel.open(StandardProtocolFamily.UNIX);
            try
            {
                socket.connect(UnixDomainSocketAddress.of(LocalSocketNamespace.path(endpoint.getName())));
                // Non-blocking after connect, so reads return 0 when nothing is waiting and the
                // selector does the waiting.
                socket.configureBlocking(false);
                selector = Selector.open();
                socket.register(selector, SelectionKey.OP_READ);
            }
            catch (IOException e)
            {
                // Closed on failure so a failed connect keeps no descriptor open; channel stays
                // null.
                socket.close();
                throw e;
            }
            channel = socket;
        }

        @Implementation
        protected void setSoTimeout(int n)
        {
            timeout = n;
        }

        @Implementation
        protected InputStream getInputStream() throws IOException
        {
            if (channel == null)
            {
                throw new IOException("socket not created");
            }
            // Each call makes a new stream, and all of them read the same channel.
            return new InputStream()
            {
                @Override
                public int read() throws IOException
                {
                    byte[] one = new byte[1];
                    // Masked to 0..255 so that a byte of 0xFF is not taken for end of stream (-1).
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException
                {
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    while (true)
                    {
                        // Returns the bytes read, -1 at end of stream, or 0 when nothing has
                        // arrived yet.
                        int n = channel.read(buffer);
                        // A zero-length request returns 0 at once instead of waiting for data it
                        // cannot take.
                        if (n != 0 || len == 0)
                        {
                            return n;
                        }
                        // select(0) blocks until data arrives; with a timeout of 200, a read that
                        // finds nothing within 200 ms fails.
                        if (selector.select(timeout) == 0 && timeout > 0)
                        {
                            throw new IOException("Try again");
                        }
                        // Without clearing, a key left in the set makes select return 0, and a
                        // timed read would fail even though data is ready.
                        selector.selectedKeys().clear();
                    }
                }
            };
        }

        @Implementation
        protected void close() throws IOException
        {
            if (channel != null)
            {
                // Both are closed; a close before connect does nothing.
                selector.close();
                channel.close();
            }
        }
    }

    /**
     * Before each test's application is created: what it registers stays, nothing of an earlier
     * test does; and the device model that appstart.model names (the README start), which the
     * application's static block reads when its class is loaded.
     */
    public static final class NewLife implements TestEnvironmentLifecyclePlugin
    {
        @Override
        public void onSetupApplicationState()
        {
            if (System.getProperty("appstart.model") != null)
            {
                ShadowBuild.setModel(System.getProperty("appstart.model"));
            }
            // Drops an earlier test's LocalBroadcastManager, so its receivers cannot get this
            // test's broadcasts.
            clearStatic(LocalBroadcastManager.class, "mInstance");
            // Binds made while the new application starts, before any harness exists, fall through
            // to Robolectric.
            current = null;
            // Starts queued in an earlier test but never delivered are dropped.
            STARTED.clear();
        }
    }
}
