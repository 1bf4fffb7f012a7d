/*
 * Shows the About screen: onCreate sets up the navigation bar, then initViews wires three rows to
 * onClick and fills the version label from the package manager. onClick picks the action by view
 * id. The agreement row opens ProtocolActivity, the grade row opens this package's store page, and
 * the recommend row only shows a toast.
 */
package com.wellelia.cloud.activity.mine;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.account.register.ProtocolActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.UiUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getNavigationBar().applyDefaultStyle();
		getNavigationBar().showBackButton();
		getNavigationBar().setTitleRes(R.string.about_us);
		initViews();
	}

	/**
	 *  添加控件
	 */
	private void initViews() {
		findView(R.id.userAgreementTv).setOnClickListener(this);
		findView(R.id.gradeApp).setOnClickListener(this);

		findView(R.id.recommendApp).setOnClickListener(this);
		// The label is filled from the versionName of this app's own package, e.g. "Version 2.1"
		// for versionName "2.1". If the lookup throws, the label keeps whatever text the layout
		// gave it.
		TextView versionTv = (TextView) findView(R.id.versionTv);
		PackageManager pm = getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			versionTv.setText(String.format("Version %s", info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.userAgreementTv:
				Intent intent = new Intent(this, ProtocolActivity.class);
				startActivity(intent);
				break;
			case R.id.gradeApp:
				try {
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
					// With NEW_TASK the store page starts in its own task rather than on top of
					// this screen's back stack.
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
					UiUtil.showShortToastRes(R.string.grade_app_error);
				}
				break;
			case R.id.recommendApp:
				UiUtil.showShortToast("我是星辰自来水");
				break;
			default:
				break;
		}
	}
}
