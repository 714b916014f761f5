/*
 * Fragment that only inflates the follow-me layout and returns it, with no state or logic of its
 * own.
 */
package com.renrinix.freeflight3.device.ardrone3;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.piloting.R;

/**
 * Layer to display all the follow me UI.
 */
public class FollowMeLayer extends ARFragment {



    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached to the container here; the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.follow_me_layer, container, false);

        return view;
    }
}
