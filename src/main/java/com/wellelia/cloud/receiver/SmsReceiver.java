/*
 * Writes a verbose log line for each broadcast it receives and does nothing else with the intent
 * or its extras.
 */
package com.wellelia.cloud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellelia.cloud.util.Logger2;

public class SmsReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Logger2.verbose("sms--------------receive sms");
  }
}
