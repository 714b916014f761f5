package com.renrinix.freeflight3.menusmanager;

import android.view.Menu;

/**
 * A single callback that lets a listener adjust an options menu before it shows.
 */
public interface OnPrepareOptionsMenuListener {
    public void onPrepareOptionsARMenu(Menu menu);
}
