/*
 * Stand-in for ShareSDK's SinaWeibo (not served by any registry): sharing is an outside service, so
 * this is a plain stand-in that never reaches the network.
 */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME);
    }
}
