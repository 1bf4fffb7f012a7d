package com.wellelia.cloud.bus;

import io.reactivex.i.b_2;
import io.reactivex.l;

public class RxBus {
    /**
     * Volatile so the double-checked lazy init below never hands another thread a partly built
     * instance.
     */
    private volatile static RxBus instance;
    private RxBus() {
    }
    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                // Checked again under the lock so racing first callers still create just one
                // instance.
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    private final b_2<Object> bus = b_2.a();

    public void post(Object o) {
        bus.a_(o);
    }

    public <T> l<T> observe(Class<T> type) {
        return bus.b(type);
    }

    public void dispose(io.reactivex.a.b_2 subscription) {
        if (subscription != null && !subscription.b())
            subscription.a();
    }
}
