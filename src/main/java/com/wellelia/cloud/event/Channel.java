/*
 * Holds a public mutable index, plus shared non-final static ONE and TWO.
 */
package com.wellelia.cloud.event;

public class Channel {

    public static int ONE = 1;
    public static int TWO = 2;

    public int index;

    public Channel(int index) {
        this.index = index;
    }
}
