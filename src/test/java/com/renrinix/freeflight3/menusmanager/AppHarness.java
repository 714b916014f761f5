package com.renrinix.freeflight3.menusmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.arrouter.ARWifiHelper;
import com.renrinix.controller.devicecontrollers.DeviceController;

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
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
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
 * service's onStartCommand; and activities that an activity starts are built and resumed.
 */
public final class AppHarness
{
    /** The harness of the running test, which hosts the services the app binds; null in tests without one. */
    private static AppHarness current;
    /** The intents given to startService since the application was created. */
    private static final Queue<Intent> STARTED = new ConcurrentLinkedQueue<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;

    public AppHarness()
    {
        // The app keeps these singletons for its whole life; a test starts a new life.
        clearStatic(ConnectionManager.class, "sInstance");
        clearStatic(ARWifiHelper.class, "instance");
        current = this;
    }

    /** The app's service that the manifest declares for this intent, created the first time; null if none. */
    private ServiceController<? extends Service> service(Intent intent)
    {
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
                controller = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class)).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            services.put(info.serviceInfo.name, controller);
        }
        return controller;
    }

    /** Gives a bind the service's binder, from onBind once for each intent, unless the test gave that intent one. */
    private void bind(Intent intent)
    {
        Map<?, ?> given = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForIntent");
        ServiceController<? extends Service> controller = given.containsKey(new Intent.FilterComparison(intent)) ? null : service(intent);
        if (controller != null)
        {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, controller.get().getClass()), controller.get().onBind(intent));
        }
    }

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
        Intent next = shadowOf(from).getNextStartedActivity();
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
        for (int round = 0; round < 10; round++)
        {
            Intent intent;
            while ((intent = STARTED.poll()) != null)
            {
                ServiceController<? extends Service> controller = service(intent);
                if (controller != null)
                {
                    controller.get().onStartCommand(intent, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (STARTED.isEmpty())
            {
                return;
            }
        }
    }

    public void idleFor(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        idle();
    }

    /** Lets real time pass (device and discovery threads) until the condition holds. */
    public boolean await(BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            idleFor(50);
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
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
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
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        idle();
    }

    public void close()
    {
        for (ActivityController<? extends Activity> controller : activities)
        {
            try
            {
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
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether the app chose the device of that name already: it connects by itself to a device it
     * finds, and choosing the connected device again disconnects it.
     */
    public static boolean chosen(String name)
    {
        DeviceController controller = ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).getDroneDeviceController();
        return controller != null && controller.getDeviceService() != null && name.equals(controller.getDeviceService().getName());
    }

    /** The titles of the drawer's rows, sections in upper case. */
    public static List<String> drawerRows(Activity activity)
    {
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) activity.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
        {
            Object item = adapter.getItem(i);
            if (item instanceof ARMenusManager.ARMenuSection)
            {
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

    private static void collect(View view, List<String> texts)
    {
        // The drawer's list is told by drawerRows.
        if (view == null || view.getVisibility() != View.VISIBLE || view.getId() == com.renrinix.freeflight3.arutils.R.id.side_menu_listview)
        {
            return;
        }
        if (view instanceof ARButton)
        {
            texts.add("[" + ((ARButton) view).getText() + "]");
        }
        else if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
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
            ComponentName name = super.startService(intent);
            STARTED.add(intent);
            return name;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
        {
            if (current != null)
            {
                current.bind(intent);
            }
            return super.bindService(intent, connection, flags);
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
            clearStatic(LocalBroadcastManager.class, "mInstance");
            current = null;
            STARTED.clear();
        }
    }
}
