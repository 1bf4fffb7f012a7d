/*
 * Lists the users bound to this private cloud, loaded with AgreeListRequest, optionally filtered
 * by a "keyword" extra, with pull-to-refresh and the same in-place reconciliation as the applicant
 * list. A row's set-admin action asks for the password, then runs CheckBindAdmin; only when no
 * apps are bound does it send ChangeAdmin, then log out and open the private cloud list. Removing
 * a user opens a confirmation dialog of type 2019, whose confirm button asks for the password and
 * then sends UnbindRequest. In change mode ("is_change" equal to "1"), an empty list opens a
 * dialog of type 2020 that closes the screen. onBind attaches the button handlers for both dialog
 * types.
 */
package com.wellelia.cloud.activity.mine.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractSearchActivity;
import com.wellelia.cloud.adapter.item.UserManagerAdapter;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.mine.VerifyPasswordDialog;
import com.wellelia.cloud.domain.AgreeListBean;
import com.wellelia.cloud.domain.BindAppBean;
import com.wellelia.cloud.domain.UserInfo;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.ChangeAdmin;
import com.wellelia.cloud.retrofit.account2.CheckBindAdmin;
import com.wellelia.cloud.retrofit.account2.UnbindRequest;
import com.wellelia.cloud.retrofit.base.AgreeListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户管理
 */
public class UserManagerActivity extends AbstractSearchActivity {
	private RecyclerView recyclerView;
	private PtrClassicFrameLayout refreshLayout;
	private UserManagerAdapter adapter;
	/**
	 * Null until the first successful load, then shared with the adapter and changed in place.
	 */
	private List<UserInfo> users;
	private ArsLoadingDialog loadingDialog;
	private String keyword;
	/**
	 * True while a pull-to-refresh load runs; it hides the dialog and blocks a second pull until
	 * onStart clears it.
	 */
	private boolean loading = false;
	private boolean isChangeMode = false;

	private class UserActionListener implements UserManagerAdapter.ActionListener {

		@Override
		public void onSetAdmin(final int position) {
			VerifyPasswordDialog dialog = new VerifyPasswordDialog();
			dialog.setCallback(new VerifyPasswordDialog.OnVerifySuccessCallback() {
				@Override
				public void onSuccess() {
					// Runs only once the password has been verified.
					checkBoundAppsBeforeSwitch(position);
				}
			});
			dialog.show(getSupportFragmentManager(), "dialog_set_admin_verify");
		}

		@Override
		public void onRemoveUser(int position) {
			Bundle bundle = new Bundle();
			// The position goes through the dialog's bundle, and onBind reads it back under type
			// 2019.
			bundle.putInt("position", position);
			SimpleAlertDialog.newInstance()
					.setTitle(R.string.tip)
					.setMessage(R.string.message_remove_user_warning)
					.setConfirmText(R.string.confirm)
					.setCancelText(R.string.cancel)
					.setListener(UserManagerActivity.this, 2019, bundle)
					.show(getSupportFragmentManager(), "dialog_remove_user");
		}
	}

	private void checkBoundAppsBeforeSwitch(final int position) {
		CheckBindAdmin request = new CheckBindAdmin();
		// The dialog shown here stays open through the one-second wait and the ChangeAdmin call
		// when no apps are bound.
		loadingDialog.showLoading(getSupportFragmentManager());
		RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
			@Override
			public void onFailure(int errorCode, String error) {
				super.onFailure(errorCode, error);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(BaseResponse response) {
				BindAppBean appBean = (BindAppBean) response.getData();
				// A null or empty bindApp list means the admin can be switched.
				if (appBean.bindApp == null || appBean.bindApp.size() == 0) {
					recyclerView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// switchAdmin runs after a 1000 ms delay, with the loading dialog
							// still showing.
							switchAdmin(position);
						}
					}, 1000);
				} else {
					loadingDialog.dismiss();
					// Builds the warning followed by the app names on a new line: for
					// ["a","b","c"] this gives the message, then "\na, b, c"; for ["a"] it gives
					// the message, then "\na".
					StringBuilder sb = new StringBuilder();
					sb.append(getString(R.string.message_change_admin_should_un_bind_app));
					for (int i = 0; i < appBean.bindApp.size(); i++) {
						String app = appBean.bindApp.get(i);
						if (i == 0) {
							sb.append("\n");
						}
						sb.append(app);
						if (i != appBean.bindApp.size() - 1) {
							sb.append(", ");
						}
					}

					// No listener or type is set on this dialog, so the switch does not go ahead
					// from here.
					SimpleAlertDialog.newInstance()
							.setTitle(R.string.tip)
							.setMessage(sb.toString())
							.setCancelText(R.string.cancel)
							.setConfirmText(R.string.confirm)
							.show(getSupportFragmentManager(), "dialog_bind_app_tip");
				}
			}

			@Override
			public void onError(Throwable t) {
				super.onError(t);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	private void switchAdmin(int position) {
		// Uses the account and id of the user at this index when the call is made.
		final UserInfo user = users.get(position);
		ChangeAdmin request = new ChangeAdmin(user.accout, user.id);
		RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
			@Override
			public void onFailure(int errorCode, String error) {
				super.onFailure(errorCode, error);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(BaseResponse response) {
				showToastResource(R.string.message_switch_admin_success);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				// After a successful switch the current session is logged out and the private
				// cloud list opens.
				PcsLoginNavigator.logout(false);
				PcsLoginNavigator.launchPcsList(asFragmentActivity());
			}

			@Override
			public void onError(Throwable t) {
				super.onError(t);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onStart() {
				if (loadingDialog != null) {
					loadingDialog.showLoading(getSupportFragmentManager());
				}
			}
		});
	}

	private void removeUser(final int position) {
		final UserInfo user = users.get(position);
		// The account is passed as both of the first two arguments.
		UnbindRequest request = new UnbindRequest(user.accout, user.accout, user.id);
		RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
			@Override
			public void onFailure(int errorCode, String error) {
				super.onFailure(errorCode, error);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(BaseResponse response) {
				showToastResource(R.string.remove_user_success);
				// Removes by the index captured when the confirmation dialog opened.
				users.remove(position);
				adapter.notifyDataSetChanged();
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onError(Throwable t) {
				super.onError(t);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onStart() {
				if (loadingDialog != null) {
					loadingDialog.showLoading(getSupportFragmentManager());
				}
			}
		});
	}

	private void loadUsers() {
		if (!loading) {
			// Created in initViews before the first call, since it is used here without a null
			// check.
			loadingDialog.showLoading(getSupportFragmentManager());
		}
		AgreeListRequest request = new AgreeListRequest();
		RetrofitClient.getDefault().execute(this, request, new BaseCallback() {
			@Override
			public void onStart() {
				if (refreshLayout != null) {
					refreshLayout.refreshComplete();
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				loading = false;
			}

			@Override
			public void onSuccess(BaseResponse response) {
				final AgreeListBean bean = (AgreeListBean) response.getData();
				if (bean != null && bean.agreeList != null) {
					List<UserInfo> newUsers = new ArrayList<>();
					if (TextUtils.isEmpty(keyword)) {
						// With no keyword the response list is used directly; otherwise entries
						// are kept only where TextUtil.containsIgnoreCase(nick_name, keyword) is
						// true.
						newUsers = bean.agreeList;
					} else {
						for (UserInfo u : bean.agreeList) {
							if (TextUtil.containsIgnoreCase(u.nick_name, keyword)) {
								newUsers.add(u);
							}
						}
					}

					if (users == null) {
						users = newUsers;
						adapter = new UserManagerAdapter(users);
						adapter.setActionListener(new UserActionListener());
						// Stable ids are turned on once, before the adapter is attached.
						adapter.setHasStableIds(true);
						recyclerView.setAdapter(adapter);
					} else {
						// Adds entries that are new and removes missing ones, both compared with
						// equals: [A,B] against [B,C] becomes [B,C], with C appended.
						boolean dataChanged = false;
						List<UserInfo> temp = new ArrayList<UserInfo>(newUsers);
						temp.removeAll(users);
						if (!temp.isEmpty()) {
							users.addAll(temp);
							dataChanged = true;
						}
						List<UserInfo> temp2 = new ArrayList<UserInfo>(users);
						temp2.removeAll(newUsers);
						if (!temp2.isEmpty()) {
							users.removeAll(temp2);
							dataChanged = true;
						}
						if (dataChanged) {
							adapter.notifyDataSetChanged();
						}
					}

					// This also fires when the list is empty only because of the keyword filter.
					if (users.isEmpty() && isChangeMode) {
						SimpleAlertDialog.newInstance()
								.setTitle(R.string.tip)
								.setMessage(R.string.message_pcs_no_user_to_change)
								.setConfirmText(R.string.confirm)
								.setCancelText(R.string.cancel)
								.setListener(UserManagerActivity.this, 2020)
								.show(getSupportFragmentManager(), "dialog_no_user_warning");
					}
				}
			}
		});

	}

	private void refreshUsers() {
		loading = true;
		loadUsers();
	}

	protected int getLayoutId() {
		return R.layout.activity_user_manager;
	}

	@Override
	public void onBind(AlarmViewHelper helper, final BaseAlarmDialog alarmDialog) {
		super.onBind(helper, alarmDialog);
		final Bundle bundle = alarmDialog.getBundleData();
		switch (alarmDialog.getType()) {
			case 2019:
				helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						alarmDialog.dismissAllowingStateLoss();
					}
				});
				helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With no bundle, confirm only closes the dialog.
						if (bundle != null) {
							VerifyPasswordDialog dialog = new VerifyPasswordDialog();
							dialog.setCallback(new VerifyPasswordDialog.OnVerifySuccessCallback() {
								@Override
								public void onSuccess() {
									int position = bundle.getInt("position");
									removeUser(position);
								}
							});
							dialog.show(getSupportFragmentManager(), "dialog_remove_user_verify");
						}
						// The confirmation closes at once; removal waits for the separate password
						// dialog.
						alarmDialog.dismissAllowingStateLoss();
					}
				});
				break;
			case 2020:
				helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Dismissal and finish are deferred through UiUtil.post, and both buttons
						// close the screen.
						UiUtil.post(new Runnable() {
							@Override
							public void run() {
								alarmDialog.dismissAllowingStateLoss();
								finish();
							}
						});
					}
				});
				helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Confirm only shows a toast before closing.
						showToast("进入私有云重置页面");
						UiUtil.post(new Runnable() {
							@Override
							public void run() {
								alarmDialog.dismissAllowingStateLoss();
								finish();
							}
						});
					}
				});
				break;
			default:
				break;
		}
	}

	@Override
	protected void onSearch(String keyword) {
		Bundle extras = new Bundle();
		// Earlier extras are copied, so "is_change" carries into the search result screen along
		// with the new keyword.
		Bundle oldExtras = getIntent().getExtras();
		if (oldExtras != null) {
			extras.putAll(oldExtras);
		}
		extras.putString("keyword", keyword);
		startActivity(new Intent(this, UserManagerSearchResultActivity.class).putExtras(extras));
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.title_activity_user_manager);
	}

	protected void initViews() {
		recyclerView = (RecyclerView) findView(R.id.list);
		refreshLayout = (PtrClassicFrameLayout) findView(R.id.ptr_frame);
		
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(this));

		if (refreshLayout != null) {
			refreshLayout.setLastUpdateTimeRelateObject(this);
			refreshLayout.setKeepHeaderWhenRefresh(true);
			refreshLayout.setResistance(1.7f);
			refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
			refreshLayout.setDurationToClose(200);
			refreshLayout.setDurationToCloseHeader(1000);
			refreshLayout.setPtrHandler(new PtrHandler() {
				@Override
				public void onRefreshBegin(PtrFrameLayout frame) {
					refreshUsers();
				}

				@Override
				public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
					return !loading && PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
				}
			});
		}

		// Change mode is on only for the exact string "1".
		isChangeMode = "1".equals(getIntent().getStringExtra("is_change"));
		// Must be created before loadUsers, which calls showLoading on it directly.
		loadingDialog = new ArsLoadingDialog();
		loadUsers();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		if (getIntent() != null) {
			// A missing extra leaves the keyword null, which means no filter.
			keyword = getIntent().getStringExtra("keyword");
		}
		initViews();
	}
}
