/*
 * Connects a second MQTT client over TLS to the stub broker and records every message it receives
 * as "topic payload" strings in heard. It trusts only the CA certificate read from
 * stubs/mqtt/ca.crt. The constructor does all the setup and connects, so publish and heard() can
 * be called as soon as it returns. close() must be called to disconnect, which try-with-resources
 * does. The callback runs on the client's own thread while tests read from theirs, so both sides
 * lock heard.
 */
package com.wellelia.cloud.mine;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A second client of the MQTT broker (stubs/mqtt), as a box or the cloud is: it hears what the
 * app publishes and publishes what a box or the cloud would send the app.
 */
final class MqttProbe implements AutoCloseable {
    private final MqttClient client;
    /** "topic payload" of each message heard. */
    final List<String> heard = new ArrayList<>();

    /**
     * A null topicFilter connects without subscribing, for a probe that only publishes.
     */
    MqttProbe(String topicFilter) throws Exception {
        // The nanoTime suffix gives each probe made in a run its own client id. MemoryPersistence
        // keeps in-flight QoS state in memory only, so no files are left behind.
        client = new MqttClient("ssl://mqtt.netdisk.example:8883", "probe-" + System.nanoTime(),
                new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscription or queued message from an earlier
        // probe for this one.
        options.setCleanSession(true);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty keystore. It then holds only the stub's CA,
        // so the handshake accepts only a broker certificate that chains to it.
        keyStore.load(null, null);
        try (InputStream in = new FileInputStream("stubs/mqtt/ca.crt")) {
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers send no client certificate, and a null SecureRandom uses the default
        // source.
        context.init(null, tmf.getTrustManagers(), null);
        options.setSocketFactory(context.getSocketFactory());
        // connectionLost and deliveryComplete do nothing. A dropped connection shows only as
        // messages that never arrive or as a publish that throws.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                synchronized (heard) {
                    // The payload is decoded as UTF-8. For example, topic a/b with payload on is
                    // stored as "a/b on".
                    heard.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect(options);
        if (topicFilter != null) {
            // QoS 2 asks for each matching message exactly once.
            client.subscribe(topicFilter, 2);
        }
    }

    void publish(String topic, String payload) throws Exception {
        // QoS 2 and not retained, so only clients already subscribed receive it.
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 2, false);
    }

    String heard() {
        synchronized (heard) {
            // The string is built under the lock, giving a consistent snapshot such as "[a/b on,
            // c/d off]".
            return heard.toString();
        }
    }

    @Override
    public void close() throws Exception {
        // Disconnect ends the session first. close then releases the client's resources, after
        // which the probe can't be used again.
        client.disconnect();
        client.close();
    }
}
