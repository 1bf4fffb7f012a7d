/*
 * Stand-in for the MPermissions library (not served by any registry): asks Android for the
 * permissions that are not granted yet and hands the result to the target's generated
 * Xxx$$PermissionProxy.
 */
package com.zhy.m.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class MPermissions {

    private MPermissions() {
    }

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        request(activity, activity, requestCode, permissions);
    }

    public static void requestPermissions(Fragment fragment, int requestCode, String... permissions) {
        request(fragment, fragment.getActivity(), requestCode, permissions);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        dispatch(activity, requestCode, grantResults);
    }

    public static void onRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        dispatch(fragment, requestCode, grantResults);
    }

    private static void request(Object target, Context context, int requestCode, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            PermissionProxy<Object> proxy = findProxy(target);
            if (proxy != null) {
                proxy.grant(target, requestCode);
            }
            return;
        }
        String[] asked = denied.toArray(new String[0]);
        if (target instanceof Fragment) {
            ((Fragment) target).requestPermissions(asked, requestCode);
        } else {
            ActivityCompat.requestPermissions((Activity) target, asked, requestCode);
        }
    }

    private static void dispatch(Object target, int requestCode, int[] grantResults) {
        PermissionProxy<Object> proxy = findProxy(target);
        if (proxy == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                proxy.denied(target, requestCode);
                return;
            }
        }
        proxy.grant(target, requestCode);
    }

    @SuppressWarnings("unchecked")
    private static PermissionProxy<Object> findProxy(Object target) {
        try {
            Class<?> clazz = Class.forName(target.getClass().getName() + "$$PermissionProxy");
            return (PermissionProxy<Object>) clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
