/*
 * Gives the web pages' base address by returning the API base URL from ServerConfig unchanged.
 */
package com.wellelia.cloud.ui;

/**
 * Host of the web pages that the app links to (shared invitations), served beside the cloud API.
 */
public class WebHost {

    /**
     * Ends with "/", so a page name can be appended directly.
     */
    public static String getBaseUrl() {
        return ServerConfig.getApiBaseUrl();
    }
}
