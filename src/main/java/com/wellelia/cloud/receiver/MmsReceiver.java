/*
 * Receives a broadcast and only writes a log line through Logger2; the intent and its contents are
 * not read.
 */
package com.wellelia.cloud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellelia.cloud.util.Logger2;

public class MmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.log("sms--------------receive MmsReceiver");
    }
}
