/*
 * Two counters in a plain bean; both read 0 until set, and nothing ties create to join, so either
 * may exceed the other.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * How many family circles the user has created (create) and joined (join).
 */
public class UsersGroupTotal {

    private int create;
    private int join;

    public int getCreate() {
        return create;
    }

    public void setCreate(int create) {
        this.create = create;
    }

    public int getJoin() {
        return join;
    }

    public void setJoin(int join) {
        this.join = join;
    }
}
