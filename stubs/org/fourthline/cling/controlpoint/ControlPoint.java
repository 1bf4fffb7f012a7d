/*
 * Stand-in for the Cling UPnP library's ControlPoint (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 * search makes the registered devices answer; execute sends an action to a registered renderer's
 * service and returns at once, as cling does: the renderer answers on the control point's thread
 * after a LAN round trip (ANSWER_MILLIS), one action after another, and the callback hears it there.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.registry.Registry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ControlPoint {

    /** The time a renderer takes to answer an action. */
    static final long ANSWER_MILLIS = 150;

    private final Registry registry;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "cling-control-point");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    /**
     * Re-reports every registered device as added, known ones included; Cling multicasts a search
     * and reports only new devices.
     */
    public void search() {
        registry.announceAll();
    }

    /**
     * Returns nothing here, while Cling's execute returns a Future.
     */
    public void execute(final ActionCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ANSWER_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                callback.run();
            }
        });
    }
}
