/*
 * Wraps AutoDispose so an Rx subscription is disposed when the given LifecycleOwner reaches the
 * lifecycle event that matches the one it started in.
 */
package com.wellelia.cloud.util;

public class LifecycleUtil {
    public static <T> com.uber.autodispose.AutoDisposeConverter<T> bindLifecycle(android.arch.lifecycle.LifecycleOwner lifecycle) {
        return com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(lifecycle));
    }
}
