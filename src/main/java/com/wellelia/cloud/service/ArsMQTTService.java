/*
 * Keeps one shared ArsMQTTClient connected while this service runs. Each start that has a
 * certificate queues a connect on a single worker thread, and destruction queues a detach and
 * disconnect on the same thread, so a connect and a disconnect never overlap. The listener field
 * is the only receiver of messages, and it splits them by the numeric code of their topic.
 */
package com.wellelia.cloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.playback.mqtt.MqttMessageParser;
import com.wellelia.cloud.playback.mqtt.MqttTopic;
import com.wellelia.cloud.receiver.MqttReceiver;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.Logger2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MQTT推送服务
 * <p>
 * Connects the MQTT client over TLS to the broker (ServerConfig's MQTT host and port), trusting
 * the CA in "ca_file", with this phone's device id as client id. The topics are subscribed by the
 * screens that sign in. Incoming messages are dispatched by their topic: PCS alarms and notices
 * (codes below 3000) go as MqttTopic on RxBus to the main screen, account, contact and trial
 * messages go as a broadcast ("msgType", "message") to MqttReceiver.
 */
public class ArsMQTTService extends Service {

    /**
     * A single thread, so queued connects and the final disconnect run strictly in the order they
     * were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final ArsMQTTClient.MessageListener messageListener = new ArsMQTTClient.MessageListener() {
        @Override
        public void onMessage(String topic, String payload) {
            int code = MqttTopic.findCode(topic);
            Logger2.debug("ArsMQTTService MQTT ==== " + topic + " code = " + code + " : " + payload);
            // A topic whose code is 0 is logged above and then dropped without being sent
            // anywhere.
            if (code == 0) {
                return;
            }
            if (code < 3000) {
                RxBus.getInstance().post(MqttMessageParser.parse(code, payload));
            } else {
                // An explicit intent aimed at MqttReceiver, so only that receiver of this app gets
                // the payload.
                Intent intent = new Intent(getApplicationContext(), MqttReceiver.class);
                intent.putExtra("msgType", code);
                intent.putExtra("message", payload);
                sendBroadcast(intent);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String caFile = intent == null ? null : intent.getStringExtra("ca_file");
        // Without a certificate no connect is queued and the system does not restart the service.
        // A null intent lands here too.
        if (TextUtils.isEmpty(caFile)) {
            Logger2.debug("ArsMQTTService MQTT ==== no certificate, not connecting");
            return START_NOT_STICKY;
        }
        // The connection is made off the main thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArsMQTTClient client = ArsMQTTClient.getInstance();
                client.setMessageListener(messageListener);
                client.connect(ServerConfig.getMqttHost(), ServerConfig.getMqttPort(),
                        DeviceUtils.getDeviceId(), caFile);
            }
        });
        // Restarted with the same certificate if the process is killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The listener is cleared first, so no message that arrives during the disconnect
                // reaches a destroyed service.
                ArsMQTTClient.getInstance().setMessageListener(null);
                ArsMQTTClient.getInstance().disconnect();
            }
        });
        // shutdown still lets the queued disconnect run; it only refuses new tasks.
        executor.shutdown();
        super.onDestroy();
    }
}
