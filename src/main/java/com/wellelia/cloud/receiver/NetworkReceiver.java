/*
 * Reacts to each received broadcast in three steps. When the user is logged in with a PCS id, it
 * lets the transfer queue resume after a delay. In all cases it then reconnects the MQTT client on
 * an io thread and starts LogUploadService.
 */
package com.wellelia.cloud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.service.LogUploadService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.Logger2;

import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class NetworkReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
      Logger2.debug("NetworkReceiver", "通知Transmitter尝试继续任务。");
      Transmitter.getInstance().startDelayed();
    }

    // 尝试重新连接MQTT
    Flowable.empty()
        .subscribeOn(Schedulers.io())
        .doOnComplete(new Action() {
          // Flowable.empty completes at once, so this runs reconnect exactly once on an io thread
          // and keeps it off the main thread where onReceive runs.
          @Override public void run() throws Exception {
            ArsMQTTClient.getInstance().reconnect();
          }
        })
        .subscribe();

    // 启动上传日志
    context.startService(new Intent(context, LogUploadService.class));
  }
}
