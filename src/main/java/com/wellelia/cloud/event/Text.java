/*
 * Wraps one text string, set at construction and read through getText.
 */
package com.wellelia.cloud.event;

public class Text {

    private String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
