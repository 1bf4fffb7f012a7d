/*
 * Holds a single public mutable count that starts at 0.
 */
package com.wellelia.cloud.event;

public class Counter {

    public int count;
}
