package com.wellelia.cloud.callback;

/**
 * Callback for a change of the selection. It takes no arguments.
 */
public interface RefreshCallback {
    void onSelectionChanged();
}
