/*
 * Single-field bean; the token stays null until setToken is called.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * The circle service's login answer: the token its later requests carry.
 */
public class Token {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
