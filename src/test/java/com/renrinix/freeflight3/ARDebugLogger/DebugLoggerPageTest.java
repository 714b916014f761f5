/*
 * Opens the debug logger page from the drawer of MainARActivity in an AppHarness, with
 * ARUtilsManager's storage property pointed at a fresh temporary directory. It then works the log
 * service through the page's buttons. One test checks the default file-name pattern, that binding
 * alone writes no log, that Restart writes a non-empty log, and that Send writes the comment file,
 * starts a new log and leaves the storage directory empty. The other presses Send before any
 * restart and captures Robolectric log lines about the upload to check that it ran off the main
 * thread. Both tests read their files from the app's "logs" directory.
 */
package com.renrinix.freeflight3.ARDebugLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The debug logger the drawer opens, its log service bound as Android binds it; the log is
 * written by the logcat stand-in (stubs/bin on the PATH).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DebugLoggerPageTest
{
    /**
     * Robolectric's application, used to locate the "logs" directory through getDir.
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
        // Cleared so later tests in the same JVM don't inherit this test's storage path.
        System.clearProperty(ARUtilsManager.STORAGE_PROPERTY);
    }

    private File storage;

    /** Opens the debug logger from the drawer; the device storage stands in for the log server. */
    private View openPage() throws Exception
    {
        // A new directory on each call, so the final empty-directory check sees only what this
        // test wrote.
        storage = Files.createTempDirectory("ardevice-storage").toFile();
        System.setProperty(ARUtilsManager.STORAGE_PROPERTY, storage.getPath());
        app = new AppHarness();
        MainARActivity main = app.start(MainARActivity.class, null);

        ListView drawer = (ListView) main.findViewById(com.renrinix.freeflight3.arutils.R.id.side_menu_listview);
        // The assertion message lists the drawer's rows when "Debug" is missing.
        int position = AppHarness.drawerRows(main).indexOf("Debug");
        assertTrue(AppHarness.drawerRows(main).toString(), position >= 0);
        // Builds the row view from the adapter and passes the adapter's id, the same arguments a
        // real tap on the row delivers.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getItemIdAtPosition(position));
        // Lets the fragment change the click started finish before the page's view is fetched.
        app.idle();
        return ((MultiFragmentController) main.getCenterFragment()).getFragmentOfClass(DebugFragment.class).getView();
    }

    @Test
    public void restartsTheLogFileAndSendsItWithItsComment() throws Exception
    {
        View page = openPage();
        EditText name = (EditText) page.findViewById(R.id.logcat_debug_filename);
        // The name must be the fixed prefix followed by a four-digit year and two-digit month,
        // day, hour, minute and second.
        assertTrue(name.getText().toString(), name.getText().toString().matches("ARFreeFlight3_DEBUG_Android_\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d"));

        // The page binds the service, which does not start logcat; Restart does: a new log file.
        final File log = new File(context.getDir("logs", 0), "ARFreeFlight_debug.log");
        // await returns false when its condition never holds, so this asserts that no log file
        // appears within one second of binding.
        assertFalse(app.await(log::exists, 1000));
        page.findViewById(R.id.logcat_debug_reset_button).performClick();
        assertTrue(app.await(() -> log.length() > 0, 5000));

        // Send: the log server is outside (not reachable here), so nothing leaves; the comment is
        // written beside the log and the log starts again in a new file.
        Files.write(log.toPath(), "old capture\n".getBytes(StandardCharsets.UTF_8));
        name.setText("crash1");
        ((EditText) page.findViewById(R.id.logcat_debug_comment)).setText("it fell");
        page.findViewById(R.id.logcat_debug_send_button).performClick();
        final File comment = new File(context.getDir("logs", 0), "ARFreeFlight_debug_comment.log");
        assertTrue(app.await(() -> readOrEmpty(comment).equals("it fell"), 5000));
        assertTrue(app.await(() -> log.isFile() && readOrEmpty(log).startsWith("---------"), 5000));
        // No file reached the storage directory, so nothing was uploaded.
        assertEquals(0, storage.list().length);
    }

    @Test
    public void sendBeforeRestartUploadsOffTheMainThreadAndStartsTheLog() throws Exception
    {
        View page = openPage();
        // A thread-safe list, because println may run on the upload's worker thread while the test
        // thread reads the list.
        final List<Boolean> uploadsOnMainThread = new CopyOnWriteArrayList<>();
        PrintStream logStream = ShadowLog.stream;
        // Replaces Robolectric's log output for this test; the previous stream is restored in the
        // finally block so other tests keep logging.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream())
        {
            @Override
            public void println(String line)
            {
                if (line.contains("LogcatDebugService: ftpPut"))
                {
                    // Records, for each upload line, whether it was logged on the main looper's
                    // thread.
                    uploadsOnMainThread.add(Looper.getMainLooper().isCurrentThread());
                }
            }
        };
        try
        {
            // No capture runs yet: the comment is still written and the log starts.
            ((EditText) page.findViewById(R.id.logcat_debug_comment)).setText("no log yet");
            page.findViewById(R.id.logcat_debug_send_button).performClick();
            final File log = new File(context.getDir("logs", 0), "ARFreeFlight_debug.log");
            assertTrue(app.await(() -> log.length() > 0, 5000));
            assertEquals("no log yet", readOrEmpty(new File(context.getDir("logs", 0), "ARFreeFlight_debug_comment.log")));
            // Exactly one upload was logged, and not on the main thread.
            assertEquals(Arrays.asList(false), uploadsOnMainThread);
        }
        finally
        {
            ShadowLog.stream = logStream;
        }
    }

    /**
     * Returns "" when the file can't be read, for example before it exists, so the awaits keep
     * polling instead of throwing.
     */
    private static String readOrEmpty(File file)
    {
        try
        {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (java.io.IOException e)
        {
            return "";
        }
    }
}
