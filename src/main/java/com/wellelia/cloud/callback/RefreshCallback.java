package com.wellelia.cloud.callback;

/**
 * Callback for an add click. It takes no arguments.
 */
public interface RefreshCallback {
    void onAddClick();
}
