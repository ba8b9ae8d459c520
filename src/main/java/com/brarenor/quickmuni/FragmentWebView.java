package com.brarenor.quickmuni;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page or asset (system maps, help). Arguments: "title" for the action bar, "url",
 * "zoom" as the initial scale in percent (-1 keeps the default) and "wide" for a wide viewport
 * (true when absent).
 */
public class FragmentWebView extends Fragment {

    private MainActivity mQuickMuni;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        WebView web = new WebView(getActivity());
        // Links and redirects stay in this view instead of opening a browser.
        web.setWebViewClient(new WebViewClient());

        WebSettings settings = web.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(args.getBoolean("wide", true));

        int zoom = args.getInt("zoom", -1);
        if (zoom > 0)
            web.setInitialScale(zoom);

        web.loadUrl(args.getString("url"));
        return web;
    }

    @Override
    public void onResume() {
        super.onResume();
        mQuickMuni = (MainActivity) getActivity();
        // Opened on the back stack, so up goes back instead of opening the drawer.
        mQuickMuni.setNavDrawerEnabled(false);
        mQuickMuni.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mQuickMuni.getSupportActionBar().setTitle(getArguments().getString("title"));
    }
}
