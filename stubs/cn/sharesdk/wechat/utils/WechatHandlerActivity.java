/*
 * Stand-in for ShareSDK's WechatHandlerActivity (not served by any registry): sharing is an outside service, so
 * this is a plain stand-in that never reaches the network.
 * The activity WeChat opens to hand messages over; with no WeChat here no message ever comes, so
 * it closes at once.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
