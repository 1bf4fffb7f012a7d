/*
 * Holds the strings the transfer code reads to reach the cloud account and the box. They are
 * filled through three protected setters and read through getters. Several getters are aliases
 * over one field, so callers using different names still see the same value. Nothing is checked,
 * and a field stays null until its setter runs.
 */
package com.wellelia.cloud.transfer;

/**
 * What the transfer engine needs to reach the cloud and the box: the cloud account (blog config)
 * and the box behind the pipe (device config). Subclasses fill it in their constructor.
 */
public class BaseConfig {

    // 手机设备ID
    private String deviceId;

    // 云端账号
    private String blogUrl;
    private String userId;
    private String accessToken;

    // 盒子
    private String baseUrl;
    private String uid;
    private String hardwareId;
    private String sessionId;
    private String familyDir;
    private String uploadDir;

    /**
     * Protected, so only subclasses and classes in this package can fill the config.
     */
    protected void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    protected void setBlogConfig(String blogUrl, String userId, String accessToken) {
        this.blogUrl = blogUrl;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    /**
     * baseUrl is the box as the pipe serves it ("http://ip:port"); the two dirs are the family
     * circle folder and the user's home folder on the box.
     */
    protected void setDeviceConfig(String baseUrl, String uid, String hardwareId, String sessionId,
                                   String familyDir, String uploadDir) {
        this.baseUrl = baseUrl;
        this.uid = uid;
        this.hardwareId = hardwareId;
        this.sessionId = sessionId;
        this.familyDir = familyDir;
        this.uploadDir = uploadDir;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The local databases are kept per account, so the user id names them.
     */
    public String getUsername() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Same value as getBaseUrl: the address passed as baseUrl to setDeviceConfig.
     */
    public String getServerAddress() {
        return baseUrl;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The pipe reaches a box by its hardware id.
     */
    public String getPipePath() {
        return hardwareId;
    }

    /**
     * Same value as getPipePath: the hardware id.
     */
    public String getAppId() {
        return hardwareId;
    }

    /**
     * getCloudId, getSessionId, getToken, getAuthCode and getSecret all return the one sessionId
     * passed to setDeviceConfig.
     */
    public String getCloudId() {
        return sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return sessionId;
    }

    public String getAuthCode() {
        return sessionId;
    }

    public String getSecret() {
        return sessionId;
    }

    public String getUploadDir() {
        return uploadDir;
    }

    public String getFamilyDir() {
        return familyDir;
    }
}
