/*
 * A plain holder of two public text fields, with no logic.
 */
package com.wellelia.cloud.domain;

/**
 * The device that asks to log in by QR code: its name and its id.
 */
public class LoginAuthorizationBean {
    public String devicename;
    public String devicid;
}
