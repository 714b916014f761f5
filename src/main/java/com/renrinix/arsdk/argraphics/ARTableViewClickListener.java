/*
 * Receives clicks on element rows only; position counts header rows too.
 */
package com.renrinix.arsdk.argraphics;

import android.view.View;

/**
 * Told when an element row of an {@link ARTableViewDataSource} is clicked.
 */
public interface ARTableViewClickListener {

    void onItemClick(View view, ARTableViewData data, int position);
}
