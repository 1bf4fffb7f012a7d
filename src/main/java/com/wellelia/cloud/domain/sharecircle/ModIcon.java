/*
 * Holds the values of a signed upload form as plain strings. Each setter stores what it receives
 * and each getter returns it unchanged, so the code that builds the upload decides which values it
 * needs and in what form.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * What the circle service hands out for uploading a circle cover to its object storage: the upload
 * host and the signed form fields.
 */
public class ModIcon {

    private String host;
    /**
     * The field name starts with capitals, so its accessor pair is getOSSAccessKeyId and
     * setOSSAccessKeyId rather than the usual lower-case bean form.
     */
    private String OSSAccessKeyId;
    private String policy;
    private String signature;
    private String callback;
    /**
     * key is kept as given; nothing here builds or checks it.
     */
    private String key;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getOSSAccessKeyId() {
        return OSSAccessKeyId;
    }

    public void setOSSAccessKeyId(String OSSAccessKeyId) {
        this.OSSAccessKeyId = OSSAccessKeyId;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
