/*
 * Picks an intent provider from the device manufacturer and tries to launch its intent. It falls
 * back to the AppDetailsIntent intent whenever building, resolving or starting the custom intent
 * fails. It also checks whether a single runtime permission is granted. Both methods are static
 * and share no state.
 */
package com.wellelia.cloud.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.wellelia.cloud.util.Logger2;

/**
 * 按手机厂商打开对应的权限设置界面，并提供判断权限是否开启的接口。
 */
public class PermissionHelper {

    private static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 打开系统权限设置界面，失败时回退到应用详情界面
     */
    public static void openPermissionSettings(Context context) {
        Intent customIntent = null;
        try {

            PermissionIntentProvider provider;

            // Manufacturer names are compared case-insensitively, so "Huawei" and "huawei" both
            // match; any manufacturer not listed goes straight to AppDetailsIntent.
            if ("HUAWEI".equalsIgnoreCase(getManufacturer())) {

                provider = new HuaweiPermissionIntent(context);

            } else if ("OPPO".equalsIgnoreCase(getManufacturer())) {

                provider = new ColorOsPermissionIntent(context);

            } else if ("vivo".equalsIgnoreCase(getManufacturer())) {

                provider = new VivoPermissionIntent(context);

            } else if ("XIAOMI".equalsIgnoreCase(getManufacturer())) {

                provider = new XiaomiPermissionIntent(context);
            } else if ("meizu".equalsIgnoreCase(getManufacturer())) {

                provider = new MeizuPermissionIntent(context);
            } else {

                provider = new AppDetailsIntent(context);
            }

            // Any exception from a provider is swallowed, which leaves customIntent null so the
            // fallback path below runs.
            customIntent = provider.createIntent();
        } catch (Exception e) {
        }

        Intent intent = null;
        // resolveActivity returns null when no installed activity can handle the intent, and that
        // case also sends control to the fallback.
        if (customIntent != null && customIntent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(customIntent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                intent = new AppDetailsIntent(context).createIntent();
            }
        } else {
            intent = new AppDetailsIntent(context).createIntent();
        }
        // This fallback start is not wrapped in a try, so an exception thrown here reaches the
        // caller.
        context.startActivity(intent);
    }

    /**
     * 判断权限是否开启
     */
    public static boolean hasPermission(String permission, Context context) {
        boolean result = false;
        // From API 23 onward the ContextCompat check is used, and older levels go through
        // PermissionChecker; either way, only PERMISSION_GRANTED yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                Logger2.log("permission-----------allow:" + permission);
                result = true;
            }
        } else {
            if (PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }
        return result;
    }


}
