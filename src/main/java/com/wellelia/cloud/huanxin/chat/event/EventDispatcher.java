/*
 * Delivers named events with an arbitrary payload to every registered listener through one shared
 * instance, created on the first getInstance call. Each listener is held at most once, and
 * dispatch calls them in the order they were added.
 */
package com.wellelia.cloud.huanxin.chat.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wellelia.cloud.huanxin.listener.EventListener;

/**
 * 事件分发中心
 */

public class EventDispatcher {
    public static EventDispatcher instance;
    /**
     * A copy-on-write list lets dispatch iterate a snapshot, so a listener may add or remove
     * listeners while an event is being delivered.
     */
    private List<EventListener> listeners = new CopyOnWriteArrayList<>();
    public static EventDispatcher getInstance(){
        if(instance == null){
            instance = new EventDispatcher();
        }
        return instance;
    }

    public void addListener(EventListener listener){
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /** 分发事件*/
    public void dispatch(String eventName,Object data){
        for (EventListener listener : listeners) {
            listener.onEvent(eventName,data);
        }
    };
    /** 移除监听*/
    public void removeListener(EventListener listener){
        if(listeners.contains(listener)){
            listeners.remove(listener);
        }
    }
}
