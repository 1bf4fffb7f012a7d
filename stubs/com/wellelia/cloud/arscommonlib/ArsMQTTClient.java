/*
 * Stand-in for the maker's MQTT client library ArsMQTTClient (not to be had): a small client on
 * the Eclipse Paho MQTT client. It connects over TLS to the broker the app names, trusting the CA
 * certificate file the app hands it, keeps the topics the app subscribes (and subscribes them again
 * after each connect), publishes with the QoS the app gives, and hands each incoming message to the
 * app's MessageListener as (topic, UTF-8 payload).
 *
 * Topics: "ars/multicast/user/<uid>/..." reach every phone of a user, "ars/multicast/user/all/..."
 * every user, "ars/unicast/client/<phone id>/..." one phone, and "ars/unicast/pcs/<hardware id>/
 * client/<phone id>/<command>" carries a phone's command to a box. The event path (such as
 * "/account/bind/apply") follows the prefix.
 */
package com.wellelia.cloud.arscommonlib;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ArsMQTTClient {

    private static final String TAG = "ArsMQTTClient";
    private static final String PREFIX = "ars/";
    private static final int SUBSCRIBE_QOS = 2;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final ArsMQTTClient instance = new ArsMQTTClient();

    private final Set<String> topics = new LinkedHashSet<>();
    private volatile MqttClient client;
    private volatile MessageListener messageListener;

    public interface MessageListener {
        void onMessage(String topic, String payload);
    }

    public static ArsMQTTClient getInstance() {
        return instance;
    }

    private ArsMQTTClient() {
    }

    public static String multicastUserWildcard(String uid) {
        return PREFIX + "multicast/user/" + uid + "/#";
    }

    public static String multicastUserAllTopic() {
        return PREFIX + "multicast/user/all/#";
    }

    public static String unicastClientWildcard(String clientId) {
        return PREFIX + "unicast/client/" + clientId + "/#";
    }

    public static String buildTopic(String hardwareId, String clientId, String command) {
        return PREFIX + "unicast/pcs/" + hardwareId + "/client/" + clientId + "/" + command;
    }

    public static String unicastPcsClientTopic(String hardwareId, String clientId, String command) {
        return buildTopic(hardwareId, clientId, command);
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * Connects to ssl://host:port with the given client id, trusting the X.509 certificate in
     * caFile. Blocks until connected or failed; a failure is logged.
     */
    public synchronized void connect(String host, int port, String clientId, String caFile) {
        disconnect();
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            options.setSocketFactory(socketFactory(caFile));
            // The broker keeps one connection per client id: the id of each connection is the
            // phone's id and a suffix of its own, so that two runs of the app in one process (as
            // the tests start it) don't push each other off the broker.
            client = new MqttClient("ssl://" + host + ":" + port, clientId + "-" + Long.toHexString(System.nanoTime()),
                    new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    Log.d(TAG, "connected to " + serverURI + (reconnect ? " (again)" : ""));
                    // Not on the client's own callback thread, which must not block.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            subscribeKept();
                        }
                    }, "mqtt-subscribe").start();
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Log.w(TAG, "connection lost", cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    MessageListener listener = messageListener;
                    if (listener != null) {
                        listener.onMessage(topic, new String(message.getPayload(), UTF8));
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            client.connect(options);
        } catch (Exception e) {
            Log.w(TAG, "connect to " + host + ":" + port + " failed", e);
        }
    }

    private static SSLSocketFactory socketFactory(String caFile) throws Exception {
        Certificate ca;
        InputStream in = new FileInputStream(caFile);
        try {
            ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * Connects again when a connection was made before and is down now.
     */
    public void reconnect() {
        MqttClient current;
        synchronized (this) {
            current = client;
        }
        if (current == null || current.isConnected()) {
            return;
        }
        try {
            current.reconnect();
        } catch (MqttException e) {
            Log.w(TAG, "reconnect failed", e);
        }
    }

    public synchronized void disconnect() {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        } catch (MqttException e) {
            Log.w(TAG, "disconnect failed", e);
        }
        client = null;
    }

    /**
     * The topics are kept, and subscribed now when connected, else on the next connect.
     */
    public void subscribeAll(List<String> list) {
        synchronized (topics) {
            topics.addAll(list);
        }
        subscribeKept();
    }

    private void subscribeKept() {
        String[] filters;
        synchronized (topics) {
            filters = topics.toArray(new String[0]);
        }
        MqttClient current = client;
        if (filters.length == 0 || current == null || !current.isConnected()) {
            return;
        }
        int[] qos = new int[filters.length];
        for (int i = 0; i < qos.length; i++) {
            qos[i] = SUBSCRIBE_QOS;
        }
        try {
            current.subscribe(filters, qos);
        } catch (MqttException e) {
            Log.w(TAG, "subscribe failed", e);
        }
    }

    public void unsubscribeAll(List<String> list) {
        synchronized (topics) {
            topics.removeAll(list);
        }
        MqttClient current = client;
        if (current == null || !current.isConnected()) {
            return;
        }
        try {
            current.unsubscribe(new ArrayList<>(list).toArray(new String[0]));
        } catch (MqttException e) {
            Log.w(TAG, "unsubscribe failed", e);
        }
    }

    /**
     * Sends payload (UTF-8) to topic with the given QoS; when not connected the message is dropped
     * and logged.
     */
    public void publish(String topic, String payload, int qos) {
        MqttClient current = client;
        if (current == null || !current.isConnected()) {
            Log.w(TAG, "not connected, dropped message to " + topic);
            return;
        }
        try {
            current.publish(topic, payload.getBytes(UTF8), qos, false);
        } catch (MqttException e) {
            Log.w(TAG, "publish to " + topic + " failed", e);
        }
    }
}
