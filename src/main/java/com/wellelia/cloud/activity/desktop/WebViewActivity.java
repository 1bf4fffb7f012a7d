/*
 * Hosts a WebView that loads the page named by the "url" extra. It exposes the Java bridge objects
 * below to that page only when the URL's host matches the stored device domain. Links from such a
 * page that leave that host open in other apps. File-chooser requests are bridged through
 * startActivityForResult and onActivityResult using the pending callback fields. A page can set
 * refreshOnBack through mDesktop.refresh(), so that leaving the screen posts DesktopChangedEvent
 * on RxBus.
 */
package com.wellelia.cloud.activity.desktop;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.mqtt.LvmAddDiskCapacityActivity;
import com.wellelia.cloud.activity.mqtt.Raid1AddDiskCapacityAddingActivity;
import com.wellelia.cloud.activity.mqtt.Raid1AddDiskCapacityFinishedActivity;
import com.wellelia.cloud.activity.mqtt.Raid1AddDiskCapacityStepActivity;
import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.cache.db.dao.DdnsStore;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.event.DesktopChangedEvent;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.UiUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    /**
     * Read once in onCreate from the "showNavigationBar" extra; a missing extra means true.
     */
    private boolean showNavigationBar;
    /**
     * Set only by DesktopJsInterface.refresh(). Every exit path (back key, navigation back button,
     * mPage.close) checks it before posting DesktopChangedEvent.
     */
    private boolean refreshOnBack = false;
    /**
     * Pending single-file chooser callback. onActivityResult answers it and then nulls it, so each
     * callback receives exactly one value.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending multi-file chooser callback from onShowFileChooser. It is answered through
     * handleFileChooserResult and cleared afterwards.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code shared by startFileChooser and onActivityResult; results with any other code
     * are ignored.
     */
    private final int fileChooserRequestCode = 1;


    private void addJsInterfaces() {
        webView.addJavascriptInterface(new NetDiskJsInterface(), "mNetDisk");
        webView.addJavascriptInterface(new PageJsInterface(), "mPage");
        webView.addJavascriptInterface(new HardDiskJsInterface(), "mHardDisk");
        webView.addJavascriptInterface(new DdnsJsInterface(), "mDDNS");
        webView.addJavascriptInterface(new DesktopJsInterface(), "mDesktop");
        webView.addJavascriptInterface(new IpfsJsInterface(), "callbackObj");
    }

    private static boolean isTrustedUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        DeviceBean.Device device = BackupPreferences.getInstance().getDevice();
        return device != null && host.equalsIgnoreCase(device.domain);
    }

    /**
     * FileChooserParams.parseResult turns the activity result into a Uri array, or null when the
     * chooser was cancelled. Clearing the field afterwards lets the next chooser request start
     * fresh.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int resultCode, Intent intent) {
        uploadMessageAboveL.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        uploadMessageAboveL = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The multi-file callback takes priority; the single-file path runs only when no
        // multi-file callback is pending.
        if (requestCode != fileChooserRequestCode) {
            return;
        } else if (uploadMessageAboveL != null) {
            handleFileChooserResult(resultCode, data);
            return;
        } else if (uploadMessage == null) {
            return;
        }

        // A cancelled chooser may return a null intent, which becomes a null Uri rather than an
        // exception.
        Uri result = data == null ? null : data.getData();
        uploadMessage.onReceiveValue(result);
        uploadMessage = null;
    }

    @Override
    public void onBackPressed() {
        // The back key walks the page history first. The activity closes, and may post the refresh
        // event, only when there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();

            if (refreshOnBack) {
                RxBus.getInstance().post(new DesktopChangedEvent());
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        // The title comes from the "name" extra, which onCreate also uses to pick which session
        // cookie is set.
        showNavigationBar = getIntent().getBooleanExtra("showNavigationBar", true);
        if (!showNavigationBar) {
            getNavigationBar().hide();
        } else {
            getNavigationBar().show();
            getNavigationBar().setTitle(getIntent().getStringExtra("name"));
            getNavigationBar().setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    if (refreshOnBack) {
                        RxBus.getInstance().post(new DesktopChangedEvent());
                    }
                }
            });
        }
        webView = (WebView) findView(R.id.tencent_webView);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The app cache is kept under the app's cache directory and capped at 1024 * 1024 * 10 =
        // 10485760 bytes.
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath() + "/h5cache/");
        webSettings.setAppCacheMaxSize(1024 * 1024 * 10);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // The check uses the intent's starting URL, not the current page. A page reached later by
        // navigation keeps whatever bridge objects were added here.
        final boolean trustedPage = isTrustedUrl(getIntent().getStringExtra("url"));
        if (trustedPage) {
            addJsInterfaces();
        }
        webView.setWebChromeClient(new WebChromeClient() {

            // If no activity can handle the chooser intent, both pending callbacks are cleared so
            // that a later onActivityResult finds nothing stale to answer.
            private void startFileChooser(Intent i) {
                try {
                    startActivityForResult(i, fileChooserRequestCode);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    uploadMessageAboveL = null;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // An earlier callback still waiting is answered with null before being replaced,
                // so that request is released instead of being left open.
                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                }

                uploadMessageAboveL = filePathCallback;
                Intent i = fileChooserParams.createIntent();
                startFileChooser(i);
                // Returning true tells the WebView that the chooser was taken over and the
                // callback will be answered later.
                return true;
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // On a page that passed isTrustedUrl, links to any other host are handed to an
                // external app through ACTION_VIEW. Other links load inside this WebView.
                // Returning true in both branches means the WebView never navigates by itself.
                if (trustedPage && !isTrustedUrl(url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No app can open this link.
                    }
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        String url = intent.getStringExtra("url");
        // The PHPSESSID cookie is set before loadUrl so that the first request already carries it.
        // The account ARS session is used when the name extra equals the fixed label; every other
        // page gets the backup user session.
        CookieManager cookieManager = CookieManager.getInstance();
        if ("分享测试".equals(name)) {
            cookieManager.setCookie(".webdisk.example", "PHPSESSID=" + AccountPreferences.getInstance().getArsSession());
        } else {
            cookieManager.setCookie(".webdisk.example", "PHPSESSID=" + BackupPreferences.getInstance().getUserSession());
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Exposed as mNetDisk. JavascriptInterface methods run on a WebView background thread, so the
     * UI work is posted with runOnUiThread.
     */
    public class NetDiskJsInterface {

        @JavascriptInterface
        public void jumpTo(final String path) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // MainActivity receives the path under "bundle_key_from_jump_to_path", and
                    // this screen finishes after starting it.
                    Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
                    intent.putExtra("bundle_key_from_jump_to_path", path);
                    startActivity(intent);
                    UiUtil.showShortToast("接收成功，跳转到：" + path);
                    finish();
                }
            });
        }
    }

    public class PageJsInterface {

        /**
         * Exposed as mPage. It lets the page close the screen, with the same refresh-event rule as
         * the back button.
         */
        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                    if (refreshOnBack) {
                        RxBus.getInstance().post(new DesktopChangedEvent());
                    }
                }
            });
        }
    }

    /**
     * Exposed as mHardDisk. type 0 opens the LVM screen and type 1 picks a RAID1 screen by step 0,
     * 1 or 2. Any other combination, such as (1, 3), starts nothing but is still logged.
     */
    private class HardDiskJsInterface {

        @JavascriptInterface
        public void jumpToIncrease(final int type, final int step) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = null;
                    switch (type) {
                        case 0:
                            intent = new Intent(WebViewActivity.this, LvmAddDiskCapacityActivity.class);
                            break;
                        case 1:
                            switch (step) {
                                case 0:
                                    intent = new Intent(WebViewActivity.this, Raid1AddDiskCapacityStepActivity.class);
                                    break;
                                case 1:
                                    intent = new Intent(WebViewActivity.this, Raid1AddDiskCapacityAddingActivity.class);
                                    break;
                                case 2:
                                    intent = new Intent(WebViewActivity.this, Raid1AddDiskCapacityFinishedActivity.class);
                                    break;
                            }
                            break;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    Logger2.log("WebView", "mHardDisk接收成功，跳转到(" + type + ", " + step + ")");
                }
            });
        }
    }

    /**
     * Exposed as mDDNS. It runs on the bridge thread, and the host and port are only stored and
     * sent when the user is logged in and the account has a PCS id. Both the local store and
     * ArsPipeClient get the same hardware id, host and port.
     */
    public class DdnsJsInterface {

        @JavascriptInterface
        public void set(String pih, String port) {
            if (AppPreferences.getInstance().isLoggedIn() &&
                    AccountPreferences.getInstance().hasPcsId()) {
                Logger2.log("WebView", "ddns host:" + pih + ", port:" + port);
                DdnsStore.saveDdns(new DDNSBean(BackupPreferences.getInstance().getHardwareId(), pih, port));
                ArsPipeClient.getInstance().setDdns(BackupPreferences.getInstance().getHardwareId(), pih, port);
            }
        }
    }

    /**
     * Exposed as mDesktop. It only records that the desktop should be refreshed; the event is
     * posted later, when the screen is left.
     */
    public class DesktopJsInterface {

        @JavascriptInterface
        public void refresh() {
            refreshOnBack = true;
        }
    }

    /**
     * Exposed as callbackObj. ipfsCopy puts the given hash on the clipboard as plain text labelled
     * "IPFS".
     */
    public class IpfsJsInterface {

        @JavascriptInterface
        public void ipfsCopy(String hash) {
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("IPFS", hash);
                clipboard.setPrimaryClip(clip);
            }
        }

        @JavascriptInterface
        public void ipfsPlay(String json) {
            try {
                // The JSON needs "type", "hash", "url" and "mode". Reading "type" discards its
                // value but makes a missing key throw, and any JSONException is only printed, so
                // nothing plays.
                JSONObject obj = new JSONObject(json);
                obj.getInt("type");
                String hash = obj.getString("hash");
                String playUrl = obj.getString("url");
                int mode = obj.getInt("mode");
                // Mode 0 plays the hash through the local pipe's IPFS gateway.
                if (mode == 0) {
                    playUrl = "http://127.0.0.1:" + AppPreferences.getInstance().getPipePort() + "/ipfs/" + hash + "?dveid=" +
                            BackupPreferences.getInstance().getHardwareId();
                }
                // The same address goes into both "uri" and "path", and the hash is shown as the
                // title.
                Intent intent = new Intent(WebViewActivity.this, VideoPlayerActivity.class);
                intent.putExtra("uri", playUrl);
                intent.putExtra("title", hash);
                intent.putExtra("path", playUrl);
                intent.putExtra("parent_path", "");
                intent.putExtra("size", 0);
                intent.putExtra("file_from_type", 257);
                asFragmentActivity().startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
