/*
 * Keeps local copies of each product's help page in the app's external files directory and skips
 * downloading when today's date is already stored and every page file exists. saveHelpPages queues
 * one intent per product through savePage. onHandleIntent handles each intent by downloading that
 * page with loadFile, which writes to a temporary file and then renames it into place. After each
 * download the handler checks every product page: if all exist it disables ARHelpReceiver and
 * stores today's date in shared preferences, otherwise it enables the receiver. On a Skycontroller
 * the receiver is disabled and nothing is downloaded.
 */
package com.renrinix.freeflight3.ARHelp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight3.utils.ARReceiver;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, so the
 * downloads queued by saveHelpPages run one after another.
 */
public class ARHelpService extends IntentService {
    /*****************************************
     *
     *         Public parameters
     *
     *****************************************/
    public static final String EXTRA_URL = "url";
    /**
     * This is a file name relative to the external files directory, not a full path.
     */
    public static final String EXTRA_PAGE_NAME = "pageName";
    /**
     * When this extra is absent, onHandleIntent treats it as true.
     */
    public static final String EXTRA_OVERWRITE = "overwrite";

    /*****************************************
     *
     *         Private attributes
     *
     *****************************************/
    private static final String SHARED_PREF_NAME = "help_checker";
    /**
     * This holds a yyyyMMdd string for the last day on which every product page was found on disk
     * after a download.
     */
    private static final String SHARED_PREF_CHECK_DATE = "help_check_date";
    private static final String TAG = "ARHelpService";

    /*****************************************
     *
     *         Service constructor
     *
     *****************************************/
    public ARHelpService() {
        // IntentService uses this name for its worker thread.
        super("ARHelpService");
    }

    /*****************************************
     *
     *         Intent Service implementation
     *
     *****************************************/
    @Override
    protected void onHandleIntent(Intent intent) {
        // The branches are checked in order, so a Skycontroller never downloads, and an up-to-date
        // cache wins over any extras the intent carries.
        if (DeviceUtils.isSkycontroller()) {
            ARReceiver.disableReceiver(getApplicationContext(), ARHelpReceiver.class);
        } else if (isUpToDate() && checkIfPagesExist(this)) {
            ARReceiver.disableReceiver(getApplicationContext(), ARHelpReceiver.class);
        } else if (intent != null && intent.hasExtra(EXTRA_PAGE_NAME) && intent.hasExtra(EXTRA_URL)) {
            String url = intent.getStringExtra(EXTRA_URL);
            String pageName = intent.getStringExtra(EXTRA_PAGE_NAME);
            // With overwrite false, an existing file is kept and only a missing one is fetched.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

            // Passing null to getExternalFilesDir gives the app's root external files directory,
            // the same one checkIfPagesExist looks in.
            File file = new File(getExternalFilesDir(null), pageName);
            if (overwrite || !file.exists()) {
                this.loadFile(url, file);
            }
            // This checks every product, not only the page just fetched, so the receiver stays
            // enabled until the whole set is cached.
            if (checkIfPagesExist(this)) {
                ARReceiver.disableReceiver(getApplicationContext(), ARHelpReceiver.class);
                // The date is stored only when all pages exist, so a partial cache is retried even
                // later the same day.
                this.saveCheckDate();
            } else {
                ARReceiver.enableReceiver(getApplicationContext(), ARHelpReceiver.class);
            }
        } else {
            // A null intent, or one missing the URL or page name, queues a fresh download of every
            // product page.
            saveHelpPages(ARHelpService.this);
        }
    }

    /*****************************************
     *
     *         Service static methods
     *
     *****************************************/
    private static boolean checkIfPagesExist(Context context) {
        // The result is true when the product map is empty; with two products whose second file is
        // missing, the loop returns false on the second entry.
        boolean ret = true;
        for (ARDISCOVERY_PRODUCT_ENUM product : ARHelp.PRODUCT_HELP_URLS.keySet()) {
            File file = new File(context.getExternalFilesDir(null), ARHelp.PRODUCT_HELP_CACHED_FILENAMES.get(product));
            if (!file.exists()) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    public static void saveHelpPages(Context context) {
        for (ARDISCOVERY_PRODUCT_ENUM product : ARHelp.PRODUCT_HELP_URLS.keySet()) {
            // Every page is queued with overwrite set to true, so each one is downloaded again
            // even if it is already cached.
            savePage(context, ARHelp.PRODUCT_HELP_URLS.get(product), ARHelp.PRODUCT_HELP_CACHED_FILENAMES.get(product), true);
        }

        // This runs right after the intents are queued, before any of them is handled, so it only
        // sees files already on disk.
        if (!checkIfPagesExist(context))
            ARReceiver.enableReceiver(context, ARHelpReceiver.class);
    }

    public static void savePage(Context context, String url, String pageName, boolean overwrite) {
        // Only the intent is built here; the download happens later, asynchronously, in
        // onHandleIntent.
        Intent intent = new Intent(context, ARHelpService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PAGE_NAME, pageName);
        intent.putExtra(EXTRA_OVERWRITE, overwrite);
        context.startService(intent);
    }

    /*****************************************
     *
     *         Service private methods
     *
     *****************************************/
    private void loadHTTPFile(String sUrl, File outFile) {
        InputStream in = null;
        FileOutputStream out = null;

        AndroidHttpClient client = AndroidHttpClient.newInstance("android");
        HttpGet request = new HttpGet(sUrl);

        HttpResponse httpResponse;
        try {
            httpResponse = client.execute(request);
            // Only a 200 response has its body written; any other status goes to the redirect
            // branch.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    // Unlike loadFile, this writes straight into the output file with no temporary
                    // copy.
                    out = new FileOutputStream(outFile);
                    in = entity.getContent();
                    int dwLen;
                    byte[] bData = new byte[1024];
                    while ((dwLen = in.read(bData)) > 0) {
                        out.write(bData, 0, dwLen);
                    }
                }
            } else {
                // Try to follow redirect
                Header[] redirectHeaders = httpResponse.getHeaders("Location");
                if (redirectHeaders != null && redirectHeaders.length != 0) {
                    // The last Location header is followed by calling this method again with the
                    // same output file.
                    String newUrl = redirectHeaders[redirectHeaders.length - 1].getValue();
                    loadHTTPFile(newUrl, outFile);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadFile(String sUrl, File outFile) {
        URL url;
        HttpURLConnection con = null;
        FileOutputStream out = null;
        // For a page named page.html, the body is first written to page.html.tmp beside it.
        File tmpFile = new File(outFile.getPath() + ".tmp");

        try {
            url = new URL(sUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Output stays disabled so HttpURLConnection keeps the GET method; no body is written.
            con.setDoOutput(false);
            // For an HTTP error status, getInputStream throws an IOException, so nothing is
            // written and the cached file stays as it was.
            con.connect();

            // The response body is written to a temporary file that replaces the output file only
            // once the whole body has been read, so a failure leaves the cached page untouched.
            // The input stream is never closed here; disconnect in the finally block releases the
            // connection.
            InputStream in = con.getInputStream();
            out = new FileOutputStream(tmpFile);
            int dwLen;
            byte[] bData = new byte[1024];
            while ((dwLen = in.read(bData)) > 0) {
                out.write(bData, 0, dwLen);
            }
            // The stream is closed so all bytes reach disk before the rename, and set to null so
            // the finally block does not close it a second time.
            out.close();
            out = null;
            tmpFile.renameTo(outFile);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After a successful rename the temporary file no longer exists; after a failure, any
            // partial body is deleted here.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * The current day is formatted as eight digits (year, month, day), the same format isUpToDate
     * compares against. commit writes the value synchronously on the worker thread.
     */
    public void saveCheckDate() {
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String sCurrentDate = dateFormat.format(currentDate);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREF_CHECK_DATE, sCurrentDate);
        editor.commit();
    }

    /**
     * The check is plain string equality of day strings, so any stored day other than today, or no
     * stored value at all, counts as stale.
     */
    public boolean isUpToDate() {
        boolean ret = false;

        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String sCurrentDate = dateFormat.format(currentDate);

        String date = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString(SHARED_PREF_CHECK_DATE, null);
        if (date != null && date.equals(sCurrentDate)) {
            ret = true;
        }

        return ret;
    }
}
