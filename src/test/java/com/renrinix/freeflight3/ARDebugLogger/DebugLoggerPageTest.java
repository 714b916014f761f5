/*
 * Opens the debug page from the main activity's side drawer and checks the default log file name
 * format. It then exercises Restart and Send against the log file in the app's private "logs"
 * directory. A temporary directory is set as the ARUtilsManager storage property, so the test can
 * check that sending leaves nothing in it. tearDown closes the harness and clears that property so
 * later tests don't inherit it. readOrEmpty lets a polling condition read a file that may be
 * missing.
 */
package com.renrinix.freeflight3.ARDebugLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight3.debug.R;
import com.renrinix.freeflight3.menusmanager.AppHarness;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The debug logger the drawer opens, its log service bound as Android binds it; the log is
 * written by the logcat stand-in (stubs/bin on the PATH).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DebugLoggerPageTest
{
    /**
     * Used only to resolve the app's private "logs" directory through getDir.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private AppHarness app;

    @After
    public void tearDown()
    {
        if (app != null)
        {
            app.close();
        }
        // Cleared even when the harness was never created, because the property is set before the
        // harness starts.
        System.clearProperty(ARUtilsManager.STORAGE_PROPERTY);
    }

    @Test
    public void restartsTheLogFileAndSendsItWithItsComment() throws Exception
    {
        File storage = Files.createTempDirectory("ardevice-storage").toFile();
        // Set before AppHarness is created, so the app starts with this storage directory already
        // configured.
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, storage.getPath());
        app = new AppHarness();
        MainARActivity main = app.start(MainARActivity.class, null);

        ListView drawer = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        // Looked up by label rather than a fixed index; the assertion message lists the rows when
        // "Debug" is absent.
        int position = AppHarness.drawerRows(main).indexOf("Debug");
        assertTrue(AppHarness.drawerRows(main).toString(), position >= 0);
        // performItemClick needs a row view; the adapter builds one, since the ListView may not
        // have laid out its children.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getItemIdAtPosition(position));
        // Runs pending main-thread work so the fragment transaction completes before the page is
        // looked up.
        app.idle();
        View page = ((MultiFragmentController) main.getCenterFragment()).getFragmentOfClass(DebugFragment.class).getView();
        EditText name = (EditText) page.findViewById(R.id.logcat_debug_filename);
        // Expected form: the fixed prefix, then a four-digit year and two-digit month and day
        // joined by dashes, an underscore, and hh:mm:ss.
        assertTrue(name.getText().toString(), name.getText().toString().matches("ARFreeFlight3_DEBUG_Android_\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d"));

        // The page binds the service, which does not start logcat; Restart does: a new log file.
        final File log = new File(context.getDir("logs", 0), "ARFreeFlight_debug.log");
        // Waits one second and expects the file still absent: binding alone must not produce a
        // log.
        assertFalse(app.await(log::exists, 1000));
        page.findViewById(R.id.logcat_debug_reset_button).performClick();
        // Allows up to five seconds for the logging process to write something.
        assertTrue(app.await(() -> log.length() > 0, 5000));

        // Send: the log server is outside (not reachable here), so nothing leaves; the comment is
        // written beside the log and the log starts again in a new file.
        Files.write(log.toPath(), "old capture\n".getBytes(StandardCharsets.UTF_8));
        // The log was just overwritten with a known line, so the check below can tell a restarted
        // file (starting with dashes) from the old content.
        name.setText("crash1");
        ((EditText) page.findViewById(R.id.logcat_debug_comment)).setText("it fell");
        page.findViewById(R.id.logcat_debug_send_button).performClick();
        // Read without waiting, so the comment file has to be written during the click itself.
        assertEquals("it fell", new String(Files.readAllBytes(new File(context.getDir("logs", 0), "ARFreeFlight_debug_comment.log").toPath()), StandardCharsets.UTF_8));
        // readOrEmpty keeps the poll from throwing while the file is missing between restarts.
        assertTrue(app.await(() -> log.isFile() && readOrEmpty(log).startsWith("---------"), 5000));
        // The storage directory must still be empty: sending copies nothing there.
        assertEquals(0, storage.list().length);
    }

    /**
     * Returns the file's UTF-8 text, or an empty string on any IOException, including a missing
     * file.
     */
    private static String readOrEmpty(File file)
    {
        try
        {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (java.io.IOException e)
        {
            // An empty string fails the startsWith check, so await keeps polling.
            return "";
        }
    }
}
