/*
 * Holds a public mutable rank, plus shared non-final static ONE and TWO.
 */
package com.wellelia.cloud.event;

public class Priority {

    public static int ONE = 1;
    public static int TWO = 2;

    public int rank;

    public Priority(int rank) {
        this.rank = rank;
    }
}
