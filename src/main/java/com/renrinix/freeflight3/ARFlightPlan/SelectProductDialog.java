/*
 * Shows an untitled dialog with two clickable product rows, each labelled with the discovery
 * service's product name, and reports the product of the tapped row to an optional listener. The
 * constructor builds the window and the layout before it wires the rows. Every click on a row then
 * closes the dialog.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight3.flightplan.R;

/**
 * Dialog to display available products
 */
public class SelectProductDialog extends Dialog implements View.OnClickListener {

    /**
     * Interface used when a product is selected
     */
    public interface OnProductSelectedListener {

        /**
         * Called when a product is selected
         * @param product the selected product
         */
        void onProductSelected(final @NonNull ARDISCOVERY_PRODUCT_ENUM product);
    }

    /**
     * May be null; a tap then only closes the dialog.
     */
    private final OnProductSelectedListener mOnProductSelectedListener;

    /**
     * Constructor
     * @param context the calling activity's context
     * @param onProductSelectedListener the product selected listener
     */
    public SelectProductDialog(final @NonNull Context context, final OnProductSelectedListener onProductSelectedListener) {
        super(context);
        mOnProductSelectedListener = onProductSelectedListener;

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the window are ignored, so a product row is the on-screen way to close it.
        setCanceledOnTouchOutside(false);
        // Clears the default dialog background so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(R.layout.select_product_dialog);

        // Needs the content view set above, since the rows are looked up with findViewById.
        initUi();
    }

    /**
     * Labels one row with the product name and makes the whole row layout, not only its text, the
     * click target routed to onClick.
     */
    private void initTextView(@IdRes final int layoutId, @IdRes final int textViewId, final ARDISCOVERY_PRODUCT_ENUM product) {
        final TextView tv = (TextView) findViewById(textViewId);
        tv.setText(ARDiscoveryService.getProductName(product));
        final LinearLayout productLayout = (LinearLayout) findViewById(layoutId);
        productLayout.setOnClickListener(this);
    }

    /**
     * Method called to initialize the user interface.
     */
    private void initUi() {
        // These layout ids must match the ones tested in onClick, or a tap dismisses without
        // reporting a product.
        initTextView(R.id.bebop_product_layout, R.id.bebop_product_textview, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        initTextView(R.id.bebop2_product_layout, R.id.bebop2_product_textview, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
    }

    @Override
    public void onClick(final View v) {
        if (mOnProductSelectedListener != null) {
            final int viewId = v.getId();
            if (viewId == R.id.bebop_product_layout) {
                mOnProductSelectedListener.onProductSelected(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
            } else if (viewId == R.id.bebop2_product_layout) {
                mOnProductSelectedListener.onProductSelected(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
            }
        }
        // Dismisses on every click, even for an unmatched id or a null listener.
        dismiss();
    }
}
