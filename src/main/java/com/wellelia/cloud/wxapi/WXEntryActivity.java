/*
 * Receives requests from the WeChat app through the ShareSDK handler activity, and either launches
 * this app's entry activity or shows the extension info carried by a message.
 */
package com.wellelia.cloud.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

/**
 * WXEntryActivity 接收微信事件
 */
public class WXEntryActivity extends WechatHandlerActivity {

    /**
     * 接收微信服务器请求
     */
    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        if (msg != null) {
            // 跳转到APP主界面
            Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(iLaunchMyself);
        }
    }

    /**
     * 显示第三方应用的微信消息内容
     */
    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        if (msg != null && msg.mediaObject != null && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            // Only app-extension payloads are shown, as a short toast of their extInfo text.
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}
