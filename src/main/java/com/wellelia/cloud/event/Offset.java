/*
 * Holds a single public mutable int offset that starts at 0.
 */
package com.wellelia.cloud.event;

public class Offset {
    public int offset;

}
