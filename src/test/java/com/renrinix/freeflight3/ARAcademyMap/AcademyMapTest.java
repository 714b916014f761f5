/*
 * Drives the academy map screen under Robolectric against an AcademyApp kept in a per-test
 * temporary folder and seeded with three runs: two located close together and one at 0,0. Each
 * test opens the welcome screen, presses its map button and waits for the map fragment. Helper
 * methods read the visible markers from the GoogleMap's private marker list by reflection and open
 * the eye button's filter popup, laying its content out at a fixed 600 x 800 size so its ListView
 * has child rows to click. The first test checks clustering and the media and pilot filters. The
 * second checks row text and background when the media list is squeezed to two rows and scrolled.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.ARAcademy.AcademyApp;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.academy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcademyMapTest
{
    /**
     * Gives each test a fresh directory for the AcademyApp's data, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AcademyApp academy;

    @Before
    public void setUp() throws Exception
    {
        academy = new AcademyApp(folder.newFolder());
        academy.createAccount("Hana", "pw", "hana@example.com");
        AcademyApp.signedIn("Hana", "pw");
        // These two runs lie within 0.01 degree of each other, so the first test expects one
        // cluster near their midpoint: (48.85 + 48.86) / 2 = 48.855 and (2.35 + 2.36) / 2 = 2.355.
        AcademyApp.writeRun("0901_a.pud", "20240501100000", 5, 48.85, 2.35);
        AcademyApp.writeRun("0901_b.pud", "20240502100000", 5, 48.86, 2.36);
        // The third run's coordinates are 0,0; the test expects one marker for all runs, so this
        // run adds no marker of its own.
        AcademyApp.writeRun("0902_c.pud", "20240503100000", 5, 0, 0);
        academy.upload(0);
    }

    @After
    public void tearDown()
    {
        // Runs after every test, including failed ones, so each test's academy is closed before
        // the next one builds another.
        academy.close();
    }

    /** The markers the map shows. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(ARAcademyMapsFragment screen)
    {
        // Stays empty while getMap() returns null, so a caller polling for a marker count sees 0
        // until the map exists.
        List<Marker> shown = new ArrayList<>();
        GoogleMap map = screen.getMap();
        if (map != null)
        {
            try
            {
                Field field = GoogleMap.class.getDeclaredField("markers");
                field.setAccessible(true);
                for (Marker marker : (List<Marker>) field.get(map))
                {
                    // Hidden markers are skipped, so a marker the filters hide counts as gone.
                    if (marker.isVisible())
                    {
                        shown.add(marker);
                    }
                }
            }
            catch (ReflectiveOperationException e)
            {
                // A reflection failure fails the test rather than reading as "no markers".
                throw new AssertionError(e);
            }
        }
        return shown;
    }

    /** The list of the filter menu that the eye button opens, laid out as the popup lays it out. */
    private ListView menuList(ARAcademyMapsFragment screen, int listId)
    {
        // Reuses the popup if it is already open and only clicks the eye otherwise, so successive
        // calls work on the same open menu.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (menu == null || !menu.isShowing())
        {
            academy.click(screen, R.id.map_eye);
            menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        View content = menu.getContentView();
        // The popup is never laid out by a real window here, so the content is measured and laid
        // out by hand; without this the ListView has no child rows and getChildAt returns null.
        content.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 600, 800);
        return (ListView) content.findViewById(listId);
    }

    /** Picks a row of the filter menu that the eye button opens. */
    private void filter(ARAcademyMapsFragment screen, int listId, int row)
    {
        ListView list = menuList(screen, listId);
        // Passes the row as both position and id and assumes the list is at its top, so child
        // index and adapter position coincide.
        list.performItemClick(list.getChildAt(row), row, row);
        // Lets the work the click posts finish before the caller counts markers.
        academy.app.idle();
    }

    @Test
    public void runsAreShownAsClustersFilteredByMediaAndByPilot()
    {
        academy.openAcademy();
        academy.click(academy.await(ARWelcomeAdacemyFragment.class), R.id.aracademy_welcome_map_button);
        final ARAcademyMapsFragment screen = academy.await(ARAcademyMapsFragment.class);

        // Everybody's visible runs: one cluster for the two located runs, near them.
        assertTrue(academy.app.await(() -> markers(screen).size() == 1, 10000));
        assertEquals(48.855, markers(screen).get(0).getPosition().latitude, 0.01);
        assertEquals(2.355, markers(screen).get(0).getPosition().longitude, 0.01);

        // No run has photos: the photo filter leaves no marker, "all" brings the cluster back.
        filter(screen, R.id.media_listview, 1);
        assertEquals(0, markers(screen).size());
        filter(screen, R.id.media_listview, 0);
        assertEquals(1, markers(screen).size());

        // My flights: my located runs, grouped by the map's clustering.
        filter(screen, R.id.type_point_listview, 1);
        assertTrue(academy.app.await(() -> screen.getMapPointType() == ARMapFilterMenuController.MapPointType.ARACADEMY_MY_POINTS
                && markers(screen).size() == 1, 10000));
        assertEquals(48.855, markers(screen).get(0).getPosition().latitude, 0.01);
    }

    @Test
    public void aFilterMenuTooShortForItsRowsShowsEachRowInPlaceWithTheLastPickHighlighted()
    {
        academy.openAcademy();
        academy.click(academy.await(ARWelcomeAdacemyFragment.class), R.id.aracademy_welcome_map_button);
        ARAcademyMapsFragment screen = academy.await(ARAcademyMapsFragment.class);
        // Picks row 2, "Videos", so it is the last pick and must be drawn with the highlighted
        // background.
        filter(screen, R.id.media_listview, 2);

        // On a short screen the media list holds two rows at a time; it is scrolled down, then up.
        ListView list = menuList(screen, R.id.media_listview);
        int rowHeight = list.getChildAt(0).getHeight();
        // Squeezes the list to the height of two rows, so scrolling has to recycle row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2 * rowHeight, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2 * rowHeight);
        List<String> texts = Arrays.asList("All", "Photos", "Videos", "GPS");
        // Expected background per adapter position; only position 2, the row picked above, carries
        // the colour of the last pick.
        List<Integer> colors = Arrays.asList(0xE6303030, 0xE6404040, 0xFF1E88E5, 0xE6404040);
        // The first scroll of rowHeight + 1 leaves row 1 cut by one pixel, then one more row down,
        // then two rows back up; the final assertion checks the list ends at its top.
        for (int scroll : new int[] {rowHeight + 1, rowHeight, -2 * rowHeight})
        {
            list.scrollListBy(scroll);
            for (int i = 0; i < list.getChildCount(); i++)
            {
                // A child's adapter position is the first visible position plus its child index,
                // so recycled rows are checked against the text and colour of the row they now
                // show.
                int position = list.getFirstVisiblePosition() + i;
                assertEquals(texts.get(position), ((ARLabel) list.getChildAt(i).findViewById(R.id.item_text)).getText().toString());
                // The message names the failing position.
                assertEquals(position + "", colors.get(position).intValue(), ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
            }
        }
        assertEquals(0, list.getFirstVisiblePosition());
    }
}
