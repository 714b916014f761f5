package com.renrinix.freeflight3.menusmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would: the services the app binds are real ones
 * (discovery, the device controllers, the academy), a startService reaches the service's
 * onStartCommand, and activities that an activity starts are built and resumed.
 */
public final class AppHarness
{
    private static final List<Class<? extends Service>> BOUND = new ArrayList<>();

    static
    {
        BOUND.add(ARDiscoveryService.class);
        BOUND.add(ARAcademyManager.class);
        BOUND.add(JumpingSumoDeviceController.class);
        BOUND.add(ARDrone3DeviceController.class);
        BOUND.add(MiniDroneDeviceController.class);
        BOUND.add(SkyControllerDeviceController.class);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;

    public AppHarness()
    {
        // The app keeps these singletons for its whole life; a test starts a new life.
        clearStatic(ConnectionManager.class, "sInstance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        for (Class<? extends Service> c : BOUND)
        {
            bind(c);
        }
    }

    /** Makes one more of the app's services a real one for the app to bind and start. */
    public void bind(Class<? extends Service> c)
    {
        ServiceController<? extends Service> controller = Robolectric.buildService(c).create();
        Intent intent = new Intent(app, c);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), controller.get().onBind(intent));
        services.put(c.getName(), controller);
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
            Intent previous = null;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                ServiceController<? extends Service> controller = intent.getComponent() == null ? null : services.get(intent.getComponent().getClassName());
                // Robolectric lists a bindService as a start too: the app's startService then
                // bindService of one intent is one start.
                boolean bindOfLastStart = previous != null && intent.filterEquals(previous)
                        && String.valueOf(intent.getExtras()).equals(String.valueOf(previous.getExtras()));
                if (controller != null && !bindOfLastStart)
                {
                    controller.get().onStartCommand(intent, 0, ++startId);
                }
                previous = intent;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app).peekNextStartedService() == null)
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
        for (ServiceController<? extends Service> controller : services.values())
        {
            controller.destroy();
        }
        idle();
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

    /** The visible texts of a view tree, buttons as [TEXT], lists left out. */
    public static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        // The drawer's list is told by drawerRows.
        if (view == null || view.getVisibility() != View.VISIBLE || view instanceof ListView)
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
}
