package com.wellelia.cloud.util;

public class LifecycleUtil {
    /**
     * T is set by the caller's target type; nothing here constrains it.
     */
    public static <T> com.uber.autodispose.e<T> bindLifecycle(android.arch.lifecycle.e lifecycle) {
        return com.uber.autodispose.c.a(com.uber.autodispose.android.lifecycle.a_2.a(lifecycle));
    }
}
