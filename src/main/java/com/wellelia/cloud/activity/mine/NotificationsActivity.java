/*
 * Shows the push messages stored in PushMessageRepository as a list. On creation it reads them on
 * an io thread, then on the main thread either shows the no_data placeholder or hands them to the
 * adapter. The title bar's right text clears the repository and empties the list. The adapter
 * draws each row according to the message's numeric code, parsing the JSON in its data field. On
 * code 3001 rows a button sends an agree-bind request; on success, or on error 11315, the message
 * is marked handled in the repository and in memory, then the row is redrawn.
 */
package com.wellelia.cloud.activity.mine;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.database.PushMessageRepository;
import com.wellelia.cloud.domain.PushMessageBean;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.base.AgreeBindRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import android.support.v4.content.res.ResourcesCompat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import in.srain.cube.views.ptr.PtrHandler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心
 */
public class NotificationsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in initViews; both the initial load callback and the clear action write into it.
     */
    private NotificationAdapter adapter;
    /**
     * Holds the initial load subscription, handed to RxBus for disposal in onDestroy.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        initViews();
    }

    /**
     * Called from onCreate after setContentView, because findView needs the inflated layout.
     */
    private void initViews() {
        getTitleBar().showTitleBar();
        getTitleBar().showBackButton();
        getTitleBar().setTitle(R.string.my_notification);
        // Passing this routes the right text's clicks to onClick, which matches them by
        // R.id.rightTvBtn.
        getTitleBar().setRightText(R.string.clear_application, this);
        PtrClassicFrameLayout ptrClassicFrameLayout = findView(R.id.ptr_frame);
        // checkCanDoRefresh always returns false, so the pull gesture never starts a refresh and
        // onRefreshBegin can stay empty.
        ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                return false;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
            }
        });

        RecyclerView listView = findView(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        listView.setHasFixedSize(true);
        listView.addItemDecoration(new DividerItemDecoration(asFragmentActivity()));
        adapter = new NotificationAdapter();
        // setHasStableIds must run before setAdapter, since RecyclerView rejects the change once
        // the adapter has observers.
        adapter.setHasStableIds(true);
        listView.setAdapter(adapter);

        // The value 1 only triggers the chain and is ignored. The repository read runs in map on
        // the io thread, and the result arrives on the main thread where views may be touched.
        disposable = Flowable.just(1).subscribeOn(Schedulers.io()).map(new Function<Integer, List<PushMessageBean>>() {
            @Override
            public List<PushMessageBean> apply(Integer integer) throws Exception {
                return new PushMessageRepository().getPushMessages();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<PushMessageBean>>() {
            @Override
            public void accept(List<PushMessageBean> list) throws Exception {
                // On an empty list setItems is not called, so items stays null and getItemCount
                // reports 0.
                if (list.isEmpty()) {
                    findView(R.id.no_data).setVisibility(View.VISIBLE);
                } else {
                    findView(R.id.no_data).setVisibility(View.GONE);
                    adapter.setItems(list);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A failed read is shown the same way as having no messages.
                findView(R.id.no_data).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the right title text is handled here; other ids fall through the switch.
        switch (v.getId()) {
            case R.id.rightTvBtn:
                // observeOn(io) moves the map step off the main thread, so the repository clear
                // runs in the background. The returned 0 only signals completion.
                Flowable.just(1).observeOn(Schedulers.io()).map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer integer) throws Exception {
                        new PushMessageRepository().clearPushMessages();
                        return 0;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Passing an empty list rather than null leaves items non-null but empty,
                        // and redraws the list.
                        adapter.setItems(new ArrayList<PushMessageBean>());
                        findView(R.id.no_data).setVisibility(View.VISIBLE);
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposal of the load subscription is delegated to RxBus.
        RxBus.getInstance().dispose(disposable);
    }

    class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
        /**
         * Null until the first setItems call; getItemCount treats null as an empty list.
         */
        private List<PushMessageBean> items;

        /**
         * Copies the caller's elements into the adapter's own list and redraws every row. The
         * beans themselves are shared, so a later setHandled on one is seen here.
         */
        public void setItems(List<PushMessageBean> items) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            } else {
                this.items.clear();
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are derived from the message id, so a message keeps the same id across
            // reloads, as the stable ids switched on in initViews require.
            return ("notification_" + items.get(position).getId()).hashCode();
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false, so the parent's layout params apply but RecyclerView attaches
            // the row itself.
            return new NotificationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_notifications, parent, false));
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            // Holders are recycled, so the button is hidden first and only the 3001 branch shows
            // it again. Each branch also sets the title's visibility for the same reason.
            PushMessageBean item = items.get(position);
            Context context = holder.itemView.getContext();
            holder.button.setVisibility(View.GONE);
            try {
                // Every known code parses item.getData() as a JSON object. The default branch does
                // not read the data.
                switch (item.getCode()) {
                    case 3001: {    // 申请加入
                        JSONObject object = new JSONObject(item.getData());
                        // optString returns a default instead of throwing when a key is absent, so
                        // 3001 rows still bind. The other branches use getString and getInt, which
                        // throw JSONException.
                        String account = object.optString("account");
                        String avatar = object.optString("avatar");
                        String deviceAlias = object.optString("device_alias");
                        holder.title.setText(account);
                        holder.content.setText("申请加入 " + deviceAlias);
                        holder.title.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().loadDefault(context, avatar, holder.icon);
                        holder.button.setVisibility(View.VISIBLE);
                        // The listener is attached even when the button reads 已处理 or 已过期, because
                        // its onClick checks the message state itself.
                        holder.button.setOnClickListener(new AgreeClickListener(position));
                        // For example, user_is_admin "1" with an unhandled message gives a blue 同意
                        // button. "1" with a handled message gives 已处理 on a transparent
                        // background. Any other value gives 已过期.
                        if ("1".equalsIgnoreCase(BackupPreferences.getInstance().getDevice().user_is_admin)) {
                            if (!item.isHandled()) {
                                holder.button.setText("同意");
                                holder.button.setTextColor(ResourcesCompat.getColor(getResources(), android.R.color.white, null));
                                holder.button.setBackgroundResource(R.drawable.bg_btn_style_blue);
                            } else {
                                holder.button.setText("已处理");
                                holder.button.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_black, null));
                                holder.button.setBackgroundColor(Color.TRANSPARENT);
                            }
                        } else {
                            holder.button.setText("已过期");
                            holder.button.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_black, null));
                            holder.button.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    break;
                    case 3002: {    // 审批结果
                        JSONObject object = new JSONObject(item.getData());
                        String deviceAlias = object.getString("device_alias");
                        int agree = object.getInt("agree");
                        holder.title.setText(deviceAlias);
                        // For example, agree 1 shows 管理员同意你加入, and any other value such as 0 shows
                        // 管理员拒绝你加入.
                        holder.content.setText("管理员" + (agree == 1 ? "同意" : "拒绝") + "你加入");
                        ImageLoader.getInstance().loadResource(context, R.drawable.ic_login_logo, holder.icon);
                        holder.title.setVisibility(View.VISIBLE);
                    }
                    break;
                    case 3003: {    // 用户退出
                        JSONObject object = new JSONObject(item.getData());
                        String account = object.getString("account");
                        String avatar = object.getString("avatar");
                        String deviceAlias = object.getString("device_alias");
                        holder.title.setText(account);
                        holder.content.setText("退出了 " + deviceAlias);
                        holder.title.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().loadDefault(context, avatar, holder.icon);
                    }
                    break;
                    case 3005: {   // 变为管理员
                        String deviceAlias = new JSONObject(item.getData()).getString("device_alias");
                        holder.title.setText(deviceAlias);
                        holder.content.setText("你已经成为私有云管理员");
                        ImageLoader.getInstance().loadResource(context, R.drawable.ic_login_logo, holder.icon);
                        holder.title.setVisibility(View.VISIBLE);
                    }
                    break;
                    case 3007: {   // 移出私有云
                        String deviceAlias = new JSONObject(item.getData()).getString("device_alias");
                        holder.title.setText(deviceAlias);
                        holder.content.setText("你被管理员移出私有云");
                        ImageLoader.getInstance().loadResource(context, R.drawable.ic_login_logo, holder.icon);
                        holder.title.setVisibility(View.VISIBLE);
                    }
                    break;
                    case 3009: {    // 私有云被重置
                        String deviceAlias = new JSONObject(item.getData()).getString("device_alias");
                        holder.title.setText(deviceAlias);
                        holder.content.setText("私有云已重置");
                        ImageLoader.getInstance().loadResource(context, R.drawable.ic_login_logo, holder.icon);
                        holder.title.setVisibility(View.VISIBLE);
                    }
                    break;
                    // Unknown codes hide the title and show the message text itself, with the logo
                    // as the icon.
                    default: {
                        holder.icon.setImageResource(R.drawable.ic_about);
                        ImageLoader.getInstance().loadResource(context, R.drawable.ic_login_logo, holder.icon);
                        holder.title.setVisibility(View.GONE);
                        holder.content.setText(item.getMessage());
                    }
                    break;
                }
            } catch (JSONException e) {
                // A parse failure stops the branch partway. Text set before the throw stays, and
                // views it did not reach keep the holder's previous binding.
                ThrowableExtension.printStackTrace(e);
            }
        }

        class NotificationViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView content;
            TextView button;
            ImageView icon;

            /**
             * Looks up the child views once per holder and gives the inner view a selectable
             * background.
             */
            public NotificationViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.image);
                title = itemView.findViewById(R.id.title);
                content = itemView.findViewById(R.id.content);
                button = itemView.findViewById(R.id.btn);
                ViewUtil.setSelectableBackground(itemView.findViewById(R.id.inner));
            }
        }

        private class AgreeClickListener implements View.OnClickListener {
            /**
             * Fixed at bind time; used both to read the message from items and to redraw that row.
             */
            int position;

            AgreeClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                final PushMessageBean pushMessageBean = items.get(position);
                // Nothing happens for a message that is already handled.
                if (!pushMessageBean.isHandled()) { // 未处理的才可同意
                    // Returns early only when the flag is exactly "0", ignoring case.
                    if ("0".equalsIgnoreCase(BackupPreferences.getInstance().getDevice().user_is_admin)) {
                        return;
                    }
                    try {
                        // hardware_id, account and uid must all be present. A missing key throws
                        // before any request is sent.
                        JSONObject object = new JSONObject(pushMessageBean.getData());
                        String hardwareId = object.getString("hardware_id");
                        String account = object.getString("account");
                        String uid = object.getString("uid");
                        RetrofitClient.getDefault().agreeBind(NotificationsActivity.this, new AgreeBindRequest(hardwareId, uid, account, true), new BaseCallback() {
                            @Override
                            public void onFailure(int errorCode, String message) {
                                // Error 11315 is treated as finished. The message is stored as
                                // handled and marked in memory, so the row redraws as 已处理. Other
                                // errors get BaseCallback's default handling.
                                if (errorCode == 11315) {
                                    showToast("批准通知不存在");
                                    new PushMessageRepository().updatePushHandled(pushMessageBean.getId(), true);
                                    pushMessageBean.setHandled(true);
                                    notifyItemChanged(position);
                                } else {
                                    super.onFailure(errorCode, message);
                                }
                            }

                            @Override
                            public void onSuccess(BaseResponse response) {
                                UiUtil.showShortToastRes(R.string.agreed);
                                // Updating the repository and the in-memory bean together keeps a
                                // later reload consistent with the current list. notifyItemChanged
                                // then rebinds only this row.
                                new PushMessageRepository().updatePushHandled(pushMessageBean.getId(), true);
                                pushMessageBean.setHandled(true);
                                notifyItemChanged(position);
                            }
                        });
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }
    }
}
