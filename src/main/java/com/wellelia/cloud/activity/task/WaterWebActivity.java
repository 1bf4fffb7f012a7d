/*
 * Shows a web page for the signed-in account inside a WebView: onCreate turns on JavaScript and
 * DOM storage and loads a URL made of the API base plus a "_r" value signed from the account name,
 * user id and ARS session. Links stay in the same WebView, back steps through its history before
 * leaving, and onDestroy destroys it.
 */
package com.wellelia.cloud.activity.task;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.util.RequestSigner;

import java.util.HashMap;
import java.util.Map;

/**
 * The recommended-app page of the task centre: the cloud's page of the program the account can
 * join (the join state is what CheckUserJoinRequest reads), opened for the signed-in account.
 */
public class WaterWebActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        getNavigationBar().show();
        getNavigationBar().setTitle(getString(R.string.im_ars_water));
        getNavigationBar().showBackButton();

        webView = (WebView) findView(R.id.tencent_webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Overview mode with a wide viewport scales a page laid out wider than the screen down to
        // the screen's width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads in this same WebView and returns true, so no link opens another
                // app; the history this builds is what onBackPressed walks.
                view.loadUrl(url);
                return true;
            }
        });

        // Account name, user id and ARS session from AccountPreferences, signed with the key
        // "water" by RequestSigner.encode; its output becomes the "_r" query value.
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        String url = ServerConfig.getApiBaseUrl() + "apps/water.html?v=1.0.0.0&_r="
                + RequestSigner.encode("water", params, null, null);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Pages opened inside go back first.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroyed before super.onDestroy so the WebView is released while the activity is
            // still being torn down.
            webView.destroy();
        }
        super.onDestroy();
    }
}
