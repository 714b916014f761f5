/*
 * Checks that the legal mentions page loads the asset page matching the default locale. It also
 * checks that LegalsMentionsUrlFactory picks the page by language, uses the country only to tell
 * Chinese variants apart, and falls back to English. asset reads the page behind a URL so the
 * tests can check its heading.
 */
package com.renrinix.freeflight3.ARLegalsMentions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.renrinix.freeflight3.ARInformationsSettings.InformationsScreen;
import com.renrinix.freeflight3.informations.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The legal mentions page: the html page of the user's language, from the app's assets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LegalsMentionsTest
{
    /**
     * Captured before any test changes it. Locale.setDefault is process-wide, so tearDown restores
     * it for later tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown()
    {
        Locale.setDefault(locale);
    }

    private static String asset(String url) throws Exception
    {
        // Strips the asset URL prefix to get the path AssetManager opens, e.g.
        // legals_mentions-fr.html.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring("file:///android_asset/".length())))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void showsThePageOfTheUsersLanguage() throws Exception
    {
        Locale.setDefault(Locale.FRANCE);
        InformationsScreen screen = new InformationsScreen();
        try
        {
            ARLegalsMentions page = (ARLegalsMentions) screen.choose("Legal mentions");
            String url = shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
            // A French default locale gives the -fr page.
            assertEquals("file:///android_asset/legals_mentions-fr.html", url);
            assertTrue(asset(url).contains("<h1>Mentions légales</h1>"));
        }
        finally
        {
            screen.close();
        }
    }

    @Test
    public void chineseIsChosenByCountryAndALanguageWithoutPageFallsBackToEnglish() throws Exception
    {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // No screen is needed here: the factory reads the default locale on each call.
        assertTrue(asset(LegalsMentionsUrlFactory.create()).contains("<h1>法律声明</h1>"));
        // Traditional Chinese has no page of its own, nor has Japanese.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        // Taiwan's traditional Chinese gets English, even though it shares the zh language with
        // the simplified page.
        assertEquals("file:///android_asset/legals_mentions-en.html", LegalsMentionsUrlFactory.create());
        Locale.setDefault(Locale.JAPAN);
        assertEquals("file:///android_asset/legals_mentions-en.html", LegalsMentionsUrlFactory.create());
        // The country does not matter for other languages.
        Locale.setDefault(new Locale("de", "AT"));
        // de_AT still gives the -de page.
        assertEquals("file:///android_asset/legals_mentions-de.html", LegalsMentionsUrlFactory.create());
    }
}
