/*
 * Stand-in for the IM SDK's EMCmdMessageBody (io.hyphenate:hyphenate-chat), which cannot run on
 * this host: the action text of a command message.
 */
package com.hyphenate.chat;

public class EMCmdMessageBody extends EMMessageBody {

    private final String action;

    public EMCmdMessageBody(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "cmd:\"" + action + "\"";
    }
}
