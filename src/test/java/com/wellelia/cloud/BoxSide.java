/*
 * Plays the box in the update tests. One MQTT client connects over TLS to the broker, trusting the
 * CA certificate read from stubs/mqtt/ca.crt. It publishes the box's notices on a user's topics
 * and queues the payloads of the phone commands it subscribes to. A test opens it with
 * try-with-resources so that close disconnects it. Calls go in this order: listen before making
 * the app act, waitForApp before any publish or command, then nextCommand to take the queued
 * commands in arrival order while the app keeps running. The static helpers find and click the
 * app's dialogs and its visible tab.
 */
package com.wellelia.cloud;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;


import com.wellelia.cloud.arscommonlib.ArsMQTTClient;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The box's side of the push channel in the box tests: an MQTT client of the broker (the served
 * Eclipse Paho client, TLS with the CA in stubs/mqtt) that publishes what the box sends and
 * receives what the app sends to the box; and lookups of the dialogs the app shows.
 */
class BoxSide implements AutoCloseable {
    /**
     * Encodes the published JSON and decodes received payloads, so both sides agree on the bytes.
     */
    static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Used in both the client id and the command topic, so commands the app addresses to this id
     * reach listen.
     */
    static final String HARDWARE_ID = "WLC0001A2B3C";

    private final MqttClient client;
    /**
     * Filled on the Paho callback thread and drained by nextCommand on the test thread; the
     * blocking queue hands the payloads across without further locking.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    BoxSide() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls makes an empty keystore, so the CA added next is its only entry.
        keyStore.load(null, null);
        try (InputStream in = new FileInputStream("stubs/mqtt/ca.crt")) {
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // The null key managers mean the client presents no certificate of its own; the null
        // random source means the default one is used.
        context.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(context.getSocketFactory());
        // With a clean session, the broker keeps no subscriptions or queued messages from an
        // earlier connection under the same client id.
        options.setCleanSession(true);
        // MemoryPersistence keeps the in-flight QoS 2 state in memory only, so nothing is written
        // to disk between tests.
        client = new MqttClient("ssl://mqtt.netdisk.example:8883", "box-" + HARDWARE_ID, new MemoryPersistence());
        client.connect(options);
    }

    /**
     * Waits (the app running) until the app's push client is connected, and a moment for it to
     * subscribe: what the box sends before that is not kept for the phone.
     */
    static void waitForApp(AppDriver app) throws Exception {
        // Reads the app's own MqttClient from the private field of the ArsMQTTClient singleton; a
        // null or disconnected client counts as not ready.
        java.lang.reflect.Field field = ArsMQTTClient.class.getDeclaredField("client");
        field.setAccessible(true);
        // Tries up to 100 rounds of 100 ms of app time, about 10 s. If the client never connects,
        // the loop just ends and the method returns without failing.
        for (int i = 0; i < 100; i++) {
            MqttClient client = (MqttClient) field.get(ArsMQTTClient.getInstance());
            if (client != null && client.isConnected()) {
                break;
            }
            app.run(100);
        }
        // The extra 500 ms after the connection gives the app time to subscribe before the box
        // publishes.
        app.run(500);
    }

    /** Sends a message of the box to every phone of the user, as {"code","ext","payload"}. */
    void toUser(String uid, String event, String payload) throws Exception {
        // The payload is pasted in raw, so it must itself be JSON text: {"status":1} gives
        // {"code":"CON","ext":{},"payload":{"status":1}}.
        String json = "{\"code\":\"CON\",\"ext\":{},\"payload\":" + payload + "}";
        // The event is appended directly after the uid, so it must start with "/". The message is
        // QoS 2 and not retained, so a phone that has not subscribed yet misses it.
        client.publish("ars/multicast/user/" + uid + event, json.getBytes(UTF8), 2, false);
    }

    /** Listens to the commands phones send to the box. */
    void listen(String command) throws Exception {
        // The "+" matches any single client segment, so commands from every phone of this box are
        // queued.
        client.subscribe("ars/unicast/pcs/" + HARDWARE_ID + "/client/+/" + command, 2, new IMqttMessageListener() {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                received.add(new String(message.getPayload(), UTF8));
            }
        });
    }

    /** The next command a phone sent, waiting while the app runs. */
    String nextCommand(AppDriver app) throws InterruptedException {
        // Waits at most 30 rounds, each a 100 ms poll plus 100 ms of app time, about 6 s. It
        // returns null when nothing came, so callers assert on the result.
        for (int i = 0; i < 30; i++) {
            String message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
            app.run(100);
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        // Paho's close needs a disconnected client, so disconnect has to come first.
        client.disconnect();
        client.close();
    }

    /** The dialog shown under this tag on the current screen, or null. */
    static DialogFragment dialog(AppDriver app, String tag) {
        // The current activity must be a FragmentActivity; any other screen fails with a
        // ClassCastException.
        Fragment fragment = ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment still registered under the tag but no longer added, as after a dismiss,
        // counts as no dialog.
        return fragment instanceof DialogFragment && fragment.isAdded() ? (DialogFragment) fragment : null;
    }

    /** Clicks a view of a dialog. */
    static void click(DialogFragment dialog, int id) {
        // getDialog is null when the dialog is not showing, which makes this throw; the id must be
        // a view inside the dialog's own window.
        View view = dialog.getDialog().getWindow().getDecorView().findViewById(id);
        view.performClick();
    }

    /** The visible fragment of the home screen's tab content. */
    static Fragment visibleTab(AppDriver app) {
        for (Fragment fragment : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            // Only fragments in the realtabcontent container count, and the first visible one
            // there wins.
            if (fragment.isVisible() && fragment.getId() == com.wellelia.cloud.R.id.realtabcontent) {
                return fragment;
            }
        }
        return null;
    }
}
