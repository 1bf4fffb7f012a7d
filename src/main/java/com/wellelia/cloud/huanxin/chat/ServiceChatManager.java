/*
 * Singleton that connects the app to the customer-service chat client. init configures and
 * initialises ChatClient, and only when that succeeds sets up the UI provider, the notification
 * and settings providers, a connection listener and a message listener; methods that use
 * uiProvider or context depend on that. Incoming messages play a tone when the app has foreground
 * activities and the sender is not the service number, and raise events through EventDispatcher,
 * including ticket events with their ticket JSON. handleCommand stores friend invitations, resyncs
 * friends or removes a friend's conversation and invitation by command code. syncFriends saves the
 * server's friend list and then broadcasts a contact change.
 */
package com.wellelia.cloud.huanxin.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.database.InviteMessageRepository;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.retrofit.friend.ListFriends;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.huanxin.domain.InviteMessage;
import com.wellelia.cloud.huanxin.chat.event.EventDispatcher;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.AccountOfflineEvent;
import com.wellelia.cloud.playback.model.NamedHolder;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.cache.db.CcsUser;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.easeui.Notifier;
import com.hyphenate.helpdesk.easeui.UIProvider;
import com.hyphenate.helpdesk.easeui.util.CommonUtils;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;
import com.hyphenate.helpdesk.util.Log;

import java.util.List;

import org.json.JSONObject;

/**
 * 客服聊天，单例
 */
public class ServiceChatManager {

    /**
     * Set by init and used by the notification intents and notifyContactChanged.
     */
    private Context context;
    /**
     * Created at class load, so getInstance never returns null, but uiProvider and context stay
     * null until init.
     */
    public static ServiceChatManager instance = new ServiceChatManager();
    private String userName;

    public static synchronized ServiceChatManager getInstance() {
        return instance;
    }

    private ServiceChatManager() {
    }

    /**
     * Built and registered by initMessageListener.
     */
    protected ChatManager.MessageListener messageListener = null;

    private ChatClient.ConnectionListener connectionListener;

    private UIProvider uiProvider;

    /**
     * Throws NullPointerException if init has not run or ChatClient init failed, since uiProvider
     * is then null.
     */
    public void registerActivity(Activity activity) {
        uiProvider.pushActivity(activity);
    }

    public void unregisterActivity(Activity activity) {
        uiProvider.popActivity(activity);
    }


    /**
     * If ChatClient.init returns false, nothing else is set up: uiProvider stays null and no
     * listeners are registered.
     */
    public void init(final Context context) {
        this.context = context;
        ChatClient.Options options = new ChatClient.Options();
        options.setAppkey(ServerConfig.getAppKey());
        options.setTenantId("YOUR_TENANT_ID");
        //初始化
        if (ChatClient.getInstance().init(context, options)) {

            Logger2.log("环信客服初始化成功");
            //关闭debug模式
            ChatClient.getInstance().setDebugMode(false);

            // Must be initialised before setupProviders reads its notifier.
            uiProvider = UIProvider.getInstance();
            uiProvider.init(context);

            // Providers first, then the connection listener, which also registers the message
            // listener.
            setupProviders(context);
            setupConnectionListener();
        }
    }

    /**
     * Filled by initMessageListener with the stored user's chat name, or "" when no user record is
     * found; stays null when not logged in or when the lookup throws. Messages from this sender
     * play no tone.
     */
    protected String serviceNumber;

    private void setupProviders(final Context context) {
        Notifier notifier = uiProvider.getNotifier();
        notifier.setNotificationInfoProvider(new Notifier.NotificationInfoProvider() {
            @Override
            public String getTitle(Message message) {
                return null;
            }

            @Override
            public int getSmallIcon(Message message) {
                return 0;
            }

            @Override
            public String getDisplayedText(Message message) {
                String ticker = CommonUtils.getMessageDigest(message, context);
                String from = message.getFrom();
                if (message.getType() == Message.Type.TXT) {
                    // Only text messages: bracketed tokens of two or three characters become
                    // "[表情]", e.g. "hi [ab]" turns into "hi [表情]", while "[a]" and "[abcd]" stay.
                    ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
                }
                // Shown as sender and digest, e.g. "user1: hello".
                return from + ": " + ticker;
            }

            @Override
            public String getLatestText(Message message, int fromUsersNum, int messageNum) {
                return null;
            }

            @Override
            public Intent getLaunchIntent(Message message) {
                // Opens ArsChatActivity with the sender as the service IM number and the sender's
                // stored friend record in "extra_friend_data".
                Intent intent = new IntentBuilder(context)
                        .setTargetClass(ArsChatActivity.class)
                        .setServiceIMNumber(message.getFrom())
                        .setShowUserNick(true)
                        .build();
                FriendRepository dbfriend = new FriendRepository();
                FriendBean.FriendData friendData = dbfriend.getFriend(message.getFrom());
                intent.putExtra("extra_friend_data", friendData);
                return intent;

            }
        });

        uiProvider.setSettingsProvider(new UIProvider.SettingsProvider() {
            @Override
            public boolean isSpeakerOpened() {
                // The speaker is always on and notifications are always allowed; only sound and
                // vibration follow AppPreferences.
                return true;
            }

            @Override
            public boolean isMsgNotifyAllowed(Message message) {
                return true;
            }

            @Override
            public boolean isMsgSoundAllowed(Message message) {
                // Read on every message, so preference changes apply without re-running init.
                return AppPreferences.getInstance().isNotifySound();
            }

            @Override
            public boolean isMsgVibrateAllowed(Message message) {
                // Read on every message, like the sound setting.
                return AppPreferences.getInstance().isNotifyVibrate();
            }
        });
    }

    private void setupConnectionListener() {
        connectionListener = new ChatClient.ConnectionListener() {
            @Override
            public void onConnected() {
                Logger2.d("环信连接上了------------------");
            }

            @Override
            public void onDisconnected(int errorCode) {
                Logger2.d("环信断开了------------------");
                // 207 only logs; 206 (signed in on another device) signs the account out.
                if (errorCode == 207) {
                    return;
                }

                // Codes other than 206 and 207 are also only logged.
                if (errorCode == 206) {
                    Logger2.d("环信在其他地方登陆了------------------");
                    RxBus.getInstance().post(new AccountOfflineEvent());
                }
            }
        };

        // One listener is added per successful init.
        ChatClient.getInstance().addConnectionListener(connectionListener);

        initMessageListener();
    }

    /**
     * Reads weichat.event.eventName, e.g.
     * {"weichat":{"event":{"eventName":"CommentCreatedEvent"}}} gives "CommentCreatedEvent".
     * Returns null when a level is missing or parsing throws, and logs the error.
     */
    public String getWeichatEventName(Message message) {
        try {
            JSONObject weichat = message.getJSONObjectAttribute("weichat");

            if (null != weichat && weichat.has("event")) {
                JSONObject event = weichat.getJSONObject("event");
                if (null != event) {
                    if (event.has("eventName")) {
                        return event.getString("eventName");
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 处理命令消息
     */
    public void handleCommand(int type, JSONObject content) {
        // Code 4001 stores an invitation, 4002 resyncs friends, 4003 removes a friend, and other
        // codes are ignored. For 4001 and 4003 content must not be null; 4001 also needs init to
        // have run, since it reads uiProvider.
        String from;
        switch (type) {
            case 4001:
                from = content.optString("from");
                String nick_name = content.optString("nick_name");
                String verify_msg = content.optString("verify_msg");
                String sid = content.optString("sid");
                String avatar = content.optString("avatar");
                // An empty command message is used only to drive the tone and vibration.
                Message chatMessage = Message.createReceiveMessage(Message.Type.CMD);
                if (uiProvider.hasForegroundActivies()) {
                    getNotifier().viberateAndPlayTone(chatMessage);
                }
                // reason holds the sid, status and type are 0, and both the time and the message
                // id are the current milliseconds, so two invitations in the same millisecond
                // share an id.
                InviteMessage invite = new InviteMessage();
                invite.setTime(System.currentTimeMillis());
                invite.setUsername(from);//发请求的人的环信号
                invite.setFromUser(nick_name);//发请求的人的昵称
                invite.setGroupId(verify_msg);//发请求的人的验证消息
                invite.setMessageId(System.currentTimeMillis());
                invite.setStatus(0);
                invite.setType(0);
                invite.setReason(sid);
                invite.setGroupName(avatar);//发请求的人的头像
                InviteMessageRepository messageDb = new InviteMessageRepository();
                messageDb.saveInvite(invite);

                // The "invite" event tells listeners that the stored invitations changed.
                EventDispatcher.getInstance().dispatch("invite", null);
                break;
            case 4002:
                getInstance().syncFriends();
                break;
            case 4003:
                from = content.optString("from");
                getInstance().syncFriends();
                EMClient.getInstance().chatManager().deleteConversation(from, true);//删除会话记录
                InviteMessageRepository invitedb = new InviteMessageRepository();
                invitedb.deleteInvite(from);//删除本地邀请记录

                EventDispatcher.getInstance().dispatch("invite", null);

                // Posts the removed user's id on RxBus.
                RxBus.getInstance().post(new NamedHolder(from));
                break;
            default:
                break;
        }
    }

    /**
     * serviceNumber is resolved only here, so a later change of the logged-in user is not seen
     * until this runs again.
     */
    protected void initMessageListener() {
        try {
            if (AppPreferences.getInstance().isLoggedIn()) {
                CcsUserStore dbUser = new CcsUserStore();
                CcsUser user = dbUser.getCcsUser(AccountPreferences.getInstance().getUsername());
                serviceNumber = user == null ? "" : user.getHxUserName();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        messageListener = new ChatManager.MessageListener() {

            @Override
            public void onMessage(List<Message> messages) {
                for (Message message : messages) {
                    Log.d("huanxin", "onMessageReceived id : " + message.getMsgId());
                    if (uiProvider.hasForegroundActivies()) {//前台是否在运行？
                        // If serviceNumber is null, equals returns false and the tone still plays.
                        if (!message.getFrom().equals(serviceNumber)) {
                            getNotifier().viberateAndPlayTone(message);
                        }
                    }

                    // Raised for every received message, whatever its type.
                    EventDispatcher.getInstance().dispatch("", null);

                    //工单状态变更或新评论的通知
                    if (message.isNotificationMessage()) {

                        String eventName = getWeichatEventName(message);
                        if (!TextUtils.isEmpty(eventName)) {
                            if (eventName.equals("TicketStatusChangedEvent")
                                    || eventName.equals("CommentCreatedEvent")) {
                                JSONObject dataobj = null;
                                try {
                                    // Takes the ticket from weichat.event.ticket; if that fails,
                                    // the event is still dispatched with null data.
                                    dataobj = message.getJSONObjectAttribute("weichat")
                                            .getJSONObject("event").getJSONObject("ticket");
                                } catch (Exception e) {
                                }
                                EventDispatcher.getInstance().dispatch(eventName, dataobj);
                            }

                        }
                    }

                }
            }

            @Override
            public void onCmdMessage(List<Message> messages) {
                for (Message message : messages) {
                    Log.d("huanxin", "收到透传消息");
                    // Command messages are only logged here; this listener does not call
                    // handleCommand.
                    Logger2.log(String.format("透传消息message:%s", message.toString()));
                }
            }

            @Override
            public void onMessageStatusUpdate() {
            }

            @Override
            public void onMessageSent() {
                // A sent message raises the same "" event as a received one.
                EventDispatcher.getInstance().dispatch("", null);
            }
        };
        ChatClient.getInstance().getChat().addMessageListener(messageListener);
    }

    /**
     * Logs out only when the client records an earlier login, and passes no callback.
     */
    public void logout(boolean unbind, Object callback) {
        if (ChatClient.getInstance().isLoggedInBefore()) {
            ChatClient.getInstance().logout(false, null);
        }
    }


    /**
     * Throws NullPointerException before a successful init, since uiProvider is null.
     */
    public Notifier getNotifier() {
        return uiProvider.getNotifier();

    }


    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 从服务器同步联系人列表
     */
    public void syncFriends() {
        // Asynchronous: nothing is saved until the server answers. On success with data, the
        // friends are saved and a contact change is broadcast; a null data result does neither.
        ListFriends listFriends = new ListFriends();
        RetrofitClient.getSecure().call(null, listFriends, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                Logger2.log("huanxin-----------获取联系人成功");

                FriendBean result = (FriendBean) response.getData();

                if (result != null) {
                    //同步添加存储到数据库
                    List<FriendBean.FriendData> friends = result.Friend.data;

                    FriendRepository db = new FriendRepository();
                    db.saveFriends(friends);//存储到数据库

                    //通知联系人变更
                    notifyContactChanged();

                }
            }
        });
    }


    public void notifyContactChanged() {
        // context comes from init, so calling this before init passes null to
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_contact_changed"));
    }
}
