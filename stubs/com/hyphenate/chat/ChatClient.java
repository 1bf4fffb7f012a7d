/*
 * Stand-in for the helpdesk (kefu) chat SDK's ChatClient, which no registry serves: a chat service,
 * so a plain stand-in. It keeps the signed-in user and the chat manager in memory, calls the
 * connection listeners and login callback, and never reaches the network.
 */
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.util.PathUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatClient {

    private static final ChatClient instance = new ChatClient();

    private final ChatManager chatManager = new ChatManager();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private Context context;
    private Options options;
    private String currentUserName;
    private boolean debugMode;

    public static ChatClient getInstance() {
        return instance;
    }

    private ChatClient() {
    }

    /**
     * The start of the app's process: what the client of an earlier process kept in memory (its
     * listeners, the signed-in user, the chats of both chat managers) is gone.
     */
    public boolean init(Context context, Options options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
        connectionListeners.clear();
        currentUserName = null;
        chatManager.reset();
        EMClient.getInstance().chatManager().reset();
        return true;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /**
     * The password is ignored and the login always succeeds at once, on the caller's thread; the
     * kefu SDK checks the credentials with its server and calls back later.
     */
    public void login(String userName, String password, Callback callback) {
        currentUserName = userName;
        PathUtil.getInstance().initDirs(options.appkey, userName, context);
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void logout(boolean unbindToken, Callback callback) {
        currentUserName = null;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public boolean isLoggedInBefore() {
        return currentUserName != null;
    }

    public String getCurrentUserName() {
        return currentUserName;
    }

    public ChatManager chatManager() {
        return chatManager;
    }

    public ChatManager getChat() {
        return chatManager;
    }

    /**
     * The service ends this login with the error code (206: the user signed in on another
     * device), as the SDK reports it to the connection listeners.
     */
    public void disconnect(int errorCode) {
        currentUserName = null;
        for (ConnectionListener listener : connectionListeners) {
            listener.onDisconnected(errorCode);
        }
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected(int errorCode);
    }

    public static class Options {
        private String appkey;
        private String tenantId;

        public Options setAppkey(String appkey) {
            this.appkey = appkey;
            return this;
        }

        public Options setTenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }
    }
}
