/*
 * Stand-in for the zxing Android demo's IntentSource (an app-local class that zxing core does not
 * have): where a scan request came from.
 */
package com.google.zxing.common;

public enum IntentSource {
    /**
     * Only NONE here; the zxing demo's enum also has NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK and
     * ZXING_LINK.
     */
    NONE
}
