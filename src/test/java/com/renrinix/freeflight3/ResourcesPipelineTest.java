/*
 * Inflates the legal mentions layout through the informations package's R class and checks that
 * its webview id finds a WebView. The test also checks that the id has the same value in the app's
 * own R class. The plain Application in @Config keeps the app's own Application class out of the
 * run.
 */
package com.renrinix.freeflight3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesPipelineTest {
    @Test
    public void layoutInflatesWithTheIdsOfTheFirstCommitRClasses() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(com.renrinix.freeflight3.informations.R.layout.arlegals_mentions, null);
        View web = root.findViewById(com.renrinix.freeflight3.informations.R.id.webview);
        assertTrue(web instanceof WebView);
        // Both R classes must give the same integer for webview, or a lookup through one R class
        // would miss views inflated with the other.
        assertEquals(com.renrinix.freeflight3.informations.R.id.webview, com.renrinix.freeflight3.R.id.webview);
    }
}
