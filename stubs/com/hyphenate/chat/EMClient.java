/*
 * Stand-in for the IM SDK's EMClient (io.hyphenate:hyphenate-chat), which cannot run on this host:
 * a chat service client, so a plain stand-in. It hands out the in-memory chat manager and needs no
 * init; nothing reaches the network.
 */
package com.hyphenate.chat;

public class EMClient {

    private static final EMClient instance = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();

    public static EMClient getInstance() {
        return instance;
    }

    private EMClient() {
    }

    public EMChatManager chatManager() {
        return chatManager;
    }
}
