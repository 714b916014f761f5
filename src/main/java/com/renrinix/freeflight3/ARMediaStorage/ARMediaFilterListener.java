/*
 * Callback that receives the media passing the current filters, keyed as in the controller's
 * storage.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import com.renrinix.arsdk.armedia.ARMediaObject;

import java.util.HashMap;

public interface ARMediaFilterListener {
    public void onUpdateFilteredMediaList(HashMap<Integer, ARMediaObject> filteredMediaList);
}
