/*
 * Shared steps for the chat tests: each drives the app through AppDriver, then gives it a fixed
 * number of milliseconds with app.run before returning, so the caller can check the screen. The
 * list steps read RecyclerView rows, and the failure messages include the current screen's texts.
 * connect and push talk to the MQTT broker over TLS, trusting only the stub CA certificate. push
 * repeats a publish until a condition the caller gives holds.
 */
package com.wellelia.cloud.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;

import com.wellelia.cloud.ui.ServerConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Steps the chat tests share: tapping what the screen shows, messages arriving. */
class ChatSteps {
    /** Bob's and Carol's chat accounts (StandInData's my_username). */
    static final String BOB = "ars_10002";
    static final String CAROL = "ars_10003";

    /** Opens the Chat tab on the page given (0 conversations, 1 friends). */
    static void openChatTab(AppDriver app, int page) {
        app.view(R.id.tab_item_chat_view).performClick();
        // The tab switch has to finish before the pager inside it can be found.
        app.run(500);
        ((ViewPager) app.view(R.id.vp_chat)).setCurrentItem(page);
        app.run(800);
    }

    /**
     * Hands the result of a screen that has just finished (child) to the screen that started it
     * for a result, which is current again, as Android does.
     */
    static void returnResult(AppDriver app, Activity child) {
        // A screen still running has no final result, so handing it over would test nothing.
        if (!child.isFinishing()) {
            throw new AssertionError(child + " has not finished; showing " + app.texts());
        }
        // The current screen gets the child's starting intent, result code and result intent, as
        // onActivityResult would deliver them.
        shadowOf(app.current()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        app.run(300);
    }

    /** Clicks a button of the dialog shown last. */
    static void dialogClick(AppDriver app, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        app.run(300);
    }

    /** Taps a view of one row of a list of the current screen (View.NO_ID: the row itself). */
    static void tapRow(AppDriver app, int listId, int position, int viewId) {
        RecyclerView list = app.view(listId);
        // This is null for a row that is not laid out, so off-screen rows must be scrolled into
        // view first.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row " + position + " shown in " + app.texts());
        }
        (viewId == View.NO_ID ? holder.itemView : holder.itemView.findViewById(viewId)).performClick();
        app.run(800);
    }

    /** The row count of a list of the current screen. */
    static int rows(AppDriver app, int id) {
        RecyclerView list = app.view(id);
        // Counts every item in the adapter, including rows not on screen.
        return list.getAdapter().getItemCount();
    }

    /** A message from another chat account arriving, as the chat service delivers it. */
    static Message arrive(AppDriver app, String from, Message.Type type, EMMessageBody body) {
        // Builds an incoming message from the given account and hands it to the chat manager's
        // deliver, as a message from the service would arrive.
        Message message = Message.createReceiveMessage(type);
        message.setFrom(from);
        message.addBody(body);
        ChatClient.getInstance().chatManager().deliver(message);
        app.run(500);
        return message;
    }

    /** An MQTT client connected to the broker the way the app's client is. */
    static MqttClient connect(String clientId) throws Exception {
        // Broker host and port come from ServerConfig. MemoryPersistence keeps in-flight messages
        // off disk.
        MqttClient client = new MqttClient("ssl://" + ServerConfig.getMqttHost() + ":" + ServerConfig.getMqttPort(),
                clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // The TLS connection trusts only the CA certificate read from stubs/mqtt/ca.crt.
        options.setSocketFactory(socketFactory(new File("stubs/mqtt/ca.crt")));
        client.connect(options);
        return client;
    }

    /**
     * A push message of the cloud to Alice's account (topic path as MqttTopic has it for the code,
     * e.g. "/chat/contact/remove"), published on the MQTT broker, and published again (as the
     * cloud does until the phone has it) while the phone shows no sign of it.
     */
    static void push(AppDriver app, String path, String payload, BooleanSupplier received) throws Exception {
        // Up to six rounds, each with a fresh uniquely named client, a QoS 2 publish and 1500 ms
        // of app time. It stops at the first round where received is true, and after six misses it
        // returns quietly, leaving the caller's assertions to fail. Example: path
        // "/chat/contact/remove" goes to topic "ars/multicast/user/10001/chat/contact/remove" as
        // {"payload":...}.
        for (int attempt = 0; attempt < 6; attempt++) {
            MqttClient client = connect("cloud-push-" + System.nanoTime());
            // The message is not retained, so the broker keeps no copy for later subscribers.
            client.publish("ars/multicast/user/10001" + path, ("{\"payload\":" + payload + "}").getBytes("UTF-8"), 2, false);
            client.disconnect();
            client.close();
            app.run(1500);
            if (received.getAsBoolean()) {
                return;
            }
        }
    }

    private static SSLSocketFactory socketFactory(File caFile) throws Exception {
        // load(null, null) sets up an empty key store, which then holds the one CA certificate.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        try (FileInputStream in = new FileInputStream(caFile)) {
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; null uses the default
        // random source.
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    static boolean shown(View view) {
        // True only for VISIBLE; INVISIBLE and GONE count as hidden, and parents are not checked.
        return view.getVisibility() == View.VISIBLE;
    }

}
