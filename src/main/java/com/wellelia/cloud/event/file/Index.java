/*
 * Holds one integer count, set in the constructor and read back through its getter.
 */
package com.wellelia.cloud.event.file;

public class Index {

    private int count;

    public Index(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
