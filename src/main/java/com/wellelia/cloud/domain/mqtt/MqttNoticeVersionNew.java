/*
 * Holds an app upgrade notice: version strings, upgrade text, a download url, a package hash, a
 * release date, an int upgrade type and an int file size, plus an empty ext type. Values are only
 * stored and returned; this class does not compare versions or check the hash.
 */
package com.wellelia.cloud.domain.mqtt;

/**
 * 服务器推送 : MQTT 手机app升级
 */
public class MqttNoticeVersionNew {

    private String version;
    private String upgrade_content;
    private String url;
    /**
     * Stored as given; nothing in this class checks a download against it.
     */
    private String package_hash;
    private String min_version;
    private String release_date;
    /**
     * Kept as a raw int; this class does not define what each value means.
     */
    private int upgradetype; // 升级类型
    /**
     * An int holds at most 2147483647, so a size above that cannot be represented here.
     */
    private int filesize;
    private ExtBean ext;

    public ExtBean getExt() {
        return ext;
    }

    public int getFilesize() {
        return filesize;
    }

    public String getMin_version() {
        return min_version;
    }

    public String getPackage_hash() {
        return package_hash;
    }

    public String getRelease_date() {
        return release_date;
    }

    public String getUpgrade_content() {
        return upgrade_content;
    }

    public int getUpgradetype() {
        return upgradetype;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public void setExt(ExtBean ext) {
        this.ext = ext;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public void setMin_version(String min_version) {
        this.min_version = min_version;
    }

    public void setPackage_hash(String package_hash) {
        this.package_hash = package_hash;
    }

    public void setRelease_date(String release_date) {
        this.release_date = release_date;
    }

    public void setUpgrade_content(String upgrade_content) {
        this.upgrade_content = upgrade_content;
    }

    public void setUpgradetype(int upgradetype) {
        this.upgradetype = upgradetype;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Has no fields, so whatever content arrives under ext is not kept.
     */
    public static class ExtBean {
    }
}
