package com.renrinix.freeflight3.ARLegalsMentions;

import android.content.Context;
import android.util.Log;

import com.renrinix.arsdk.argraphics.ARApplication;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class LegalsMentionsUrlFactory{

	private static final String TAG = "LegalsMentionsUrlFactory";
	private static final String FILE_BASE = "legals_mentions-";
	private static final String COUNTRY_PREFIX = "-r";
	private static final String FILE_EXT = ".html";
	private static final String URL_BASE = "file:///android_asset/";
	/**
	 * Evaluates to "en", the language code of the fallback page.
	 */
	private final static String DEFAULT_LANG = Locale.ENGLISH.getLanguage();



	public final static String create(){
		String url;

		String lang = Locale.getDefault().getLanguage();


		// Chinese pages also depend on the country; for example, zh with CN gives
		// "legals_mentions-zh-rCN.html", while fr gives "legals_mentions-fr.html".
		if(lang.equals(Locale.CHINESE.getLanguage())) {
			url = FILE_BASE +
			lang + COUNTRY_PREFIX +  Locale.getDefault().getCountry() + FILE_EXT;
		}

		else {
			url = FILE_BASE +
				lang + FILE_EXT;
		}

		Context appContext = ARApplication.getAppContext();
		boolean exist = LegalsMentionsUrlFactory.assetExists(appContext, url);
		if(!exist){
			Log.d(TAG, "No file for "+url);
			// The English fallback is returned without checking that it exists.
			url = URL_BASE + FILE_BASE + DEFAULT_LANG + FILE_EXT;
		} else {
			url = URL_BASE + url;
		}

		return url;
	}

	/**
	 * Returns true only if the asset opens; any IOException, including FileNotFoundException,
	 * gives false.
	 */
	public static boolean assetExists(Context context, String filename) {
		boolean exists = false;
		InputStream is;
		try {
			is = context.getAssets().open(filename);
			is.close();
			exists = true;
		} catch (final FileNotFoundException e) {
		} catch (final IOException e) {}
		return exists;
	}

}
