/*
 * Shows the drone store in a web view, picking the page from the connected device's product, and
 * switches between that page and an offline layout as internet reachability changes. onCreateView
 * registers a local-broadcast receiver, wires a WebViewClient that shows a cancelable spinner
 * while a page loads and drops it on finish or error, then loads the product URL. Reachability
 * broadcasts go through updateView. The spinner and the wasOnline flag are shared by the web
 * callbacks and the receiver, and onDestroyView unregisters the receiver and dismisses the
 * spinner.
 */
package com.renrinix.freeflight3.ARBuyADrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AppEventsLogger;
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
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;

/**
 * Fragment that display the webview with the buy a drone website.
 * 
 */
public class ARBuyADroneFragment extends ARFragment {

    private static final String TAG = ARBuyADroneFragment.class.getSimpleName();

    /**
     * Indexed by product value and sized MAX + 1 so the MAX slot, used as the fallback when no
     * device is connected, fits. It is static, so every onCreateView refills it with the same
     * values.
     */
    private static String[] productsUrl = new String[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue() + 1];

    private View offlineLayout;

    private ARAlertDialog mDialog = null;

    private ARWebView webview;

    private BroadcastReceiver networkStatusReceiver;

    /**
     * Last reachability reported by broadcast; it starts false, so onPageFinished leaves the
     * offline layout shown until a broadcast says the internet is reachable.
     */
    private boolean wasOnline = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.arbuyadrone_layout, container, false);

        // Registered before the first load so reachability changes during it reach updateView;
        // balanced by the unregister in onDestroyView.
        registerBroadcastRecevier();

        offlineLayout = rootView.findViewById(R.id.buyadrone_offline_layout);

        ARLabel label1 = (ARLabel) rootView.findViewById(R.id.buyadrone_label1);
        ARLabel label2 = (ARLabel) rootView.findViewById(R.id.buyadrone_label2);

        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/helveticaneue-condensedbold.otf");
        label1.setTypeface(tf);
        label2.setTypeface(tf);

        AppEventsLogger logger = AppEventsLogger.newLogger(ARApplication.getAppContext());
        logger.logEvent("BuyADroneClick");

        webview = (ARWebView) rootView.findViewById(R.id.buyadrone_webview);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // One spinner at a time: a later onPageStarted while the dialog is still up, for
                // example from a redirect, does not stack a second dialog.
                if (mDialog == null) {
                    ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
                    builder.setDisplaySpinner(true);
                    mDialog = builder.create();
                    if (mDialog != null) {
                        mDialog.setCancelable(true);
                        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner leaves the store for the welcome screen;
                                // the null check covers a fragment that is already detached.
                                if (getActivity() != null) {
                                    ((MainARActivity) getActivity()).displayDefaultWelcome();
                                }
                            }
                        });
                        mDialog.setTitle(getResources().getString(R.string.IN003001).toUpperCase());
                        mDialog.show();
                    }
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                dismissDialog();

                // Hide the offline layout only when the last broadcast said online; a page that
                // finishes before any such broadcast keeps it visible.
                if (wasOnline) {
                    offlineLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                dismissDialog();

                offlineLayout.setVisibility(View.VISIBLE);
            }
        });

        initProductsUrl();

        ARDISCOVERY_PRODUCT_ENUM currentProduct = getCurrentProduct();

        webview.loadUrl(productsUrl[currentProduct.getValue()]);
        return rootView;
    }

    /**
     * Nulls the field after dismissing so the next onPageStarted builds a fresh dialog; it does
     * nothing when no dialog exists.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks ARNetworkStatusReceiver for an internet notification each time the fragment
        // resumes.
        ARNetworkStatusReceiver.requestInternetNotification();
    }

    private void updateView(boolean value) {

        // Acts only on a change. Going online reloads the page, whose onPageFinished then hides
        // the offline layout. Going offline shows the offline layout and drops the spinner.
        // Repeated identical broadcasts do nothing.
        if (wasOnline != value) {
            if (value) {
                wasOnline = true;
                webview.reload();
            } else {
                offlineLayout.setVisibility(View.VISIBLE);

                dismissDialog();
                wasOnline = false;
            }
        }
    };

    @Override
    public void onDestroyView() {
        unregisterBroadcastRecevier();

        dismissDialog();

        super.onDestroyView();
    }

    private void registerBroadcastRecevier() {
        initBroadcastReceivers();

        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).registerReceiver(networkStatusReceiver,
                new IntentFilter("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey"));
    }

    private void initBroadcastReceivers() {

        Log.d(TAG, "register Receivers...");

        networkStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the status action is handled; a missing IsInternetReachableIntentKey extra
                // counts as offline.
                if (intent.getAction().equals("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey")) {
                    boolean isInternetReachableValue = intent.getBooleanExtra(
                            "IsInternetReachableIntentKey", false);
                    updateView(isInternetReachableValue);
                    if (!isInternetReachableValue) {
                        dismissDialog();
                    }
                }
            }
        };
    }

    protected void unregisterBroadcastRecevier() {
        Log.d(TAG, "unregister Receivers...");

        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).unregisterReceiver(networkStatusReceiver);
        // Cleared so registerBroadcastRecevier builds a new receiver the next time the view is
        // created.
        networkStatusReceiver = null;
    }

    /**
     * Each listed product value gets its store page; EVINRUDE and MAX share the generic drone
     * page.
     */
    private void initProductsUrl() {
        productsUrl[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE.getValue()] = "http://www.dronestore.example/buy/bebopdrone";
        productsUrl[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS.getValue()] = "http://www.dronestore.example/buy/jumpingsumo";
        productsUrl[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE.getValue()] = "http://www.dronestore.example/buy/minidrone";
        productsUrl[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE.getValue()] = "http://www.dronestore.example/buy/drone";
        productsUrl[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue()] = "http://www.dronestore.example/buy/drone";
        productsUrl[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER.getValue()] = "http://www.dronestore.example/buy/skycontroller";
    }

    private ARDISCOVERY_PRODUCT_ENUM getCurrentProduct() {
        // Defaults to MAX, the generic page, when there is no navigation controller or no current
        // service.
        ARDISCOVERY_PRODUCT_ENUM productId = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;
        MainNavigationController mnc = ((MainARActivity) getActivity()).getMainNavigationController();
        if (mnc != null) {
            if (mnc.getCurrentService() != null) {
                productId = ARDiscoveryService.getProductFromProductID(mnc.getCurrentService().getProductID());
            }
        }
        return productId;
    }

    @Override
    public boolean onBackPressed() {
        // Steps back in web history only while the page is shown (offline layout gone) and history
        // exists; otherwise it returns to the welcome screen. Always returns true, so the back
        // press stops here.
        if (webview != null && webview.canGoBack() && offlineLayout.getVisibility() == View.GONE) {
            webview.goBack();
        } else {
            if (getActivity() != null) {
                ((MainARActivity) getActivity()).displayDefaultWelcome();
            }
        }
        return true;
    }

    @Override
    public ARFRAGMENT_ACTION_ENUM executeActionOnDisconnect(boolean willForgetDevice) {
        // Stays on the store page when the device disconnects, whether or not the device will be
        // forgotten.
        return ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT;
    }
}
