/*
 * Stores an id together with a DDNS domain and port, all as strings, set either through the
 * three-argument constructor or through individual setters.
 */
package com.wellelia.cloud.domain;

public class DDNSBean {
    private String pcsId;
    private String pcs_ddns_domain;
    /**
     * The port is a string, so callers must parse it themselves; no numeric check happens here.
     */
    private String pcs_ddns_port;

    /**
     * Leaves all three fields null.
     */
    public DDNSBean() {}

    public DDNSBean(String pcsId, String pcs_ddns_domain, String pcs_ddns_port) {
        this.pcsId = pcsId;

        this.pcs_ddns_domain = pcs_ddns_domain;
        this.pcs_ddns_port = pcs_ddns_port;
    }

    public String getPcsId() {
        return pcsId;
    }

    public String getPcs_ddns_domain() {
        return pcs_ddns_domain;
    }

    public String getPcs_ddns_port() {
        return pcs_ddns_port;
    }

    public void setPcsId(String pcsId) {
        this.pcsId = pcsId;
    }

    public void setPcs_ddns_domain(String pcs_ddns_domain) {
        this.pcs_ddns_domain = pcs_ddns_domain;
    }

    public void setPcs_ddns_port(String pcs_ddns_port) {
        this.pcs_ddns_port = pcs_ddns_port;
    }
}
