/*
 * Holds fixed web addresses built from ServerConfig's bases; as static finals they are computed
 * once, when each class is first loaded.
 */
package com.wellelia.cloud.util;

import com.wellelia.cloud.ui.ServerConfig;

/**
 * Web addresses the app opens or sends, for the environment ServerConfig picks.
 */
public class UrlConstants {

    /** The user agreement, shown before registering. */
    public static final String REG_PROTOCOL_URL = ServerConfig.getWebDocUrl() + "/protocol.html";

    public static class BindingPages {

        /**
         * A box's binding link: URL + the box's hardware id. Scanned or opened, it asks the cloud
         * to bind the box (type=bind, devid=hardware id).
         */
        public static class DeviceBinding {
            /**
             * Callers append the box's hardware id after devid=. This path is joined straight onto
             * the base with no slash added, while REG_PROTOCOL_URL adds its own.
             */
            public static final String URL = ServerConfig.getApiBaseUrl() + "apps/UserDevice.html?type=bind&devid=";
        }
    }
}
