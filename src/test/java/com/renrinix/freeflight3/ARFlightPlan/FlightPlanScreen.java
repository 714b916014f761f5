/*
 * Test helper that starts the app with a chosen purchase state and a discovered ARDrone-family
 * device named Bebop1. It connects that device from the drawer, then drives the flight plan page
 * with clicks and synthetic touches. Each action ends by idling the harness, so queued UI work
 * runs before the caller asserts. start must come first; close undoes the system property and
 * purchase state start set. Dialog and popup lookups act on the most recently shown one, so
 * callers use them right after the action that shows it.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.freeflight3.ARFlightPlan.model.FlightPlanDataCenter;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanParser;
import com.renrinix.freeflight3.ARInAppPurchase.util.IabHelper;
import com.renrinix.freeflight3.flightplan.ARFlightPlanUtils;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * The app started with a stand-in Bebop that discovery lists, connected from the drawer, and the
 * gestures a user makes on the flight plan page's map.
 */
final class FlightPlanScreen
{
    /**
     * Registered as purchased when start is called with bought set to true.
     */
    static final String SKU = "com.renrinix.freeflight3.flightplan";
    /**
     * The drawer label that start waits for and then chooses.
     */
    static final String DRONE = "Bebop1";

    final AppHarness app;
    final MainARActivity main;

    private FlightPlanScreen(AppHarness app, MainARActivity main)
    {
        this.app = app;
        this.main = main;
    }

    /** Starts the app with the drone connected, the flight plan bought or not. */
    static FlightPlanScreen start(boolean bought)
    {
        // Cleared first, so a purchase left by an earlier test cannot unlock the page when bought
        // is false.
        IabHelper.clearPurchasesForTest();
        if (bought)
        {
            IabHelper.addPurchaseForTest(SKU);
        }
        // The stand-in device plays the family that discovery is set to list.
        System.setProperty(ARDiscoveryService.DEVICES_PROPERTY, "ARDISCOVERY_PRODUCT_ARDRONE:" + DRONE);
        AppHarness app = new AppHarness();
        final MainARActivity main = app.start(MainARActivity.class, null);
        // The plans folder is fixed once per run: a test starts with none.
        ARFlightPlanUtils.deleteFileOrFolder(new File(SavedPlanParser.SAVEPLAN_LIST_FOLDER));
        new File(SavedPlanParser.SAVEPLAN_LIST_FOLDER).mkdirs();
        FlightPlanScreen screen = new FlightPlanScreen(app, main);
        // Waits up to ten seconds for discovery; on failure the message lists the drawer rows.
        assertTrue("listed: " + AppHarness.drawerRows(main), app.await(() -> AppHarness.drawerRows(main).contains(DRONE), 10000));
        // Chooses the drone only when the harness reports it is not chosen yet.
        if (!AppHarness.chosen(DRONE))
        {
            screen.choose(DRONE);
        }
        // Connected means a device controller exists and is started, and the drawer has gained the
        // "Flight plan" row that the tests open; this waits up to twenty seconds.
        assertTrue("connected: " + AppHarness.drawerRows(main), app.await(() -> main.getDeviceController() != null
                && main.getDeviceController().getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED
                && AppHarness.drawerRows(main).contains("Flight plan"), 20000));
        return screen;
    }

    /** Opens the page from the drawer; once its map is ready, answers the product question. */
    ARFlightPlanMapController open()
    {
        choose("Flight plan");
        assertTrue(main.getCenterFragment() instanceof ARFlightPlanMapController);
        // Lets 500 ms pass so the map can finish loading and show the product dialog.
        app.idleFor(500);
        Dialog product = ShadowDialog.getLatestDialog();
        // Clicks only a dialog that is still showing, so an already answered question is left
        // alone.
        if (product instanceof SelectProductDialog && product.isShowing())
        {
            click(product.findViewById(R.id.bebop_product_layout));
        }
        return page();
    }

    ARFlightPlanMapController page()
    {
        return (ARFlightPlanMapController) main.getCenterFragment();
    }

    FlightPlanDataCenter plan()
    {
        return page().getDataCenter();
    }

    /**
     * Finds the drawer row by its label, fails with the row list if the label is missing, clicks
     * it, then idles.
     */
    void choose(String title)
    {
        List<String> rows = AppHarness.drawerRows(main);
        int position = rows.indexOf(title);
        assertTrue(title + " in " + rows, position >= 0);
        ListView list = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        app.idle();
    }

    void click(View view)
    {
        view.performClick();
        app.idle();
    }

    void click(int id)
    {
        click(main.findViewById(id));
    }

    /** Three waypoints, then a point of interest that the second waypoint looks at. */
    void drawPlan()
    {
        tap(300, 200);
        tap(450, 260);
        tap(600, 200);
        longPress(450, 120);
        click(popupButton(R.id.poi_button));
        tap(450, 260);
        click(R.id.btn_validate_poi_edition);
    }

    /** A tap on the map at a point of the map's view. */
    void tap(float x, float y)
    {
        // A 50 ms hold, far shorter than longPress's 800 ms, followed by 400 ms of idling before
        // the next gesture.
        touch(x, y, 50);
        app.idleFor(400);
    }

    /** A finger held still on the map. */
    void longPress(float x, float y)
    {
        touch(x, y, 800);
    }

    /**
     * Sends down, a move to the same point 10 ms later, a hold of holdMs, then up; every event
     * carries the same down time, as one gesture requires.
     */
    private void touch(float x, float y, long holdMs)
    {
        View map = main.findViewById(R.id.mapLayout);
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move to the same coordinates keeps the finger still rather than starting a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        // idleFor lets holdMs pass, so the up event comes about holdMs after the down event.
        app.idleFor(holdMs);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }

    /** A button of the popup a long press showed. */
    View popupButton(int id)
    {
        // Takes the latest popup window the application shadow recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** The first view of that class in the dialog shown last. */
    <T extends View> T inDialog(Class<T> type)
    {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    /** The button of the dialog shown last that shows this text. */
    ARButton dialogButton(String text)
    {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ARButton.class, text);
    }

    private static <T extends View> T find(View view, Class<T> type)
    {
        return find(view, type, null);
    }

    private static <T extends View> T find(View view, Class<T> type, String text)
    {
        // A view matches if it is of the requested class and, when text is given, is an ARButton
        // showing exactly that text.
        if (type.isInstance(view) && (text == null || (view instanceof ARButton && text.equals(((ARButton) view).getText()))))
        {
            return type.cast(view);
        }
        // Depth-first search of the children in order; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
            {
                return found;
            }
        }
        // Returns null when neither the view nor any descendant matches.
        return null;
    }

    void close()
    {
        // Closes the app before clearing the discovery property and purchases that start set.
        app.close();
        System.clearProperty(ARDiscoveryService.DEVICES_PROPERTY);
        IabHelper.clearPurchasesForTest();
    }
}
