/*
 * Shows help web pages in a WebView fragment, chosen by the product currently connected.
 * onCreateView installs a web client that shows a spinner dialog while pages load and the offline
 * layout on errors. It then loads the locally cached page for a known product, the default online
 * page when no product is known and a network is up, or otherwise shows the offline layout.
 * Between onStart and onStop, a local broadcast receiver waits for a device connection and reloads
 * the cached page for the new product on the UI thread. Back presses walk the web history before
 * returning to the welcome screen.
 */
package com.renrinix.freeflight3.ARHelp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARWebView;
import com.renrinix.freeflight3.informations.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.menusmanager.MainNavigationController;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

/**
 * Help / Support Fragment.
 */
public class ARHelp extends ARFragment
{
    /** Log tag. */
    private static final String TAG = ARHelp.class.getSimpleName();

    private static final String PARROT_SERVER_URL = "http://www.vendor.example";

    /** Web-pages urls. */
    public static final HashMap<ARDISCOVERY_PRODUCT_ENUM, String> PRODUCT_HELP_URLS = createUrls();
    /** Web-pages cached assets file name. */
    public static final HashMap<ARDISCOVERY_PRODUCT_ENUM, String> PRODUCT_HELP_CACHED_FILENAMES = createFilenames();

    /**
     * ARDISCOVERY_PRODUCT_MAX is the key of the default page used when no product is known. The
     * enum value plus one only sets the map's initial capacity.
     */
    private static final HashMap<ARDISCOVERY_PRODUCT_ENUM, String> createUrls()
    {
        final HashMap<ARDISCOVERY_PRODUCT_ENUM, String> urls = new HashMap<>(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue() + 1);
        urls.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX, PARROT_SERVER_URL + "/minidrones-tutorial/");
        urls.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, PARROT_SERVER_URL + "/jumping-sumo-tutorial-detection");
        urls.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, PARROT_SERVER_URL + "/rolling-spider-tutorial-detection");

        return urls;
    }

    /**
     * Names of cached page files in the app's external files directory, keyed like the URL map. A
     * product missing here has no cached page.
     */
    private static final HashMap<ARDISCOVERY_PRODUCT_ENUM, String> createFilenames()
    {
        final HashMap<ARDISCOVERY_PRODUCT_ENUM, String> urls = new HashMap<>(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue() + 1);


        urls.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX, "index.html");
        urls.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, "jumpingsumo.html");
        urls.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, "minidrone.html");

        return urls;
    }

    /** Webview. */
    private ARWebView webview;
    /** Layout shown in case of no connection whle accessing parrot server. */
    private LinearLayout offlineLayout;
    /** Dialog. */
    private ARAlertDialog mDialog = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        final View rootLayout = inflater.inflate(R.layout.arhelp_layout, container, false);

        offlineLayout = (LinearLayout) rootLayout.findViewById(R.id.help_offline_layout);
        final ARLabel label1 = (ARLabel) rootLayout.findViewById(R.id.help_offline_label1);
        final Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/helveticaneue-condensedbold.otf");
        label1.setTypeface(font);

        // Webview.
        webview = (ARWebView) rootLayout.findViewById(R.id.help_webview);
        WebSettings set = webview.getSettings();
        // JavaScript is enabled for the loaded help pages.
        set.setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(WebView view, String url,
                        Bitmap favicon)
                {
                    Log.d(TAG, "onPageStarted [" + url + "]");

                    super.onPageStarted(view, url, favicon);

                    // Progress bar.
                    if (mDialog == null)
                    {
                        // A dialog is built only when none exists, so redirects during one
                        // navigation don't stack spinners. dismissDialog resets the field so the
                        // next load can show one again.
                        final ARAlertDialog.Builder dialogBuilder = new ARAlertDialog.Builder(getActivity());
                        dialogBuilder.setDisplaySpinner(true);
                        mDialog = dialogBuilder.create();

                        // Guards against create returning null; without a dialog, loading
                        // continues with no spinner.
                        if (mDialog != null)
                        {
                            mDialog.setCancelable(true);
                            mDialog.setTitle(getResources().getString(R.string.IN003001).toUpperCase());
                            mDialog.show();
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    Log.d(TAG, "onPageFinished [" + url + "]");
                    dismissDialog();
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl)
                {
                    Log.d(TAG, "onReceivedError [" + failingUrl + "]");
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // An error ends the spinner and reveals the offline layout, which only
                    // loadPageFromProduct hides again.
                    dismissDialog();
                    // Show offline page.
                    offlineLayout.setVisibility(View.VISIBLE);
                }

                private void dismissDialog()
                {
                    if (mDialog != null)
                    {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    Log.d(TAG, "url redirected to [" + url + "]");
                    // Returns the default decision, so the WebView follows the redirect itself;
                    // this override only logs it.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

        // ARDISCOVERY_PRODUCT_MAX means no known product. A known product loads its cached file
        // even without a network, while the online default page is tried only when a network is
        // connected or connecting.
        ARDISCOVERY_PRODUCT_ENUM product = getCurrentProduct();
        if(product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX)
        {
            loadPageFromProduct(product);
        }
        else if(isOnline())
        {
            // not connected, display default url.
            webview.loadUrl(PRODUCT_HELP_URLS.get(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX));
        }
        else
        {
            offlineLayout.setVisibility(View.VISIBLE);
        }

        return rootLayout;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration here and removal in onStop limit connection broadcasts to the time the
        // fragment is started.
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(productConnectedReceiver, PRODUCT_CONNECTION_INTENT_FILTER);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(productConnectedReceiver);

        // Dismisses any spinner still shown when the fragment stops.
        if (mDialog != null)
        {
            mDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed()
    {
        // Goes back only when there is web history and the current page is not the default help
        // URL. Otherwise it returns to the welcome screen. It always returns true, so the back
        // press is consumed either way.
        if (webview != null && webview.canGoBack() && !PRODUCT_HELP_URLS.get(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX).equals(webview.getUrl()))
        {
            webview.goBack();
        }
        else
        {
            ((MainARActivity) getActivity()).displayDefaultWelcome();
        }

        return true;
    }

    @Override
    public ARFRAGMENT_ACTION_ENUM executeActionOnDisconnect(boolean manualDisconnection)
    {
        // A product disconnection leaves the help page on screen.
        return ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT;
    }

    private boolean isOnline()
    {
        boolean retVal = false;

        // Uses the application context, so it works without the fragment's activity. It returns
        // false when there is no active network.
        final ConnectivityManager cm = (ConnectivityManager) ARApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            retVal = true;
        }

        return retVal;
    }

    private static final IntentFilter PRODUCT_CONNECTION_INTENT_FILTER = new IntentFilter("DeviceControllerDidStartNotification");
    /**
     * Does nothing once the fragment has no activity. Otherwise the product is read only when the
     * runnable runs, and the current page is kept if the product is still unknown.
     */
    private BroadcastReceiver productConnectedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && "DeviceControllerDidStartNotification".equals(intent.getAction()))
            {
                if (ARHelp.this.getActivity() != null)
                {
                    ARHelp.this.getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final ARDISCOVERY_PRODUCT_ENUM product = getCurrentProduct();
                                if (product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX)
                                {
                                    loadPageFromProduct(product);
                                }
                            }
                        });
                }
            }
        }
    };

    /**
     * Hides the offline layout and loads the cached file when one exists, otherwise shows the
     * offline layout. It never fetches the online URL.
     */
    private void loadPageFromProduct(final ARDISCOVERY_PRODUCT_ENUM product)
    {
        final String productCacheUrl = getCachePageUrlForProduct(product);
        if (productCacheUrl != null)
        {
            offlineLayout.setVisibility(View.GONE);
            webview.loadUrl(productCacheUrl);
        }
        else
        {
            offlineLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a file URL for the product's cached page, or null when the product has no filename
     * entry or the file doesn't exist. A malformed URL is printed and also yields null.
     */
    private String getCachePageUrlForProduct(final ARDISCOVERY_PRODUCT_ENUM product)
    {
        String url = null;

        Log.d(TAG, "get cache page url for " + product);

        final String filename = PRODUCT_HELP_CACHED_FILENAMES.get(product);
        File file = null;
        if (filename != null)
        {
            file = new File(getActivity().getExternalFilesDir(null), filename);
        }
        if (file != null && file.exists())
        {
            try
            {
                url = file.toURI().toURL().toString();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }

        return url;
    }

    /**
     * Tries a TCP connection to port 80 with a two-second timeout. Any exception, including the
     * timeout, yields false.
     */
    private boolean isParrotServerReachable()
    {
        boolean exists = false;
        try
        {
            final SocketAddress sockaddr = new InetSocketAddress(PARROT_SERVER_URL, 80);
            final Socket sock = new Socket();
            final int timeoutMs = 2000;
            sock.connect(sockaddr, timeoutMs);
            exists = true;
        }
        catch (Exception e)
        {
        }

        return exists;
    }

    /**
     * Falls back to ARDISCOVERY_PRODUCT_MAX when the navigation controller or its current service
     * is missing. The cast requires the fragment to be attached to a MainARActivity.
     */
    private ARDISCOVERY_PRODUCT_ENUM getCurrentProduct()
    {
        ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

        final MainNavigationController mnc = ((MainARActivity)getActivity()).getMainNavigationController();
        if (mnc != null && mnc.getCurrentService() != null)
        {
            product = ARDiscoveryService.getProductFromProductID(mnc.getCurrentService().getProductID());
        }

        return product;
    }
}
