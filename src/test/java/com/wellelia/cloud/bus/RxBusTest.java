/*
 * Checks that RxBus routes each posted event only to observers of its exact class. After disposal,
 * an observer gets nothing more.
 */
package com.wellelia.cloud.bus;

import static org.junit.Assert.assertEquals;

import com.wellelia.cloud.event.circle.FileDeletedEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

/** An event posted on the bus reaches the observers of its class only. */
public class RxBusTest {

    @Test
    public void aPostedEventReachesItsObserversOnly() {
        List<String> seen = new ArrayList<>();
        Disposable circle = RxBus.getInstance().observe(FileDeletedEvent.class)
                .subscribe(event -> seen.add(event.getGroupId() + "/" + event.getFileId() + " " + event.getName()));
        // This class has the same simple name in another package, so routing must go by class and
        // not by name.
        Disposable local = RxBus.getInstance().observe(com.wellelia.cloud.event.FileDeletedEvent.class)
                .subscribe(event -> seen.add("local"));

        RxBus.getInstance().post(new FileDeletedEvent(7, 42, "/share/a.mp3", "a.mp3"));
        RxBus.getInstance().dispose(circle);
        // This post comes after the circle observer was disposed, so "7/43 b.mp3" must not appear.
        RxBus.getInstance().post(new FileDeletedEvent(7, 43, "/share/b.mp3", "b.mp3"));
        RxBus.getInstance().post(new com.wellelia.cloud.event.FileDeletedEvent());
        RxBus.getInstance().dispose(local);

        // Only the first circle event and the local event are recorded, in posting order.
        assertEquals("[7/42 a.mp3, local]", seen.toString());
    }
}
