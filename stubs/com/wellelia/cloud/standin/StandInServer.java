/*
 * Part of the stand-in servers (see StandIns): the HTTP plumbing that the cloud account server
 * stand-in (CloudServer) and the box stand-in (BoxServer) share. Both read requests the way the
 * app writes them: the method name and the params packed by the app's RequestSigner into the `_r`
 * value (query or form field), AES-encrypted with the app's AesCrypto under a key and iv; both
 * answer {"code":..,"description":..,"data":..} (the app's BaseResponse), encrypted with AesCrypto
 * under the key and iv the app's converter decodes with.
 *
 * A server is a set of handlers, each one path and method name: the handler gets the Call (method,
 * params, query) and gives a Reply (code, description, data). A path that carries no `_r` gets a
 * plain HttpHandler (route). Handlers run one at a time under the shared StandInData's lock.
 * A route ending in "/" answers every path under it that has no route of its own.
 * With tlsPort set, the server also listens there on TLS (the code's https hosts), with the
 * certificate of stubs/tls/portal.p12, which the tests' trust store (stubs/tls/truststore.p12,
 * -Djavax.net.ssl.trustStore in pom.xml) trusts: each TLS connection is relayed to the plain
 * port, so both serve the same paths.
 */
package com.wellelia.cloud.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

abstract class StandInServer {

    static final Charset UTF8 = Charset.forName("UTF-8");

    /** The replies are written with the same Gson settings as the app's own (JsonUtils). */
    static final Gson gson = new Gson();

    /** Answers one method of one path. */
    interface Handler {
        Reply handle(Call call);
    }

    /** One request as the app sent it: the method and params of its `_r`, and its query. */
    static class Call {
        final String path;
        final String method;
        final JsonObject params;
        final Map<String, String> query;
        /** The body of a multipart request (an upload beside `_r`); null for others. */
        byte[] body;

        Call(String path, String method, JsonObject params, Map<String, String> query) {
            this.path = path;
            this.method = method;
            this.params = params;
            this.query = query;
        }

        /** A param of `_r` as text; null when the app left it out. */
        String param(String name) {
            JsonElement value = params.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        /** A query (or form) parameter beside `_r`. */
        String query(String name) {
            return query.get(name);
        }
    }

    /** The answer of a handler: code 0 with data, or a failure code with its description. */
    static class Reply {
        final int code;
        final String description;
        final Object data;
        /** Set by raw. */
        String contentType;
        byte[] body;

        private Reply(int code, String description, Object data) {
            this.code = code;
            this.description = description;
            this.data = data;
        }

        static Reply ok(Object data) {
            return new Reply(0, "success", data);
        }

        static Reply error(int code, String description) {
            return new Reply(code, description, null);
        }

        /** A reply that is no BaseResponse: these bytes as they are (an image). */
        static Reply raw(String contentType, byte[] body) {
            Reply reply = new Reply(0, null, null);
            reply.contentType = contentType;
            reply.body = body;
            return reply;
        }

        /** The reply as the JSON the app's BaseResponse reads. */
        String toJson() {
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("code", code);
            envelope.put("description", description);
            if (data != null) {
                envelope.put("data", data);
            }
            return gson.toJson(envelope);
        }
    }

    private final int port;
    /** The address listened on; a host of its own (stubs/hosts) may take another loopback address. */
    String address = "127.0.0.1";
    /** More addresses and ports that serve the same paths (a host of its own, stubs/hosts). */
    final java.util.List<InetSocketAddress> alsoAt = new java.util.ArrayList<>();
    private final java.util.List<HttpServer> others = new java.util.ArrayList<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, HttpHandler> routes = new HashMap<>();
    final StandInData data;
    private HttpServer server;
    private ExecutorService executor;

    StandInServer(int port, StandInData data) {
        this.port = port;
        this.data = data;
    }

    /** Adds the handler of a method of a path ("/apps/user.html", "mobile_login"). */
    void handle(String path, String method, Handler handler) {
        handlers.put(path + "#" + method, handler);
    }

    /** Adds a path that is answered as a whole, without `_r`. */
    void route(String path, HttpHandler handler) {
        routes.put(path, handler);
    }

    /** The key and iv that the `_r` of this request is encrypted with; null for the app's default. */
    abstract String[] requestKey(HttpExchange exchange, Map<String, String> query);

    /** The body of a reply: the reply's JSON, encrypted as the app's converter for it decodes. */
    abstract String encodeReply(Call call, String[] requestKey, Reply reply);

    synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, getClass().getSimpleName() + ":" + port);
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        HttpHandler all = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        };
        server.createContext("/", all);
        server.start();
        for (InetSocketAddress at : alsoAt) {
            HttpServer other = HttpServer.create(at, 0);
            other.setExecutor(executor);
            other.createContext("/", all);
            other.start();
            others.add(other);
        }
        startTls();
    }

    synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        for (HttpServer other : others) {
            other.stop(0);
        }
        others.clear();
        stopTls();
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    synchronized boolean isRunning() {
        return server != null;
    }

    int getPort() {
        return port;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        HttpHandler route = routes.containsKey(path) ? routes.get(path) : folderRoute(path);
        if (route != null) {
            route.handle(exchange);
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            query.putAll(parseQuery(new String(readAll(exchange.getRequestBody()), UTF8)));
        }
        String r = query.get("_r");
        if (r == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "no handler for " + path);
            return;
        }
        String[] key = requestKey(exchange, query);
        JsonObject packed = key == null ? null : decodeR(r, key[0], key[1]);
        if (packed == null) {
            send(exchange, 400, "text/plain; charset=utf-8", "_r does not decode");
            return;
        }
        JsonElement methodElement = packed.get("method");
        String method = methodElement == null || methodElement.isJsonNull() ? null : methodElement.getAsString();
        JsonObject params = packed.getAsJsonObject("params");
        String sign = Md5Util.md5((method == null ? "" : method) + gson.toJson(params));
        if (!sign.equals(packed.get("sign").getAsString())) {
            send(exchange, 400, "text/plain; charset=utf-8", "_r sign does not match");
            return;
        }
        Handler handler = handlers.get(path + "#" + method);
        if (handler == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "no handler for " + path + " " + method);
            return;
        }
        Call call = new Call(path, method, params, query);
        if (contentType != null && contentType.startsWith("multipart/")) {
            call.body = readAll(exchange.getRequestBody());
        }
        Reply reply;
        synchronized (data) {
            reply = handler.handle(call);
        }
        if (reply.body != null) {
            send(exchange, 200, reply.contentType, reply.body);
            return;
        }
        send(exchange, 200, "text/plain; charset=utf-8", encodeReply(call, key, reply));
    }

    /**
     * The JSON packed into `_r` ({"method":..,"params":{..},"sign":..}), or null when it does not
     * decrypt with this key and iv. The value is Base64 in the URL-safe alphabet.
     */
    static JsonObject decodeR(String r, String key, String iv) {
        String json = AesCrypto.decrypt(r.replace('-', '+').replace('_', '/'), key, iv);
        if (json == null) {
            return null;
        }
        try {
            return new JsonParser().parse(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(urlDecode(name), urlDecode(value));
        }
        return query;
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body == null ? new byte[0] : body.getBytes(UTF8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    /** The handler of a method of a path, or null. */
    Handler handler(String path, String method) {
        return handlers.get(path + "#" + method);
    }

    /** The route ending in "/" that this path lies under (the longest), or null. */
    private HttpHandler folderRoute(String path) {
        String best = null;
        for (String prefix : routes.keySet()) {
            if (prefix.endsWith("/") && path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : routes.get(best);
    }

    /** The port of a second listener on TLS, serving the same paths (the code's https hosts); 0 for none. */
    int tlsPort;
    private javax.net.ssl.SSLServerSocket tlsSocket;

    /** The key store of the TLS listener: the certificate of the https hosts (stubs/tls). */
    static final String TLS_KEYSTORE = "stubs/tls/portal.p12";
    static final String TLS_PASSWORD = "standin";

    /**
     * Under Robolectric, Conscrypt is the first security provider and the JDK's own TLS fails to
     * start beside it, so the listener takes Conscrypt's where it is there.
     */
    private void startTls() throws IOException {
        if (tlsPort == 0) {
            return;
        }
        try {
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            try (InputStream in = new java.io.FileInputStream(TLS_KEYSTORE)) {
                keys.load(in, TLS_PASSWORD.toCharArray());
            }
            javax.net.ssl.KeyManagerFactory managers = javax.net.ssl.KeyManagerFactory.getInstance(
                    javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, TLS_PASSWORD.toCharArray());
            javax.net.ssl.SSLContext context = java.security.Security.getProvider("Conscrypt") != null
                    ? javax.net.ssl.SSLContext.getInstance("TLS", "Conscrypt") : javax.net.ssl.SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            tlsSocket = (javax.net.ssl.SSLServerSocket) context.getServerSocketFactory()
                    .createServerSocket(tlsPort, 50, InetAddress.getByName(address));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        final javax.net.ssl.SSLServerSocket listening = tlsSocket;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final java.net.Socket client = listening.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                relay(client);
                            }
                        });
                    } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                        return;
                    }
                }
            }
        });
    }

    /** Carries one TLS connection to the plain port and back, until either side closes. */
    private void relay(final java.net.Socket client) {
        try (java.net.Socket tls = client;
             final java.net.Socket plain = new java.net.Socket(InetAddress.getByName(address), port)) {
            final InputStream fromPlain = plain.getInputStream();
            final OutputStream toClient = tls.getOutputStream();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        copy(fromPlain, toClient);
                    } catch (IOException e) {
                        // the client went away
                    } finally {
                        try {
                            tls.close();
                        } catch (IOException e) {
                            // closed already
                        }
                    }
                }
            });
            boolean ended = false;
            try {
                copy(tls.getInputStream(), plain.getOutputStream());
                plain.shutdownOutput();
                ended = true;
            } catch (IOException e) {
                // either side went away: both close
            }
            // The client is done sending: the plain server's answer still goes back to it.
            for (int waited = 0; ended && !tls.isClosed() && waited < 60000; waited += 20) {
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException | java.util.concurrent.RejectedExecutionException e) {
            // the connection ends
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    private void stopTls() {
        if (tlsSocket != null) {
            try {
                tlsSocket.close();
            } catch (IOException e) {
                // closed already
            }
            tlsSocket = null;
        }
    }
}
