/*
 * Shows the registration protocol page in a WebView. onCreate sets up the navigation bar with a
 * back button and the protocol title, then initWebView turns on JavaScript, DOM storage, database
 * storage, file access and zoom before loading the protocol URL from UrlConstants.
 */
package com.wellelia.cloud.activity.account.register;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.UrlConstants;

public class ProtocolActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);

        getNavigationBar().applyContentStyle();
        getNavigationBar().showBackButton();
        getNavigationBar().setTitleRes(R.string.protocol);

        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebView webView = findView(R.id.webView);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setAllowFileAccess(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        s.setDisplayZoomControls(false);

        s.setAppCacheEnabled(false);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Pages wider than the screen start zoomed out to fit their width.
        s.setLoadWithOverviewMode(true);

        webView.loadUrl(UrlConstants.REG_PROTOCOL_URL);
    }
}
