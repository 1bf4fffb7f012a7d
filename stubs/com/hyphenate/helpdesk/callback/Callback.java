/*
 * Stand-in for the helpdesk (kefu) chat SDK's Callback, which no registry serves: what a login or a
 * message transfer reports back.
 */
package com.hyphenate.helpdesk.callback;

public interface Callback {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
