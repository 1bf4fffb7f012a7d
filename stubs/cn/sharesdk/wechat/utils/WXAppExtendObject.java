/*
 * Stand-in for ShareSDK's WXAppExtendObject (not served by any registry): sharing is an outside service, so
 * this is a plain stand-in that never reaches the network.
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    public String extInfo;
}
