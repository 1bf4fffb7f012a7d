/*
 * Stand-in for ShareSDK's WechatMoments (not served by any registry): sharing is an outside service, so
 * this is a plain stand-in that never reaches the network.
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    public WechatMoments() {
        super(NAME);
    }
}
