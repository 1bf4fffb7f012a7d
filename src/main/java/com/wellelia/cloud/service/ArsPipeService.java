package com.wellelia.cloud.service;

import android.content.Intent;
import android.os.Bundle;

import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.service.ars.ArsIntentService;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.Logger2;

/**
 * 登录/退出管道
 * <p>
 * Started with "account", "password" and "is_login". Logging in connects the pipe to the pipe
 * host with the account and opens it on this phone at the pipe port; the PCS is then reached at
 * http://127.0.0.1:&lt;pipe port&gt;/. When the pipe opens on another port than the saved one,
 * that port is saved, which also points the local request clients at it. is_login false closes
 * the pipe.
 */
public class ArsPipeService extends ArsIntentService {

    public ArsPipeService() {
        super("ArsPipeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        ArsPipeClient client = ArsPipeClient.getInstance();
        if (!extras.getBoolean("is_login", false)) {
            client.logout();
            Logger2.log("ArsPipeService", "管道退出");
            return;
        }
        String account = extras.getString("account");
        String password = extras.getString("password");
        int savedPort = AppPreferences.getInstance().getPipePort();
        int port = client.login(ServerConfig.getPipeHost(), savedPort, account, password, DeviceUtils.getDeviceId());
        Logger2.log("ArsPipeService", "管道登录：" + account + " port = " + port);
        if (port <= 0) {
            Logger2.warn("ArsPipeService", "管道登录失败：" + port);
            return;
        }
        if (port != savedPort) {
            AppPreferences.getInstance().setPipePort(port);
        }
    }
}
