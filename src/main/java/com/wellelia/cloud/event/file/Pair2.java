/*
 * Pairs an integer code with a string label, both set once in the constructor and read back
 * through getters.
 */
package com.wellelia.cloud.event.file;

public class Pair2 {
    private int code;
    private String label;

    public Pair2(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
