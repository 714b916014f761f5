/*
 * Displays the legal mentions page in a WebView, loading the local asset URL that
 * LegalsMentionsUrlFactory builds from the device locale.
 */
package com.renrinix.freeflight3.ARLegalsMentions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.informations.R;

public class ARLegalsMentions extends ARFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.arlegals_mentions, container, false);
        WebView w = (WebView)rootLayout.findViewById(R.id.webview);
        // The URL always points into the app assets and falls back to the English page when no
        // page exists for the locale.
        w.loadUrl(LegalsMentionsUrlFactory.create());

        return rootLayout;
    }
}
