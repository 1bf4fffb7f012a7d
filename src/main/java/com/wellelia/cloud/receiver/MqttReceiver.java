/*
 * Turns broadcast MQTT push messages into UI dialogs, account logouts, bus events, stored push
 * records and status-bar notifications. onReceive reads an int msgType and a JSON string from the
 * intent, stops if the JSON has no payload object, then branches on msgType to react and to pick
 * the title text. Accepted bindings also start a background publish asking the device to create a
 * Samba user for this account. After the switch, selected types are saved through
 * PushMessageRepository while logged in, and showNotification posts the title with an id chosen
 * per type. A JSON parse failure is caught and printed, so nothing is recorded or shown for that
 * broadcast.
 */
package com.wellelia.cloud.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ActivityStack;
import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.database.PushMessageRepository;
import com.wellelia.cloud.dialog.PcsApplyDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.PushMessageBean;
import com.wellelia.cloud.event.PcsBindChangedEvent;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttReceiver extends BroadcastReceiver {
  /**
   * Created lazily on the first recorded message and then reused for later broadcasts handled by
   * the same receiver instance.
   */
  private PushMessageRepository pushDispatcher;

  /**
   * Builds a PendingIntent that opens the app's launcher activity. intentCode is the request code,
   * so each message type gets its own PendingIntent, and FLAG_UPDATE_CURRENT makes a later one
   * with the same code replace the earlier one's extras.
   */
  private PendingIntent createLaunchPendingIntent(Context context, int intentCode) {
    Logger2.debug("App is not started ! Launcher App ");
    PackageManager packageManager = context.getPackageManager();
    Intent intent = packageManager.getLaunchIntentForPackage("com.wellelia.cloud");
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from outside an activity
    // context, as it is from a notification tap.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    return PendingIntent.getActivity(context, intentCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void showNotification(Context context, int msgType, String message, JSONObject payload) throws JSONException {
    NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
    String title = context.getString(R.string.tip);
    bigTextStyle.bigText(message)
        .setBigContentTitle(title);
    // Lights are always on. Sound and vibration are added only when the user is logged in with a
    // PCS id and the matching setting is enabled.
    int defaults = Notification.DEFAULT_LIGHTS;

    if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
      if (AppPreferences.getInstance().isNotifySound()) {
        defaults |= Notification.DEFAULT_SOUND;
      }
      if (AppPreferences.getInstance().isNotifyVibrate()) {
        defaults |= Notification.DEFAULT_VIBRATE;
      }
    }

    notifBuilder.setDefaults(defaults)
        .setSmallIcon(R.drawable.ic_main_disk_selected)
        .setContentTitle(title)
        .setContentText(message)
        .setWhen(System.currentTimeMillis())
        .setAutoCancel(true)
        .setStyle(bigTextStyle);
    // msgType doubles as the request code, so taps on notifications of different types keep
    // separate launch intents.
    notifBuilder.setContentIntent(createLaunchPendingIntent(context, msgType));
    int notificationId;
    // Posting with the same id replaces the earlier notification, so each listed type keeps at
    // most one. For example 3003 and 3004 both map to 8227 and replace each other, while unlisted
    // types such as 3006 or 3008 all share 0xffff (65535).
    switch (msgType) {
      case 3001:
        notificationId = 8225;
        break;
      case 3002:
        notificationId = 8226;
        break;
      case 3003:
      case 3004:
        notificationId = 8227;
        break;
      case 3005:
        notificationId = 8228;
        break;
      case 3007:
        notificationId = 8229;
        break;
      case 3009:
        notificationId = 8230;
        break;
      default:
        notificationId = 0xffff;
    }
    notificationManager.notify(notificationId, notifBuilder.build());
  }

  /**
   * Publishes the Samba user creation request on an io thread, and only when a password is stored.
   * The topic is built from hardwareId, this phone's id and "samba/createuser". The body is
   * {"code":"NON","ext":{},"payload":{uid, name, pwd, ext:{}}}, with the password passed through
   * AesCrypto.encrypt. Any exception reaches the error consumer and is only logged.
   */
  private void sendSambaCreateUser(String hardwareId) {
    Flowable.just(hardwareId)
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(new Consumer<String>() {
          @Override
          public void accept(String hardwareId) throws Exception {
            String pwd = AccountPreferences.getInstance().getPassword();
            if (!TextUtils.isEmpty(pwd)) {
              Logger2.info("mqtt/samba/createuser", "准备发送");
              String topic = ArsMQTTClient
                  .unicastPcsClientTopic(hardwareId, DeviceUtils.getPhoneId(), "samba/createuser");

              Map<String, Object> msg = new HashMap<>();
              msg.put("code", "NON");
              msg.put("ext", new HashMap<>());

              Map<String, Object> payload = new HashMap<>();
              payload.put("uid", AccountPreferences.getInstance().getUserId());
              payload.put("name", AccountPreferences.getInstance().getUsername());
              payload.put("pwd", AesCrypto.encrypt(pwd));
              payload.put("ext", new HashMap<>());
              msg.put("payload", payload);
              ArsMQTTClient.getInstance().publish(topic, JsonUtils.toJson(msg), 2);
              Logger2.info("mqtt/samba/createuser", "发送完成");
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            Logger2.info("mqtt/samba/createuser", "发送异常"
                + throwable.getMessage());
          }
        });
  }

  /**
   * Shows a non-cancelable confirm-only dialog on the given activity's UI thread, so it can be
   * called from any thread. The activity must implement BaseAlarmDialog.OnBindListener or the cast
   * throws ClassCastException. any is the listener code (2009 or 2028 here), and needLogin travels
   * to the listener in the bundle.
   */
  public void showAlertDialog(final FragmentActivity activity, final String message, final int any, final boolean needLogin) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("needLogin", needLogin);
        SimpleAlertDialog.newInstance()
            .setTitle(R.string.tip)
            .setMessage(message)
            .setConfirmText(R.string.confirm)
            .setShowCancelBtn(false)
            .setDialogCancelable(false)
            .setCancelOutside(false)
            .setListener((BaseAlarmDialog.OnBindListener) activity, any, bundle)
            .show(activity.getSupportFragmentManager(), "dialog_push");
      }
    });

  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing extra gives 0, which reaches the default branch and returns without any effect.
    final int msgType = intent.getIntExtra("msgType", 0);
    String message = intent.getStringExtra("message");
    Logger2.info("MqttReceiver onReceive-------------msgType:" + msgType);
    Logger2.info("MqttReceiver onReceive-------------message:" + message);
    String title = "";
    try {
      // Malformed JSON throws JSONException here and skips everything up to the catch at the end.
      JSONObject json = new JSONObject(message);
      JSONObject payload = json.optJSONObject("payload");
      if (payload == null) {
        return;
      }
      // Each branch sets title, which becomes both the notification text and the stored record
      // title (but for 3001's). 4001–4003 and unknown types return early.
      switch (msgType) {
        case 3001: { // 申请绑定
          String account = payload.optString("account");
          String hardwareId = payload.optString("hardware_id");
          String message1 = payload.optString("message");
          String phoneId = payload.optString("uid");
          title = "用户申请绑定";
          // The apply dialog needs a logged-in user and a top activity. Without them only the
          // record and the notification are produced.
          if (AppPreferences.getInstance().isLoggedIn() && ActivityStack.getInstance() != null
              && ActivityStack.getInstance().getTopActivity() != null) {
            FragmentActivity activity = ActivityStack.getInstance().getTopActivity();
            // Shown directly rather than through showAlertDialog, which relies on onReceive
            // running on the main thread, as receivers do by default.
            PcsApplyDialog.newInstance(msgType, message1, account, hardwareId, phoneId)
                .show(activity.getSupportFragmentManager(), "dialog_pcs_apply");
          }
        }
        break;
        case 3002: { // 管理员处理了绑定申请
          // optInt gives 0 when the key is missing, so a missing value counts as a refusal.
          int agree = payload.optInt("agree"); //   1: 同意, 其他: 拒绝
          String pcsAlias = payload.optString("device_alias");
          // For agree = 1 the title is "同意了绑定请求", and the dialog reads alias + "管理员" + title.
          title = (agree == 1 ? "同意" : "拒绝") + "了绑定请求";
          // The bind-changed event is posted for both outcomes so that listeners refresh either
          // way.
          RxBus.getInstance().post(new PcsBindChangedEvent());

          if (agree == 1) {
            String hardwareId = payload.optString("hardware_id");
            // Only an accepted binding asks the device to create a Samba user for this account.
            sendSambaCreateUser(hardwareId);
          }
          if (ActivityStack.getInstance() != null && ActivityStack.getInstance().getTopActivity() != null) {
            showAlertDialog(ActivityStack.getInstance().getTopActivity(), pcsAlias + "管理员" + title,
                2009, false);
          }
        }
        break;
        case 3003: { // 解绑
          String account = payload.optString("account");
          // Only sets the title. 3003 causes no logout or dialog, just a record and a
          // notification.
          title = account + "已解绑私有云";
        }
        break;
        case 3004: { // 当前设备被解绑
          String hardwareId = payload.optString("hardware_id");

          if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
            // Logout and the jump to the PCS list happen only when the unbound hardware id equals
            // the one stored in BackupPreferences. Other devices just refresh through the event.
            // 3004 is not in the record list, so it is notified but not stored.
            if (hardwareId != null && hardwareId.equals(BackupPreferences.getInstance().getHardwareId())) {
              PcsLoginNavigator.logout(true);
              PcsLoginNavigator.launchPcsList(context, msgType);
            }
          }
          RxBus.getInstance().post(new PcsBindChangedEvent());
          title = context.getString(R.string.message_pcs_user_unbind_current_device);
        }
        break;
        case 3007: { // 管理员踢人
          String hardwareId = payload.optString("hardware_id");
          String pcsAlias = payload.optString("device_alias");

          if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
            // When the kick concerns the current device, the user is logged out and sent to the
            // list. For another device a dialog appears instead.
            if (hardwareId != null && hardwareId.equals(BackupPreferences.getInstance().getHardwareId())) {
              PcsLoginNavigator.logout(true);
              PcsLoginNavigator.launchPcsList(context, msgType);
            } else {
              if (ActivityStack.getInstance() != null && ActivityStack.getInstance().getTopActivity() != null) {
                FragmentActivity currActivity = ActivityStack.getInstance().getTopActivity();
                showAlertDialog(currActivity, "您已被请出 " + pcsAlias, 2009, false);
              }
            }
          }

          RxBus.getInstance().post(new PcsBindChangedEvent());
          title = "您已被请出 " + pcsAlias;
        }
        break;
        case 3005: { // 成为管理员
          String pcsAlias = payload.optString("device_alias");
          // The title is the localized template with the alias filled in. Unlike 3004 and 3007,
          // logout is called with false here.
          title = String.format(context.getString(R.string.message_pcs_user_become_admin), pcsAlias);
          String hardwareId = payload.optString("hardware_id");

          if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
            if (hardwareId != null && hardwareId.equals(BackupPreferences.getInstance().getHardwareId())) {
              PcsLoginNavigator.logout(false);
              PcsLoginNavigator.launchPcsList(context, msgType);
            } else {
              if (ActivityStack.getInstance() != null && ActivityStack.getInstance().getTopActivity() != null) {
                FragmentActivity currActivity = ActivityStack.getInstance().getTopActivity();
                showAlertDialog(currActivity, String.format(currActivity.getString(
                    R.string.message_pcs_user_become_admin),
                    pcsAlias),
                    2009, false);
              }
            }
          }

          RxBus.getInstance().post(new PcsBindChangedEvent());
        }
        break;
        case 3006: { // 管理员转让
          String pcsAlias = payload.optString("device_alias");
          title = String.format(context.getString(R.string.message_pcs_manage_transfer_demote_other),
              pcsAlias);
          String hardwareId = payload.optString("hardware_id");
          String phoneId = payload.optString("phone_id");

          // The whole reaction is skipped on the phone whose id matches phone_id, and the
          // bind-changed event is still posted. A missing phone_id yields "", which never equals
          // this phone's id, so the branch runs.
          if (!DeviceUtils.getPhoneId().equals(phoneId)) {
            if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
              if (hardwareId != null && hardwareId.equals(BackupPreferences.getInstance().getHardwareId())) {
                PcsLoginNavigator.logout(false);
                PcsLoginNavigator.launchPcsList(context, msgType);
              } else {
                if (ActivityStack.getInstance() != null && ActivityStack.getInstance().getTopActivity() != null) {
                  FragmentActivity currActivity = ActivityStack.getInstance().getTopActivity();
                  showAlertDialog(currActivity, String.format(currActivity.getString(
                      R.string.message_pcs_manage_transfer_demote_other),
                      pcsAlias),
                      2009, false);
                }
              }
            }
          }

          RxBus.getInstance().post(new PcsBindChangedEvent());
        }
        break;
        case 3009: { // 私有云已重置
          String phoneId = payload.optString("phone_id");
          String hardwareId = payload.optString("hardware_id");
          if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
            if (hardwareId != null && hardwareId.equals(BackupPreferences.getInstance().getHardwareId())) {
              // Logout happens only when the reset hit the current device and came from a
              // different phone. The phone that performed the reset stays where it is.
              if (!DeviceUtils.getPhoneId().equals(phoneId)) {
                PcsLoginNavigator.logout(true);
                PcsLoginNavigator.launchPcsList(context, msgType);
              }
            }
          }
          title = context.getString(R.string.message_pcs_has_reset);
        }
        break;
        case 3008: { // 账号被锁定
          title = context.getString(R.string.message_account_locked);
          if (ActivityStack.getInstance() != null && ActivityStack.getInstance().getTopActivity() != null) {
            FragmentActivity currActivity = ActivityStack.getInstance().getTopActivity();
            // Code 2028 with needLogin true lets the listener treat this dialog differently from
            // the 2009 ones. 3008 is notified but not recorded.
            showAlertDialog(currActivity, currActivity.getString(R.string.message_account_locked), 2028, true);
          }
        }
        break;
        case 4001:
        case 4002:
        case 4003: {
          // Chat commands are handed off and the method returns, so they produce no record and no
          // notification.
          ServiceChatManager.getInstance().handleCommand(msgType, payload);
          return;
        }
        case 5001: {
          // 5001 leaves title empty, so its notification has no text. Acceptance triggers the
          // Samba request and shows the payload's message.
          int agree = payload.optInt("agree");
          String message1 = payload.optString("message");
          RxBus.getInstance().post(new PcsBindChangedEvent());

          if (agree == 1) {
            String hardwareId = payload.optString("hardware_id");
            sendSambaCreateUser(hardwareId);

            if (ActivityStack.getInstance() != null && ActivityStack.getInstance().getTopActivity() != null){
              showAlertDialog(ActivityStack.getInstance().getTopActivity(), message1,
                  2009, false);
            }
          }
        }
        break;
        case 5002: {
          String hardwareId = payload.optString("hardware_id");
          String message1 = payload.optString("message");

          if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
            if (hardwareId != null && hardwareId.equals(BackupPreferences.getInstance().getHardwareId())) {
              PcsLoginNavigator.logout(true);
              Bundle bundle = new Bundle();
              // The message is added to the bundle only when it is non-empty. An empty bundle is
              // still passed on.
              if (!TextUtils.isEmpty(message1)) {
                bundle.putString("message", message1);
              }
              PcsLoginNavigator.launchPcsList(context, msgType, bundle);
            }else {
              if (ActivityStack.getInstance() != null && ActivityStack.getInstance().getTopActivity() != null) {
                FragmentActivity currActivity = ActivityStack.getInstance().getTopActivity();
                showAlertDialog(currActivity, message1, 2009, false);
              }
            }
          }

          RxBus.getInstance().post(new PcsBindChangedEvent());
        }
        break;
        default:
          return;
      }

      // 只有部分消息类型需要保存到推送记录
      boolean shouldRecord = false;
      // 3004, 3008, 5001 and 5002 reach this point but are not recorded. They still get a
      // notification below.
      switch (msgType) {
        case 3001:
        case 3002:
        case 3003:
        case 3005:
        case 3006:
        case 3007:
        case 3009:
          shouldRecord = true;
          break;
        default:
          break;
      }

      if (AppPreferences.getInstance().isLoggedIn() && shouldRecord) {
        if (pushDispatcher == null) {
          pushDispatcher = new PushMessageRepository();
        }
        // A join request (3001) is stored under the payload's message text, the one PcsApplyDialog
        // marks it handled by.
        pushDispatcher.addPushMessage(new PushMessageBean(msgType,
            msgType == 3001 ? payload.optString("message") : title, payload.toString()));
      }

      // Every type that did not return early reaches this line, whether or not it was recorded.
      showNotification(context, msgType, title, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
