/*
 * Callback that delivers a single int result through onResult.
 */
package com.wellelia.cloud.callback;

public interface ResultCallback {
    public void onResult(int p);
}
