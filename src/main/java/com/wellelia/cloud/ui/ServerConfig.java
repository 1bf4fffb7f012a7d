/*
 * Returns server settings for the environment picked by the application instance's app key. Every
 * method reads the key again on each call and compares it exactly to "DEV_APP_KEY", then
 * "TEST_APP_KEY". Any other value, including null, selects the production setting, and the
 * constant-first equals never throws. Nothing is cached, so all methods switch together when the
 * key changes.
 */
package com.wellelia.cloud.ui;

import com.wellelia.cloud.application.ArsCloudApplication;

/**
 * Picks the server endpoints for the environment selected by the application's app key.
 */
public class ServerConfig {

    /**
     * This base URL, like the upgrade and log ones, ends with a slash, while the user and cloud
     * base URLs do not, so callers must join paths to each kind differently.
     */
    public static String getApiBaseUrl() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String baseUrl;
        if ("DEV_APP_KEY".equals(appKey)) {
            baseUrl = "http://devpservice.netdisk.example/";
        } else if ("TEST_APP_KEY".equals(appKey)) {
            baseUrl = "http://testservice.netdisk.example/";
        } else {
            baseUrl = "http://service.netdisk.example/";
        }
        return baseUrl;
    }

    /**
     * Returns a full page path without a trailing slash rather than a base that ends in one.
     */
    public static String getWebDocUrl() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String baseUrl;
        if ("DEV_APP_KEY".equals(appKey)) {
            baseUrl = "https://devpwww.portal.example/wap/document/marketing";
        } else if ("TEST_APP_KEY".equals(appKey)) {
            baseUrl = "https://testwww.portal.example/wap/document/marketing";
        } else {
            baseUrl = "https://www.portal.example/wap/document/marketing";
        }
        return baseUrl;
    }

    /**
     * Returns a bare host name with no scheme, port or slash, like getMqttHost.
     */
    public static String getPipeHost() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String baseUrl;
        if ("DEV_APP_KEY".equals(appKey)) {
            baseUrl = "devppipe.netdisk.example";
        } else if ("TEST_APP_KEY".equals(appKey)) {
            baseUrl = "testpipe.netdisk.example";
        } else {
            baseUrl = "pipe.netdisk.example";
        }
        return baseUrl;
    }


    public static String getUpgradeBaseUrl() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String baseUrl;
        if ("DEV_APP_KEY".equals(appKey)) {
            baseUrl = "http://devpupgrade.netdisk.example/";
        } else if ("TEST_APP_KEY".equals(appKey)) {
            baseUrl = "http://testupgrade.netdisk.example/";
        } else {
            baseUrl = "http://upgrade.netdisk.example/";
        }
        return baseUrl;
    }


    public static String getLogBaseUrl() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String baseUrl;
        if ("DEV_APP_KEY".equals(appKey)) {
            baseUrl = "http://devplog.netdisk.example/";
        } else if ("TEST_APP_KEY".equals(appKey)) {
            baseUrl = "http://testlog.netdisk.example/";
        } else {
            baseUrl = "http://log.netdisk.example/";
        }
        return baseUrl;
    }

    public static String getMqttHost() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String baseUrl;
        if ("DEV_APP_KEY".equals(appKey)) {
            baseUrl = "devpmqtt.netdisk.example";
        } else if ("TEST_APP_KEY".equals(appKey)) {
            baseUrl = "testmqtt.netdisk.example";
        } else {
            baseUrl = "mqtt.netdisk.example";
        }
        return baseUrl;
    }

    /**
     * No trailing slash, unlike the API base URL.
     */
    public static String getUserBaseUrl() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String baseUrl;
        if ("DEV_APP_KEY".equals(appKey)) {
            baseUrl = "https://devpuser.portal.example";
        } else if ("TEST_APP_KEY".equals(appKey)) {
            baseUrl = "https://testuser.portal.example";
        } else {
            baseUrl = "https://user.portal.example";
        }
        return baseUrl;
    }

    public static String getCloudBaseUrl() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String baseUrl;
        if ("DEV_APP_KEY".equals(appKey)) {
            baseUrl = "https://devpstorage.portal.example";
        } else if ("TEST_APP_KEY".equals(appKey)) {
            baseUrl = "https://teststorage.portal.example";
        } else {
            baseUrl = "https://storage.portal.example";
        }
        return baseUrl;
    }

    /**
     * All three branches return 8883, so the port is the same in every environment.
     */
    public static int getMqttPort() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        if ("DEV_APP_KEY".equals(appKey)) {
            return 8883;
        } else if ("TEST_APP_KEY".equals(appKey)) {

            return 8883;

        } else {
            return 8883;
        }
    }

    /**
     * Unknown or null keys are reported as "PROD_APP_KEY", so the result is always one of three
     * fixed values even when the raw key is something else.
     */
    public static String getAppKey() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String key;
        if ("DEV_APP_KEY".equals(appKey)) {
            key = "DEV_APP_KEY";

        } else if ("TEST_APP_KEY".equals(appKey)) {
            key = "TEST_APP_KEY";

        } else {
            key = "PROD_APP_KEY";
        }
        return key;
    }

    /**
     * Returns the account name for the environment, using the third name for unknown or null keys.
     */
    public static String getKefuAccount() {
        String appKey = ArsCloudApplication.getInstance().getEasemobAppKey();
        String key;
        if ("DEV_APP_KEY".equals(appKey)) {
            key = "demodev_kefu";

        } else if ("TEST_APP_KEY".equals(appKey)) {
            key = "demotest_kefu";

        } else {
            key = "demo_kefu";
        }
        return key;
    }
}
