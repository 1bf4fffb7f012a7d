/*
 * Part of the cloud account server stand-in (CloudServer): app/mobile_data.html at the cloud, where
 * the app sends the call-log backup (cnt, backup_time, call_record_backup, call_record_list) and
 * reads a conversation of the backed-up SMS (sms_list). These requests carry the box's hardware id
 * (dveid), its box session and the box's keys (RetrofitClient.getDefault: the request under the
 * box's keys, the reply under the app's default key): the cloud hands each one on to the box named
 * by dveid (BoxMobileDataPaths) as it came, and the box's reply back under the app's default key.
 */
package com.wellelia.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wellelia.cloud.util.AesCrypto;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class CloudCallLogPaths {

    static void register(final CloudServer cloud) {
        cloud.route(BoxMobileDataPaths.MOBILE_DATA, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                byte[] body = StandInServer.readAll(exchange.getRequestBody());
                StandInData.Box device;
                synchronized (cloud.data) {
                    device = cloud.data.boxByHardwareId(StandInServer.parseQuery(query).get("dveid"));
                }
                if (device == null) {
                    StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "no such box");
                    return;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + BoxServer.PORT
                        + BoxMobileDataPaths.MOBILE_DATA + (query == null ? "" : "?" + query)).openConnection();
                connection.setRequestMethod(exchange.getRequestMethod());
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                if (body.length > 0) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }
                int status = connection.getResponseCode();
                if (status != 200) {
                    StandInServer.send(exchange, status, "text/plain; charset=utf-8", "");
                    return;
                }
                String reply = new String(StandInServer.readAll(connection.getInputStream()), StandInServer.UTF8);
                StandInServer.send(exchange, 200, "text/plain; charset=utf-8",
                        AesCrypto.encrypt(AesCrypto.decrypt(reply, device.pubkey, device.prikey)));
            }
        });
    }
}
