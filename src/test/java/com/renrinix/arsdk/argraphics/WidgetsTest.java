/*
 * Drives the widget library under Robolectric, one widget per test. show places the widget in a
 * FrameLayout root with a fixed 800 by 600 layout. touch and KeyEvent dispatch send the input.
 * Recording listeners then check which calls the widget made and its state. Each test gets a new
 * activity and root from setUp, so no state carries over between tests.
 */
package com.renrinix.arsdk.argraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.arplan.HorizontalListView;
import com.renrinix.arsdk.arplan.dragsortlistview.DragSortListView;
import com.renrinix.freeflight3.generic.ARPopupMenuFlipCell;
import com.renrinix.freeflight3.popupmenu.ARPopupMenu;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The widget library as the screens use it: themed button, slider, segmented control, popup menu table, plan lists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ARApplication.class)
public class WidgetsTest {
    /**
     * Both fields are rebuilt by setUp before every test.
     */
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /** Adds the view at the given size and lays it out. */
    private <T extends View> T show(T view, int width, int height) {
        // Clearing first leaves only the widget under test in the root.
        root.removeAllViews();
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        relayout();
        return view;
    }

    private void relayout() {
        // Measuring with EXACTLY specs gives the same 800 by 600 layout whatever the emulated
        // screen is. Idling the main looper then runs any work that the layout posted.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        // Moves the clock on, so each event's time is later than the one before it.
        SystemClock.sleep(10);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state. The event is recycled right
        // after dispatch, so a widget must not keep it.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void themedButtonShowsItsTextInTheColoursOfItsState() {
        ARButton button = show(new ARButton(activity), 200, 60);
        // The assertions below read the third, sixth and ninth colours as the text colour for the
        // normal, pressed and disabled states.
        button.setARTheme(new ARTheme(Color.WHITE, Color.BLACK, Color.RED, Color.BLACK, Color.WHITE, Color.GREEN, Color.GRAY, Color.BLACK, Color.BLUE));
        button.setText("Take off");
        ARLabel label = (ARLabel) button.findViewById(R.id.arbutton_text);
        assertEquals("Take off", button.getText());
        assertEquals(Color.RED, label.getCurrentTextColor());
        button.setPressed(true);
        assertEquals(Color.GREEN, label.getCurrentTextColor());
        // Pressed is cleared first, so the last check sees only the disabled state.
        button.setPressed(false);
        button.setEnabled(false);
        assertEquals(Color.BLUE, label.getCurrentTextColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themedImageShowsTheHighlightedColoursWhileHighlighted() {
        ARImageView image = show(new ARImageView(activity), 10, 10);
        image.setARTheme(new ARTheme(Color.RED, Color.BLACK, Color.RED, Color.GREEN, Color.BLACK, Color.GREEN, Color.GRAY, Color.BLACK, Color.GRAY));
        // The image itself is white, so the red or green read back can only come from the theme.
        image.setImageDrawable(new ColorDrawable(Color.WHITE));
        assertEquals(Color.RED, drawnColour(image));
        image.setHighlighted(true);
        assertEquals(Color.GREEN, drawnColour(image));
        image.setHighlighted(false);
        assertEquals(Color.RED, drawnColour(image));
    }

    /** The colour of the middle of the image the view shows. */
    private static int drawnColour(ARImageView image) {
        // A 10 by 10 bitmap, the same size the view was given; (5, 5) is its middle.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Drawable drawable = image.getThemedDrawable();
        drawable.setBounds(0, 0, 10, 10);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(5, 5);
    }

    @Test
    public void roundRectSliderReportsTheValueTheUserDragsTo() {
        ARRoundRectSlider bar = show(new ARRoundRectSlider(activity), 400, 60);
        final List<String> changes = new ArrayList<>();
        // With a maximum of 100, progress reads as a percentage of the track.
        bar.getSlider().setMaxProgressValue(100);
        bar.getSlider().setOnARSliderListener(new ARSlider.OnARSliderListener() {
            public void onProgressChanged(ARSlider slider, int progress, boolean fromUser) { changes.add(progress + " " + fromUser); }
            public void onStartTrackingTouch(ARSlider slider) { changes.add("start"); }
            public void onStopTrackingTouch(ARSlider slider) { changes.add("stop"); }
        });
        // Setting progress in code must not notify the listener, which is why the list is checked
        // empty right after.
        bar.getSlider().setProgress(30);
        assertTrue(changes.toString(), changes.isEmpty());
        ARSlider slider = bar.getSlider();
        // Checks that layout gave the slider a real track wider than its thumb, so the middle and
        // the right end are different positions.
        assertTrue(slider.getWidth() > slider.getThumbDrawableWidth());
        float middle = slider.getWidth() / 2f;
        // A press in the middle reports start and then 50 from the user. Releasing at the full
        // width reports 100 and then stop.
        touch(slider, MotionEvent.ACTION_DOWN, middle, 30);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth(), 30);
        assertEquals(Arrays.asList("start", "50 true", "100 true", "stop"), changes);
        assertEquals(100, slider.getProgress());
    }

    @Test
    public void buttonWithNoBackgroundImageIsBuilt() {
        // A "@null" background image checks that building the button copes with having no image.
        ARButton button = new ARButton(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.backgroundImage, "@null").build());
        show(button, 200, 60);
        assertTrue(button.isShown());
    }

    @Test
    public void sliderMovedWithTheDpadReportsTheChangeAsTheUsers() {
        ARSlider slider = show(new ARRoundRectSlider(activity), 400, 60).getSlider();
        final List<String> changes = new ArrayList<>();
        slider.setOnARSliderListener(new ARSlider.OnARSliderListener() {
            public void onProgressChanged(ARSlider s, int progress, boolean fromUser) { changes.add(progress + " " + fromUser); }
            public void onStartTrackingTouch(ARSlider s) { }
            public void onStopTrackingTouch(ARSlider s) { }
        });
        // The centre press reports nothing. Only the right press that follows reports a change:
        // one step up from 0 to 1, marked as from the user.
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(Arrays.asList("1 true"), changes);
    }

    @Test
    public void segmentedControlChecksTheSegmentTapped() {
        ARSegmentedControl control = show(new ARSegmentedControl(activity), 300, 50);
        final List<Integer> checked = new ArrayList<>();
        control.setSegments("Quality", "Time", "Auto");
        // Unchecks every segment before the listener is set. The checkSegment(0) after it adds
        // nothing to the list, since only the tapped segment is recorded.
        control.checkSegment(-1);
        control.setSegmentItemCheckedChangeListener((c, index) -> checked.add(index));
        control.checkSegment(0);
        control.enableSegment(false, 1);
        // With three segments across 300 pixels each one is 100 wide. x 150 falls on the disabled
        // second segment and is ignored, while x 250 checks the third, index 2, "Auto".
        touch(control, MotionEvent.ACTION_DOWN, 150, 25);
        touch(control, MotionEvent.ACTION_UP, 150, 25);
        touch(control, MotionEvent.ACTION_DOWN, 250, 25);
        touch(control, MotionEvent.ACTION_UP, 250, 25);
        assertEquals(Arrays.asList(2), checked);
        assertEquals("Auto", control.getCheckedSegment());
    }

    @Test
    public void segmentedControlGivenFewerSegmentsIgnoresTheDpadOnAGoneOne() {
        ARSegmentedControl control = show(new ARSegmentedControl(activity), 300, 50);
        final List<Integer> checked = new ArrayList<>();
        control.setSegments("Quality", "Time", "Auto");
        control.setSegmentItemCheckedChangeListener((c, index) -> checked.add(index));
        // Three right presses move the dpad position as far as the three segments allow. None of
        // them checks anything, as the empty list at the end shows.
        for (int i = 0; i < 3; i++) {
            control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // Going down to two segments leaves the dpad position on a segment that is gone. The
        // centre press must then neither check a segment nor throw.
        control.setSegments("Quality", "Time");
        control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(Collections.emptyList(), checked);
        assertNull(control.getCheckedSegment());
    }

    @Test
    public void popupMenuTableBuildsItsRowsAndReportsTheOneClicked() {
        // The attribute names the layout that each row is inflated from; the cast below checks
        // that the row is that cell type.
        ARPopupMenu menu = new ARPopupMenu(activity, Robolectric.buildAttributeSet()
                .addAttribute(com.renrinix.freeflight3.piloting.R.attr.cellResourceFile, "@layout/arpopupmenu_flipcell_element").build());
        final List<Object> chosen = new ArrayList<>();
        menu.setARPopupMenuListener((m, item, index) -> chosen.addAll(Arrays.asList(item, index)));
        for (int i = 0; i < 4; i++) {
            menu.addItem(new ARPopupMenuItem(null, R.drawable.arbutton, new ARTheme()));
        }
        show(menu, 64, 400);
        ListView list = (ListView) menu.findViewById(com.renrinix.freeflight3.piloting.R.id.arpm_listview);
        assertEquals(4, list.getAdapter().getCount());
        // Builds the row for position 2 straight from the adapter; the icon check shows that the
        // item's drawable reached the cell.
        View row = list.getAdapter().getView(2, null, list);
        assertTrue(row instanceof ARPopupMenuFlipCell);
        assertTrue(((ARPopupMenuFlipCell) row).getIconImage().getDrawable() != null);
        // Position and id are both 2; the listener must receive the item at that index together
        // with the index.
        list.performItemClick(row, 2, 2);
        assertEquals(Arrays.asList(menu.getItemAtIndex(2), 2), chosen);
        // The chosen row stays chosen when the menu is rebuilt with an item before it.
        menu.insertItemAtIndex(new ARPopupMenuItem(null, R.drawable.arbutton, new ARTheme()), 0);
        // Inserting at index 0 moves the chosen row from 2 to 3.
        assertEquals(3, list.getCheckedItemPosition());
    }

    @Test
    public void planListsReorderByDragAndScrollToTheItemTapped() {
        DragSortListView actions = new DragSortListView(activity);
        // Twelve rows, 50 pixels high and full width; the 400-pixel list shows eight of them.
        actions.setAdapter(items(AbsListView.LayoutParams.MATCH_PARENT, 50));
        final List<Integer> drops = new ArrayList<>();
        actions.setDropListener((from, to) -> drops.addAll(Arrays.asList(from, to)));
        show(actions, 300, 400);
        // A long press picks the first action up; it is dropped on the fourth row.
        touch(actions, MotionEvent.ACTION_DOWN, 150, 25);
        // Idling a second passes the long-press delay, so the drag has started before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(actions.isDragging());
        // y 175 lies in the fourth row, 150 to 200, so the drop reports from 0 to 3.
        touch(actions, MotionEvent.ACTION_MOVE, 150, 175);
        touch(actions, MotionEvent.ACTION_UP, 150, 175);
        assertEquals(Arrays.asList(0, 3), drops);

        HorizontalListView timeline = new HorizontalListView(activity);
        // Items 100 pixels wide; the 300-pixel timeline shows three at once.
        timeline.setAdapter(items(100, AbsListView.LayoutParams.MATCH_PARENT));
        final List<Integer> taps = new ArrayList<>();
        timeline.setOnItemClickListener((parent, view, position, id) -> taps.add(position));
        show(timeline, 300, 80);
        assertEquals(0, timeline.getFirstVisiblePosition());
        // A drag of 250 pixels to the left shows the items from the third one.
        touch(timeline, MotionEvent.ACTION_DOWN, 280, 40);
        touch(timeline, MotionEvent.ACTION_MOVE, 30, 40);
        // Cancel ends the gesture without a tap, and relayout applies the scroll.
        touch(timeline, MotionEvent.ACTION_CANCEL, 30, 40);
        relayout();
        // A 250-pixel offset puts item 2, spanning 200 to 300, first on screen.
        assertEquals(2, timeline.getFirstVisiblePosition());
        // x 150 on screen is 400 in the scrolled content, the start of item 4.
        touch(timeline, MotionEvent.ACTION_DOWN, 150, 40);
        touch(timeline, MotionEvent.ACTION_UP, 150, 40);
        // Lets any delayed click delivery run before the taps are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(4), taps);
    }

    @Test
    public void timelineGivesEachItemAViewOfItsOwnKindAfterTheItemsChange() {
        final List<String> cells = new ArrayList<>(Arrays.asList("Photo", "Wait", "Photo"));
        // Two view types. getView casts convertView to the type for its position, so a recycled
        // view of the wrong kind would throw ClassCastException.
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return cells.size(); }
            public Object getItem(int position) { return cells.get(position); }
            public long getItemId(int position) { return position; }
            public int getViewTypeCount() { return 2; }
            public int getItemViewType(int position) { return cells.get(position).equals("Wait") ? 1 : 0; }
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = (getItemViewType(position) == 1)
                        ? (convertView != null ? (ImageView) convertView : new ImageView(activity))
                        : (convertView != null ? (TextView) convertView : new TextView(activity));
                v.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
                return v;
            }
        };
        HorizontalListView timeline = new HorizontalListView(activity);
        timeline.setAdapter(adapter);
        show(timeline, 300, 80);
        cells.clear();
        // Every position changes kind, so the timeline must not reuse a view for a position of the
        // other type.
        cells.addAll(Arrays.asList("Wait", "Photo", "Wait"));
        adapter.notifyDataSetChanged();
        relayout();
        assertTrue(timeline.getChildAt(0) instanceof ImageView);
        assertTrue(timeline.getChildAt(1) instanceof TextView);
    }

    /** Twelve text rows of the given size. */
    private ArrayAdapter<String> items(final int width, final int height) {
        // Twelve copies of "Action"; getView then overrides the row size with the given width and
        // height.
        return new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(12, "Action")) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v.setLayoutParams(new AbsListView.LayoutParams(width, height));
                return v;
            }
        };
    }
}
