/*
 * Stand-in for Mob's MobSDK (the share SDK's core, not served by any registry): a sign-in and
 * sharing service that is not rebuilt here; init only keeps the context.
 */
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
