/*
 * Shows the pending bind requests this admin must approve, loaded with UnAgreeListRequest into a
 * RecyclerView with pull-to-refresh. When a "keyword" extra is present, only entries whose
 * nick_name passes TextUtil.containsIgnoreCase are kept. The first successful load creates the
 * applicants list and its adapter, and later loads change that same list in place. Agree and
 * reject on a row go through handleApplicantAction, which sends AgreeBindRequest and drops the
 * entry on success. A PcsBindChangedEvent on RxBus starts a refresh, and a search opens
 * PCSApplicantSearchResultActivity with the keyword.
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
import com.wellelia.cloud.adapter.item.ApplicantAdapter;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.domain.UnAgreeListBean;
import com.wellelia.cloud.domain.UserInfo;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.PcsBindChangedEvent;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.AgreeBindRequest;
import com.wellelia.cloud.retrofit.base.UnAgreeListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * 待我审批的申请列表
 */
public class PCSApplicantActivity extends AbstractSearchActivity {
	private RecyclerView recyclerView;
	private PtrClassicFrameLayout refreshLayout;
	private ApplicantAdapter adapter;
	/**
	 * Null until the first successful load, and from then on it is the same list the adapter
	 * holds, so it is changed in place rather than reassigned.
	 */
	private List<UserInfo> applicants;
	private ArsLoadingDialog loadingDialog;
	/**
	 * Null or empty means no filtering.
	 */
	private String keyword;
	/**
	 * True while a pull-to-refresh load runs. It suppresses the loading dialog and blocks another
	 * pull until onStart clears it.
	 */
	private boolean loading = false;
	
	/**
	 * position indexes applicants as the adapter shows them, and flag is true to agree and false
	 * to reject.
	 */
	private void handleApplicantAction(int position,boolean flag){
		String hardwareId= BackupPreferences.getInstance().getHardwareId();
		// The user object is captured before the request, so onSuccess removes this entry even if
		// the list has changed in the meantime.
		final UserInfo user = applicants.get(position);
		if (loadingDialog != null) {
			loadingDialog.showLoading(getSupportFragmentManager());
		}
		RetrofitClient.getDefault().execute(this, new AgreeBindRequest(hardwareId, user.id, user.accout, flag), new BaseCallback() {
			@Override
			public void onStart() {
				if (loadingDialog != null){
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(BaseResponse response) {
				showToast(getString(flag ? R.string.agreed : R.string.rejected));
				// Removes by object rather than by index.
				applicants.remove(user);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * The event's contents are not read; any bind change triggers autoRefresh on the pull layout
	 * 150 ms later.
	 */
	private void onPcsChanged(PcsBindChangedEvent event){
		if(refreshLayout!=null){
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.autoRefresh();
				}
			}, 150);
		}
	}
	
	private void loadApplicants(){
		// The dialog appears only for loads that were not started by a pull, which show their own
		// header instead.
		if(!loading){
			loadingDialog.showLoading(getSupportFragmentManager());
		}
		UnAgreeListRequest request = new UnAgreeListRequest();
		RetrofitClient.getDefault().execute(this, request, new BaseCallback() {
			@Override
			public void onStart() {
				if(refreshLayout!=null){
					refreshLayout.refreshComplete();
				}
				// Clearing the flag here allows a new pull again.
				loading = false;
				if (loadingDialog != null){
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(BaseResponse response) {
				final UnAgreeListBean bean = (UnAgreeListBean) response.getData();
				if(bean!=null && bean.unAgreeList!=null){
					// With a keyword, a new list is built holding only the matching entries.
					List<UserInfo> newApplicants = new ArrayList<>();
					if(TextUtils.isEmpty(keyword)){
						// With no keyword, the response's own list is used as it is.
						newApplicants = bean.unAgreeList;
					}else{
						for(UserInfo u:bean.unAgreeList){
							if(TextUtil.containsIgnoreCase(u.nick_name, keyword)){
								newApplicants.add(u);
							}
						}
					}
					// On the first load the result becomes applicants and is bound to a new
					// adapter.
					if (applicants == null) {
						applicants = newApplicants;
						adapter = new ApplicantAdapter(applicants);
						adapter.setActionListener(new ApplicantActionListener());
						recyclerView.setAdapter(adapter);
					} else {
						// Reconciles the two lists: with applicants [A,B] and a new result [B,C],
						// temp is [C] and is appended, giving [A,B,C]; temp2 is then [A] and is
						// removed, leaving [B,C]. removeAll compares with equals, and new entries
						// go to the end, so order can differ from the server's order.
						boolean dataChanged = false;
						List<UserInfo> temp = new ArrayList<UserInfo>(newApplicants);
						temp.removeAll(applicants);
						if(!temp.isEmpty()){
							applicants.addAll(temp);
							dataChanged = true;
						}
						List<UserInfo> temp2 = new ArrayList<UserInfo>(applicants);
						temp2.removeAll(newApplicants);
						if(!temp2.isEmpty()){
							applicants.removeAll(temp2);
							dataChanged = true;
						}
						// The adapter is notified only when something was added or removed.
						if(dataChanged){
							adapter.notifyDataSetChanged();
						}
					}
				}
				// Repeats the reset from onStart once the data has been applied.
				if(refreshLayout!=null){
					refreshLayout.refreshComplete();
				}
				loading = false;
			}
		});
		
	}
	
	/**
	 * Marks the load as a pull, so no dialog is shown and no second pull starts until onStart.
	 */
	private void refreshApplicants() {
		loading = true;
		loadApplicants();
	}
	
	/**
	 * Connects the adapter's row buttons to handleApplicantAction.
	 */
	private class ApplicantActionListener implements ApplicantAdapter.ActionListener {

		@Override
		public void onAgree(int position) {
			handleApplicantAction(position, true);
		}

		@Override
		public void onReject(int position) {
			handleApplicantAction(position, false);
		}
	}

	/**
	 * Overridden by the search-result subclass to use its own layout.
	 */
	protected int getLayoutId() {
		return R.layout.activity_pcs_applicant;
	}

	@Override
	protected void onSearch(String keyword) {
		Bundle extras = new Bundle();
		extras.putString("keyword", keyword);
		startActivity(new Intent(this, PCSApplicantSearchResultActivity.class).putExtras(extras));
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.title_activity_pcs_applicant);
	}

	protected void initViews() {
		// Created before loadApplicants runs, because that method calls showLoading on it without
		// a null check.
		loadingDialog = new ArsLoadingDialog();
		recyclerView = (RecyclerView) findView(R.id.list);
		refreshLayout = (PtrClassicFrameLayout) findView(R.id.ptr_frame);
		
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(this));
		
		if(refreshLayout!=null){
			refreshLayout.setLastUpdateTimeRelateObject(this);
			refreshLayout.setKeepHeaderWhenRefresh(true);
	        refreshLayout.setResistance(1.7f);
	        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
	        refreshLayout.setDurationToClose(200);
	        refreshLayout.setDurationToCloseHeader(1000);
	        refreshLayout.setPtrHandler(new PtrHandler() {
				@Override
				public void onRefreshBegin(PtrFrameLayout frame) {
					refreshApplicants();
				}

				@Override
				public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
					// A pull is refused while a load is running, and also unless the list is
					// scrolled to the top.
					return !loading && PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
				}
	        });
		}
		// The first load runs with loading false, so it shows the dialog.
		loadApplicants();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		if(getIntent().getExtras()!=null){
			// The default "" covers extras that are present but have no keyword; with no extras
			// the keyword stays null, and both mean no filter.
			keyword = getIntent().getExtras().getString("keyword", "");
		}
		initViews();
		
		// The subscription is kept so clearDisposables in onDestroy ends it, and events are
		// handled on the main thread.
		addDisposables(RxBus.getInstance().observe(PcsBindChangedEvent.class).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<PcsBindChangedEvent>() {
	                @Override
	                public void accept(PcsBindChangedEvent event) throws Exception {
	                    onPcsChanged(event);
	                }
	            }));
	}

	@Override
	protected void onDestroy() {
		// Stops bus events before the dialog is closed and the activity is destroyed.
		clearDisposables();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
}
