/*
 * Stand-in for the object storage host that share-circle covers are uploaded to (the host that the
 * cloud's /group/modIcon reply names, http://cover.portal.example/; stubs/hosts points it at
 * 127.0.0.3, a loopback address of its own, as the cloud's port 80 is taken on 127.0.0.1): listens
 * on 127.0.0.3:80, keeps each posted file under its key and hands it back at /<key>.
 *
 * Upload: a multipart form POST to "/" with the fields that modIcon handed out (OSSAccessKeyId,
 * policy, signature, callback, key) and the part "file", as the app's upload.Uploader sends it.
 * A form whose signature is not the one of its policy (CloudCircleMemberPaths.sign), or without a
 * key or a file, is refused with 403. The reply is what the storage's callback to the cloud
 * answers: {"code":0,"data":{"icon":<the file's address here>}}.
 */
package com.wellelia.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class CoverUploadHost extends StandInServer {

    /** The address that modIcon names as the upload host; files are handed back under it. */
    static final String HOST = "http://cover.portal.example/";

    /** The files received, by key. */
    final Map<String, byte[]> files = new LinkedHashMap<>();

    CoverUploadHost(StandInData data) {
        super(CloudServer.PORT, data);
        address = "127.0.0.3";
        route("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String key = exchange.getRequestURI().getPath().substring(1);
                if ("GET".equals(exchange.getRequestMethod())) {
                    byte[] file;
                    synchronized (CoverUploadHost.this.data) {
                        file = files.get(key);
                    }
                    if (file == null) {
                        send(exchange, 404, "text/plain; charset=utf-8", "no such file");
                    } else {
                        // Every stored file is sent back as image/jpeg whatever was uploaded,
                        // unlike an object storage host, which answers with the content type the
                        // object was stored with.
                        send(exchange, 200, "image/jpeg", file);
                    }
                    return;
                }
                Map<String, byte[]> form = formParts(exchange.getRequestHeaders().getFirst("Content-Type"),
                        readAll(exchange.getRequestBody()));
                String policy = text(form.get("policy"));
                String uploadKey = text(form.get("key"));
                byte[] file = form.get("file");
                // Only the signature is compared here: the policy's expiry and conditions and the
                // OSSAccessKeyId go unchecked and the callback field is ignored, unlike the
                // storage host, which enforces the policy and itself posts the callback to the
                // cloud.
                if (policy == null || uploadKey == null || uploadKey.isEmpty() || file == null
                        || !CloudCircleMemberPaths.sign(policy).equals(text(form.get("signature")))) {
                    send(exchange, 403, "text/plain; charset=utf-8", "signature does not match");
                    return;
                }
                synchronized (CoverUploadHost.this.data) {
                    files.put(uploadKey, file);
                }
                Map<String, Object> icon = new HashMap<>();
                icon.put("icon", HOST + uploadKey);
                send(exchange, 200, "application/json; charset=utf-8", Reply.ok(icon).toJson());
            }
        });
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by their field names. */
    static Map<String, byte[]> formParts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = "--" + contentType.substring(b + "boundary=".length()).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headerStart = start + boundary.length() + 2;
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            int next = text.indexOf("\r\n" + boundary, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headerStart, headerEnd);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next));
            }
            start = next + 2;
        }
        return parts;
    }

    @Override
    String[] requestKey(HttpExchange exchange, Map<String, String> query) {
        return null;
    }

    @Override
    String encodeReply(Call call, String[] requestKey, Reply reply) {
        return reply.toJson();
    }
}
