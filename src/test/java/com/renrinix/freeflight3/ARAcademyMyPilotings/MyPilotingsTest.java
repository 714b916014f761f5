/*
 * Tests the pilotings list and a run's details. setUp writes two runs, one lasting 30 with
 * coordinates and one lasting 2 at 0, 0, uploads them and checks the upload's result.
 * openMyPilotings goes from the welcome screen to the SwipeListView and waits until its adapter
 * holds both runs; runs collects the dates of the adapter's run entries. The tests cover opening
 * the list from the side drawer, order and details, deletion by swiping, and duration text in a
 * time zone with a half-hour offset, the default zone being restored afterwards.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.ARAcademy.AcademyApp;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MyPilotingsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AcademyApp academy;

    @Before
    public void setUp() throws Exception
    {
        academy = new AcademyApp(folder.newFolder());
        academy.createAccount("Finn", "pw", "finn@example.com");
        AcademyApp.signedIn("Finn", "pw");
        AcademyApp.writeRun("0901_first.pud", "20240501100000", 30, 48.85, 2.35);
        AcademyApp.writeRun("0902_second.pud", "20240502100000", 2, 0, 0);
        // Checking the upload result here makes a failed upload stop the test in setup rather than
        // later as a timed-out list wait.
        assertArrayEquals(new int[] {0, 2}, academy.upload(0));
    }

    @After
    public void tearDown()
    {
        academy.close();
    }

    private SwipeListView openMyPilotings()
    {
        academy.openAcademy();
        academy.click(academy.await(ARWelcomeAdacemyFragment.class), R.id.aracademy_welcome_pilotings_button);
        final SwipeListView list = (SwipeListView) academy.await(ARPilotingsListFragment.class).getView().findViewById(R.id.list);
        // Rows must be laid out and the adapter must hold both runs before the caller reads child
        // views.
        assertTrue(academy.app.await(() -> list.getChildCount() > 0 && runs(list).size() == 2, 10000));
        return list;
    }

    private static List<String> runs(SwipeListView list)
    {
        List<String> runs = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Adapter entries that are not ARAcademyRun are skipped, so the list holds only run
            // dates.
            if (adapter.getItem(i) instanceof ARAcademyRun)
            {
                runs.add(((ARAcademyRun) adapter.getItem(i)).getDate());
            }
        }
        return runs;
    }

    private static String text(View view, int id)
    {
        // A view under that id that is not an ARLabel throws ClassCastException.
        return ((ARLabel) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawersMyPilotingsOpensOnceTheAppHasFoundItIsOnline()
    {
        // Nothing but the app's own network service tells it that the phone is online.
        AcademyApp.status(false);
        academy.main = academy.app.start(MainARActivity.class, null);
        // Polls the app's network status bundle for up to 5 s; a missing key reads as false, so
        // the drawer is used only after the app itself has found the phone online.
        assertTrue(academy.app.await(() -> ARApplication.getNetworkStatus().getBoolean("IsInternetReachableIntentKey", false), 5000));
        ListView drawer = (ListView) academy.main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        // indexOf gives -1 when no drawer row has that label, and building the row view then
        // fails.
        int position = AppHarness.drawerRows(academy.main).indexOf("My pilotings");
        // The row view is built from the adapter, so the click does not depend on the drawer
        // having laid out its rows.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        academy.app.idle();
        academy.await(ARPilotingsListFragment.class);
    }

    @Test
    public void uploadedRunsAreListedNewestFirstAndOpenTheirDetails()
    {
        SwipeListView list = openMyPilotings();
        // Newest first: the run written second comes first.
        assertEquals("[20240502100000, 20240501100000]", runs(list).toString());
        View older = list.getChildAt(1);
        // Index 1 is the older run, written with 30, shown as "30 s"; only it has coordinates, so
        // only its GPS icon is visible.
        assertEquals("30 s", text(older, R.id.pilotingDurationLabel));
        assertEquals(View.VISIBLE, older.findViewById(R.id.gpsIcon).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.gpsIcon).getVisibility());

        // The row view's id is passed as the item id.
        list.performItemClick(older, 1, older.getId());
        academy.app.idle();
        ARPilotingDetailsFragment details = academy.await(ARPilotingDetailsFragment.class);
        assertEquals("20240501100000", details.getRunItem().getDate());
        // The details load after the fragment opens; the test expects 31 entries for the run
        // written with 30.
        assertTrue(academy.app.await(() -> details.getRunDetails() != null && details.getRunDetails().getDetailsData().size() == 31, 5000));
        assertTrue(academy.page(details, ARPilotingSummaryPageFrag.class).getView().isShown());
    }

    @Test
    public void aRunSwipedLeftIsDeletedAfterConfirmation()
    {
        SwipeListView list = openMyPilotings();
        View row = list.getChildAt(0);
        // Every event shares the down time, and each event time grows as x shrinks, so the gesture
        // reads as a steady leftward drag.
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, y, 0));
        // x goes from 180 to 40 in steps of 20, eight moves at 20 to 160 ms after the down at x
        // 200, then the up at 180 ms: a 160 px swipe to the left.
        for (int x = 180; x >= 40; x -= 20)
        {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + (200 - x), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 180, MotionEvent.ACTION_UP, 40, y, 0));
        // The swipe must have revealed the row's back view, which holds the delete button.
        assertTrue(list.isBackViewShownForPosition(0));

        // The delete button is looked up in the same row view that was swiped.
        row.findViewById(R.id.delete_button).performClick();
        assertEquals("Delete the run: Delete this run from the academy?", AcademyApp.dialog());
        academy.clickDialog("OK");
        assertTrue(academy.app.await(() -> runs(list).size() == 1, 5000));
        assertEquals("[20240501100000]", runs(list).toString());
        // The academy itself holds one run for the account after the deletion.
        assertEquals(1, academy.runsOf("Finn", "pw").size());
    }

    @Test
    public void aRunOfMinutesShowsItsDurationInAHalfHourTimeZone()
    {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30; a duration formatted as a time of day in the default zone would
        // pick up that half hour, and the exact strings below would then not match.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try
        {
            // Lasts 90: the list shows "1 min 30 s", the summary the zero-padded "01 min 30 s".
            AcademyApp.writeRun("0903_third.pud", "20240503100000", 90, 0, 0);
            academy.upload(0);
            academy.openAcademy();
            academy.click(academy.await(ARWelcomeAdacemyFragment.class), R.id.aracademy_welcome_pilotings_button);
            final SwipeListView list = (SwipeListView) academy.await(ARPilotingsListFragment.class).getView().findViewById(R.id.list);
            // Three runs now; the new one is the newest, so it is row 0.
            assertTrue(academy.app.await(() -> list.getChildCount() > 0 && runs(list).size() == 3, 10000));
            View row = list.getChildAt(0);
            assertEquals("1 min 30 s", text(row, R.id.pilotingDurationLabel));

            list.performItemClick(row, 0, row.getId());
            academy.app.idle();
            GridView summary = (GridView) academy.page(academy.await(ARPilotingDetailsFragment.class), ARPilotingSummaryPageFrag.class)
                    .getView().findViewById(R.id.summary_gridview);
            // Cell 1 of the summary grid is expected to be the duration; it is built from the
            // adapter so no grid layout is needed.
            View duration = summary.getAdapter().getView(1, null, summary);
            assertEquals("01 min 30 s", ((TextView) duration.findViewById(R.id.summary_value)).getText().toString());
        }
        finally
        {
            // Restored in finally so later tests run in their usual zone even when an assertion
            // here fails.
            TimeZone.setDefault(zone);
        }
    }
}
