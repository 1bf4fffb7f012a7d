/*
 * Receives each event name and payload that EventDispatcher delivers.
 */
package com.wellelia.cloud.huanxin.listener;

/**
 * 事件监听
 */

public interface EventListener {
    void onEvent(String event, Object data);
}
