/*
 * Lets the user pick a gender from three rows. The "gender" extra uses 0 for unknown, 1 for male
 * and 2 for female, and its value marks the current row with a check icon. Tapping any row returns
 * the matching code in the "gender" extra with RESULT_OK and closes the screen. This screen only
 * reports the choice; it sends nothing itself.
 */
package com.wellelia.cloud.activity.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.ViewUtil;

public class EditGenderActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_gender);
		getNavigationBar().applyDefaultStyle();
		getNavigationBar().showBackButton();
		getNavigationBar().setTitleRes(R.string.choice_gender);
		initViews();
	}

	/**
	 *  添加控件和点击事件
	 */
	private void initViews() {
		TextView boyTv = (TextView) findView(R.id.male_tv);
		TextView femaleTv = (TextView) findView(R.id.female_tv);
		TextView unknownTv = (TextView) findView(R.id.unknown_tv);
		// 0: 未知, 1: 男, 2: 女
		int currentGender = getIntent().getIntExtra("gender", 0);
		switch (currentGender) {
			case 1:
				// The check icon goes in the right-hand drawable slot only; the other slots are
				// cleared with 0.
				boyTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_blue, 0);
				break;
			case 2:
				femaleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_blue, 0);
				break;
			case 0:
				unknownTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_blue, 0);
				break;
			default:
				break;
		}
		boyTv.setOnClickListener(this);
		femaleTv.setOnClickListener(this);
		unknownTv.setOnClickListener(this);
		ViewUtil.setSelectableBackground(boyTv, femaleTv, unknownTv);
	}

	@Override
	public void onClick(View view) {
		// Only the three rows have this listener, so one of the three cases always puts a gender
		// into the intent.
		Intent intent = new Intent();
		switch (view.getId()) {
			case R.id.male_tv:
				intent.putExtra("gender", 1);
				break;
			case R.id.female_tv:
				intent.putExtra("gender", 2);
				break;
			case R.id.unknown_tv:
				intent.putExtra("gender", 0);
				break;
			default:
				break;
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
