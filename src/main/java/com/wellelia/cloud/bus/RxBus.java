/*
 * Process-wide event bus: one lazily created instance wraps a PublishSubject, post pushes any
 * object into it, observe returns a stream filtered to one class, and dispose ends a subscription
 * if it is still live.
 */
package com.wellelia.cloud.bus;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;

public class RxBus {
    private volatile static RxBus instance;
    private RxBus() {
    }
    public static RxBus getInstance() {
        // Double-checked locking; the volatile field lets the unlocked check see only a fully
        // built instance.
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    private final PublishSubject<Object> bus = PublishSubject.create();

    public void post(Object o) {
        bus.onNext(o);
    }

    /**
     * ofType also passes subclasses of type, and a PublishSubject delivers only events posted
     * after subscribing.
     */
    public <T> Observable<T> observe(Class<T> type) {
        return bus.ofType(type);
    }

    public void dispose(io.reactivex.disposables.Disposable subscription) {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
    }
}
