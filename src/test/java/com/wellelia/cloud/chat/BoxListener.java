package com.wellelia.cloud.chat;

import org.eclipse.paho.client.mqttv3.MqttClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The box's end of the MQTT broker in the chat tests: what the app publishes to it. */
class BoxListener implements AutoCloseable {
    private final MqttClient client;
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    private BoxListener(MqttClient client) {
        this.client = client;
    }

    static BoxListener listen(String topic) throws Exception {
        BoxListener listener = new BoxListener(ChatSteps.connect("box-WLC0001A2B3C"));
        listener.client.subscribe(topic, 2, (t, message) -> listener.messages.add(new String(message.getPayload(), "UTF-8")));
        return listener;
    }

    /** The next message published to the box, waiting at most the given time. */
    String next(long millis) throws InterruptedException {
        String message = messages.poll(millis, TimeUnit.MILLISECONDS);
        if (message == null) {
            throw new AssertionError("nothing published to the box");
        }
        return message;
    }

    @Override
    public void close() throws Exception {
        client.disconnect();
        client.close();
    }
}
