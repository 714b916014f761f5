/*
 * Runs ARMacgyverUploadService twice on one report in the app's reports folder. The first run has
 * the sharing preference off and the second has it on, and each time the test checks the folder
 * named by ARSyncMacgyverUploader's property. A sent report is copied under its own name with a
 * JSON file beside it named after it, then deleted locally. tearDown clears the property.
 */
package com.renrinix.freeflight3.macgyver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.renrinix.arsdk.arsync.ARSyncMacgyverUploader;
import com.renrinix.freeflight3.utils.Services;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The usage reports sent by the upload service the main activity starts. */
@RunWith(RobolectricTestRunner.class)
public class MacgyverUploadTest
{
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        System.clearProperty(ARSyncMacgyverUploader.SERVER_FOLDER_PROPERTY);
    }

    @Test
    public void sendsTheReportsUnlessTheUserStoppedSharing() throws Exception
    {
        File server = Files.createTempDirectory("arsync-macgyver-server").toFile();
        System.setProperty(ARSyncMacgyverUploader.SERVER_FOLDER_PROPERTY, server.getPath());
        File report = new File(context.getFilesDir(), "reports/flight1.bin");
        report.getParentFile().mkdirs();
        // Three known bytes, compared after the copy.
        Files.write(report.toPath(), new byte[] {1, 2, 3});

        // The user turned sharing off in the settings: nothing leaves.
        context.getSharedPreferences(ARMacgyverUploadService.SHARED_PREF_NAME, 0).edit().putBoolean(ARMacgyverUploadService.SHARE_DATA_KEY, false).commit();
        // Run with sharing off, the service leaves the server folder empty and keeps the report.
        Services.run(ARMacgyverUploadService.class, new Intent(context, ARMacgyverUploadService.class));
        assertEquals(0, server.list().length);
        assertTrue(report.exists());

        // Sharing on: the report is sent with what the app tells of itself, and removed.
        context.getSharedPreferences(ARMacgyverUploadService.SHARED_PREF_NAME, 0).edit().putBoolean(ARMacgyverUploadService.SHARE_DATA_KEY, true).commit();
        // The same run with sharing on finds the report kept from the first run.
        Services.run(ARMacgyverUploadService.class, new Intent(context, ARMacgyverUploadService.class));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(server, "flight1.bin").toPath()));
        // The metadata file takes the report's name plus ".json".
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(server, "flight1.bin.json").toPath()), StandardCharsets.UTF_8));
        // app_version must equal the package's versionName, and the controller model must start
        // with "android-".
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, info.getString("app_version"));
        assertTrue(info.getString("controller_model").startsWith("android-"));
        assertEquals(500, info.getDouble("latitude"), 0);
        // The report is gone once sent, so a later run would not send it again.
        assertFalse(report.exists());
    }
}
