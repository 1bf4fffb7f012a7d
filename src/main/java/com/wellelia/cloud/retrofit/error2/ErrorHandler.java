/*
 * Handles the error from a failed request and returns it unchanged. The stack trace is printed
 * only when Logger2.debugLevel is nonzero. An ApiException whose sub-code is in the
 * session-expired range also signs the user out of ArsPipeClient, AppPreferences and
 * ServiceChatManager. It then shows the timeout toast and restarts at LoginActivity.
 */
package com.wellelia.cloud.retrofit.error2;

import android.content.Intent;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class ErrorHandler {

    public static Throwable handleError(Throwable throwable) {

        if (throwable instanceof ApiException) {
            ApiException exp = (ApiException) throwable;
            exp.shouldShowToast();
            if (Logger2.debugLevel != 0) {
                ThrowableExtension.printStackTrace(throwable);
            }

            // The range is 1000 to 1008 with 1006 left out: sub-code 1003 forces logout, while
            // 1006 or 1009 only prints the trace.
            if (exp.getSubCode() >= 1000 && exp.getSubCode() <= 1008 && exp.getSubCode() != 1006) {
                //token失效，跳转到登录界面
                ArsPipeClient.getInstance().logout();
                AppPreferences.getInstance().logout();
                UiUtil.showLongToast(UiUtil.getString(R.string.login_timeout));
                ArsPipeClient.getInstance().logout();
                AppPreferences.getInstance().logout();
                ServiceChatManager.getInstance().logout(false, null);
                Intent intent = new Intent(ArsCloudApplication.getInstance(),
                        LoginActivity.class);

                // NEW_TASK is required because the activity is started from the application
                // context rather than an Activity. CLEAR_TASK empties the back stack, so Back
                // cannot return to screens that were signed in.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                ArsCloudApplication.getInstance().startActivity(intent);
            }
        } else {
            if (Logger2.debugLevel != 0) {
                ThrowableExtension.printStackTrace(throwable);
            }
        }


        return throwable;
    }
}
