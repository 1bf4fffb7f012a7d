/*
 * Stand-in for ShareSDK's WechatHandlerActivity (not served by any registry): sharing is an outside service, so
 * this is a plain stand-in that never reaches the network.
 * The activity WeChat opens to hand a request over. It reads the request from the intent's extras:
 * EXTRA_COMMAND (COMMAND_GETMESSAGE_FROM_WX: WeChat asks the app for content;
 * COMMAND_SHOWMESSAGE_FROM_WX: WeChat shows the app's message) and, for a message of the app,
 * EXTRA_EXT_INFO (its WXAppExtendObject.extInfo); it hands the message to the matching method and
 * closes.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    public static final String EXTRA_COMMAND = "_wxapi_command_type";
    public static final String EXTRA_EXT_INFO = "_wxappextendobject_extInfo";
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            WXMediaMessage message = new WXMediaMessage();
            if (intent.hasExtra(EXTRA_EXT_INFO)) {
                WXAppExtendObject object = new WXAppExtendObject();
                object.extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
                message.mediaObject = object;
            }
            int command = intent.getIntExtra(EXTRA_COMMAND, 0);
            if (command == COMMAND_GETMESSAGE_FROM_WX) {
                onGetMessageFromWXReq(message);
            } else if (command == COMMAND_SHOWMESSAGE_FROM_WX) {
                onShowMessageFromWXReq(message);
            }
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
