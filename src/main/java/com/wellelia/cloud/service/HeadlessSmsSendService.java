/*
 * An empty service that returns no binder, so nothing can bind to it.
 */
package com.wellelia.cloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
