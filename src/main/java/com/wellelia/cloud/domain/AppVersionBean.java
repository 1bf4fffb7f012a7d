/*
 * Holds one app version record in public fields; each field is zero or null until assigned.
 */
package com.wellelia.cloud.domain;

import java.util.Date;

public class AppVersionBean {

    public int id;
    public int version_code;
    public String version;
    public int force;
    public String name;
    public String content;
    public String url;
    public int Sequence;
    public int type;
    public Date date;
}
