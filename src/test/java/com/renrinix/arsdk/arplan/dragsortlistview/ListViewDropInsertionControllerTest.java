/*
 * Checks ListViewDropInsertionController's autoscroll while a drag rests at the list's bottom
 * edge. A 100-row list sits in a 400 by 400 layout, and drag events are built by reflection. A
 * scroll listener records the thread of every scroll state change, and each of them must be the
 * main looper's thread. Stopping the controller is then called from another thread and must finish
 * within two seconds.
 */
package com.renrinix.arsdk.arplan.dragsortlistview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.renrinix.arsdk.argraphics.ARApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The drop controller of a plan list while a drag rests at the list's bottom edge. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ARApplication.class)
public class ListViewDropInsertionControllerTest {

    @Test
    public void autoscrollScrollsOnTheListsThreadAndStopsWhenAsked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // A hundred rows make the list far taller than its 400 pixels, so there is room to scroll
        // down.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            rows.add("Row " + i);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        // The shadow view is 40 pixels high, the same size passed to the controller.
        View shadow = new View(activity);
        root.addView(list, new FrameLayout.LayoutParams(400, 400));
        root.addView(shadow, new FrameLayout.LayoutParams(400, 40));
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
        shadowOf(Looper.getMainLooper()).idle();

        // Synchronized because the test reads the list after other threads have been running.
        final List<Thread> scrolledOn = Collections.synchronizedList(new ArrayList<Thread>());
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrolledOn.add(Thread.currentThread());
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        ListViewDropInsertionController controller = new ListViewDropInsertionController(list, shadow, 40);
        controller.startManagingListView();

        // The drag passes the middle of the list, then rests at its bottom edge.
        controller.onDrag(list, drag(DragEvent.ACTION_DRAG_ENTERED, 200));
        controller.onDrag(list, drag(DragEvent.ACTION_DRAG_LOCATION, 200));
        // y 390 is 10 pixels above the bottom of the 400-pixel list.
        controller.onDrag(list, drag(DragEvent.ACTION_DRAG_LOCATION, 390));
        // The pause gives the autoscroll thread time to post work, and idling the main looper then
        // runs that work, which is where scrolling must happen.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scrolledOn.isEmpty());
        for (Thread thread : new ArrayList<>(scrolledOn)) {
            assertSame(Looper.getMainLooper().getThread(), thread);
        }

        // Stopping while it scrolls ends the autoscroll thread.
        Thread stop = new Thread(controller::stopManagingListView);
        // A daemon thread cannot keep the test JVM alive if the stop call hangs; one still alive
        // after the two-second join means it hung.
        stop.setDaemon(true);
        stop.start();
        stop.join(2000);
        assertFalse(stop.isAlive());
    }

    private static DragEvent drag(int action, float y) {
        // The fields are set by reflection because the test has no public way to build a
        // DragEvent; only the action and y are set.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mY", y);
        return event;
    }
}
