/*
 * Stand-in for the MPermissions library's PermissionProxy (not served by any registry): the
 * interface that the generated Xxx$$PermissionProxy classes in the app implement.
 */
package com.zhy.m.permission;

public interface PermissionProxy<T> {
    void grant(T target, int requestCode);

    void denied(T target, int requestCode);

    void rationale(T target, int requestCode);

    boolean needShowRationale(int requestCode);
}
