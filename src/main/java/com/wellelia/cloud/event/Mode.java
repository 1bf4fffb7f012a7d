/*
 * Holds a public mutable level, plus shared non-final static ONE and TWO.
 */
package com.wellelia.cloud.event;

public class Mode {

    public static int ONE = 1;
    public static int TWO = 2;

    public int level;

    public Mode(int level) {
        this.level = level;
    }

}
