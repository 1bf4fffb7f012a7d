/*
 * Stand-in for ShareSDK's PlatformActionListener (not served by any registry): sharing is an outside service, so
 * this is a plain stand-in that never reaches the network.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
