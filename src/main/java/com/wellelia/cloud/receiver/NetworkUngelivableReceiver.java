/*
 * Shared receiver that holds the last known connectivity state and mirrors it in the UI by showing
 * or dismissing the network-unavailable dialog on the top BaseActivity. onReceive stores the
 * broadcast state and updates the UI. setNetworkConnected stores a state without touching the UI,
 * and notifyNetworkState replays the stored state onto whatever activity is on top now. The state
 * starts as connected, so a replay before any broadcast dismisses the dialog.
 */
package com.wellelia.cloud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.wellelia.cloud.application.ActivityStack;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.Logger2;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkUngelivableReceiver extends BroadcastReceiver {

  private AtomicBoolean networkConnected = new AtomicBoolean(true);
  private static NetworkUngelivableReceiver instance;

  private NetworkUngelivableReceiver() {
  }

  /**
   * Created on the first call and shared afterwards. The constructor is private, so every caller
   * gets this one object.
   */
  public static NetworkUngelivableReceiver getInstance() {
    if (instance == null) {
      instance = new NetworkUngelivableReceiver();
    }
    return instance;
  }

  /**
   * Returns null unless a user is logged in and the top activity is a BaseActivity. In that case
   * updateNetworkStatus changes nothing.
   */
  private BaseActivity getCurrentBaseActivity() {
    if (AppPreferences.getInstance().isLoggedIn()) {
      if (ActivityStack.getInstance() != null) {
        if (ActivityStack.getInstance().getTopActivity() != null) {
          FragmentActivity activity = ActivityStack.getInstance().getTopActivity();
          if (activity instanceof BaseActivity) {
            return (BaseActivity) activity;
          }
        }
      }
    }
    return null;
  }

  public void setNetworkConnected(boolean state) {
    networkConnected.set(state);
  }

  public void notifyNetworkState() {
    updateNetworkStatus(networkConnected.get());
  }

  public void updateNetworkStatus(boolean state) {
    BaseActivity baseActivity = getCurrentBaseActivity();
    if (baseActivity == null) {
      return;
    }
    if (state) {
      baseActivity.dismissNetworkUnavailableDialog();
    } else {
      baseActivity.showNetworkUnavailableDialog();
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The extra key is "stats". When it is missing, the network counts as connected.
    boolean state = intent.getBooleanExtra("stats", true);
    Logger2.warn("netWorkStatusChanged----------->" + state);
    networkConnected.set(state);

    updateNetworkStatus(state);
  }
}
