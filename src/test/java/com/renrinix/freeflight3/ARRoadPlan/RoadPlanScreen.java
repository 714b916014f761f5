/*
 * Wraps the road plan page of a MainARActivity for tests. open and choose click drawer rows, and
 * accessors reach the timeline controller's views. Gesture helpers feed touch and drag events
 * straight into views: adding a command holds its palette cell, then sends drag events to either
 * the empty-script placeholder or the action list, while moves and removals are touch sequences on
 * the list. Reading helpers return the script's actions as text and the simulator's drawn points,
 * read by reflection. All MotionEvents share one clock that advances 20 ms per event, and each
 * gesture ends by idling so the work it posted runs.
 */
package com.renrinix.freeflight3.ARRoadPlan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.freeflight3.ARRoadPlan.fragments.ARRoadPlanTimelineController;
import com.renrinix.freeflight3.ARRoadPlan.views.ARSimulatorView;
import com.renrinix.freeflight3.arplan.ARTimelineFragment;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The road plan page as the drawer opens it, and the gestures a user edits its timeline with. */
final class RoadPlanScreen
{
    /**
     * Each value is the command's position in the palette, which hold passes to setSelection and
     * uses to find the cell.
     */
    static final int STRAIGHT = 0, TURN = 1, SPEED = 2, WAIT = 3, PICTURE = 4, VIDEO = 5, POSTURE = 6, JUMP = 7, LED = 8, ANIMATION = 9;

    final AppHarness app;
    final MainARActivity main;
    /**
     * Cast from the center fragment when the screen is built, so it holds only after the road plan
     * row has been chosen, which open does first.
     */
    final ARRoadPlanTimelineController controller;
    /**
     * Start of the clock that motion advances by 20 ms for each event.
     */
    private long time = SystemClock.uptimeMillis();

    private RoadPlanScreen(AppHarness app, MainARActivity main)
    {
        this.app = app;
        this.main = main;
        this.controller = (ARRoadPlanTimelineController) main.getCenterFragment();
    }

    static RoadPlanScreen open(AppHarness app, MainARActivity main)
    {
        choose(app, main, "Road plan");
        return new RoadPlanScreen(app, main);
    }

    /** Chooses a row of the drawer as a user does. */
    static void choose(AppHarness app, MainARActivity main, String title)
    {
        List<String> rows = AppHarness.drawerRows(main);
        int position = rows.indexOf(title);
        assertTrue(title + " in " + rows, position >= 0);
        ListView list = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        // getView is given no view to reuse, so it builds a fresh row for the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        app.idle();
    }

    ARTimelineFragment timeline()
    {
        return controller.getFragmentOfClass(ARTimelineFragment.class);
    }

    ListView palette()
    {
        return (ListView) main.findViewById(R.id.commandsListview);
    }

    ListView actionList()
    {
        return (ListView) main.findViewById(R.id.actionListview);
    }

    /** The actions of the script, as the timeline holds them. */
    List<ARTimelineAction> script()
    {
        // Read through timeline() on each call, so it reflects edits made since the last call.
        return timeline().getListviewDatas().get(1).getDatas();
    }

    /** "Name values" of each action of the script. */
    List<String> described()
    {
        List<String> out = new ArrayList<>();
        for (ARTimelineAction action : script())
        {
            // trim removes the trailing space left when getValuesString() is empty.
            out.add((action.getName() + " " + action.getValuesString()).trim());
        }
        return out;
    }

    /** Drags a command of the palette to the end of the script: a long press, then the drop. */
    void add(int command)
    {
        hold(command);
        View label = main.findViewById(R.id.placeholderLabel);
        // An empty script shows the placeholder, which accepts the drop directly.
        if (label.getVisibility() == View.VISIBLE)
        {
            drag(label, DragEvent.ACTION_DRAG_ENTERED, 0);
            drag(label, DragEvent.ACTION_DROP, 0);
        }
        else
        {
            ListView list = actionList();
            // One pixel below the last visible row, so the drop position falls after every row and
            // the command is appended.
            int below = list.getChildAt(list.getChildCount() - 1).getBottom() + 1;
            drag(list, DragEvent.ACTION_DRAG_ENTERED, below);
            drag(list, DragEvent.ACTION_DRAG_LOCATION, below);
            drag(list, DragEvent.ACTION_DRAG_ENDED, below);
        }
        // Lets the list's animations and posted updates finish before the next gesture or check.
        app.idleFor(200);
    }

    /** Long-presses a command of the palette, which starts dragging it. */
    void hold(int command)
    {
        ListView palette = palette();
        // Scrolls the command into view and lays the list out; the child index then subtracts the
        // first visible position, for example command 9 with position 4 first gives child 5.
        palette.setSelection(command);
        app.idle();
        View cell = palette.getChildAt(command - palette.getFirstVisiblePosition());
        cell.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 1, 1));
        // The touch is held for 300 ms of idle time, and the cancel then ends it without a click.
        app.idleFor(300);
        cell.dispatchTouchEvent(motion(MotionEvent.ACTION_CANCEL, 1, 1));
    }

    /** Long-presses a row of the script and drags it onto another row. */
    void move(int from, int to)
    {
        ListView list = actionList();
        list.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, list.getWidth() / 2f, middle(list, from)));
        // Holds the row for a full second before moving, so the list treats the press as a long
        // press and starts the move.
        app.idleFor(1000);
        list.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, list.getWidth() / 2f, middle(list, to)));
        list.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, list.getWidth() / 2f, middle(list, to)));
        app.idleFor(200);
    }

    /** Flings a row of the script out sideways. */
    void remove(int position)
    {
        ListView list = actionList();
        // A down at x = 10 and an up near the right edge 20 ms later, with no move between, make a
        // fast horizontal swipe across the row.
        list.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 10, middle(list, position)));
        list.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, list.getWidth() - 10, middle(list, position)));
        app.idleFor(200);
    }

    /** The points of the path the simulator draws: x, y and whether an action's icon marks it. */
    List<String> path()
    {
        ARSimulatorView simulator = (ARSimulatorView) main.findViewById(R.id.simulatorView);
        List<String> out = new ArrayList<>();
        // Reads the simulator's private point list; each point is a PointF that also has a
        // "bitmap" field, and a non-null bitmap is reported as " icon".
        for (Object point : (List<?>) ReflectionHelpers.getField(simulator, "mListOfPoints"))
        {
            android.graphics.PointF p = (android.graphics.PointF) point;
            out.add(Math.round(p.x) + "," + Math.round(p.y) + (ReflectionHelpers.getField(point, "bitmap") != null ? " icon" : ""));
        }
        return out;
    }

    /** Types a name in the dialog that asks one and presses its button. */
    void answerName(String name, String button)
    {
        // The name dialog is the most recent dialog shown, so this call must come right after the
        // button that opens it.
        ARAlertDialog dialog = (ARAlertDialog) ShadowDialog.getLatestDialog();
        ((AREditText) dialog.getFirstElement(AREditText.class)).setText(name);
        press(dialog, button);
    }

    void press(Dialog dialog, String text)
    {
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text + " in " + AppHarness.texts(dialog.getWindow().getDecorView()), button);
        button.performClick();
        app.idle();
    }

    private static View find(View view, String text)
    {
        // Matches the button text ignoring case, so "Save" finds a button labelled "SAVE".
        if (view instanceof ARButton && text.equalsIgnoreCase(((ARButton) view).getText()))
        {
            return view;
        }
        // Depth-first through child views, returning the first matching button or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static float middle(ListView list, int position)
    {
        // Converts the adapter position to a child index, so the row must be on screen; the result
        // is in the list's own coordinates.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return (row.getTop() + row.getBottom()) / 2f;
    }

    private MotionEvent motion(int action, float x, float y)
    {
        // Each event is 20 ms later than the one before, so a gesture's events arrive in time
        // order.
        time += 20;
        return MotionEvent.obtain(time, time, action, x, y, 0);
    }

    /** Hands a drag event to the drag listener of the view, as the window does during a drag. */
    static void drag(View view, int action, float y)
    {
        // DragEvent's constructor is not public, so the event is built by reflection, and only its
        // action and y are set.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mY", y);
        Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
        // Calls the listener set with setOnDragListener directly instead of dispatching through
        // the window, so the view must have one.
        View.OnDragListener listener = ReflectionHelpers.getField(listeners, "mOnDragListener");
        listener.onDrag(view, event);
    }
}
