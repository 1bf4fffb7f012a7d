/*
 * Shows a three-page onboarding pager with a row of dots and a separate highlight dot that slides
 * with the swipe. initViews builds the dots and measures their spacing after the first layout.
 * onPageScrolled uses that spacing to place the highlight and hides the dots on the last page,
 * where onPageSelected fades in the start button. Tapping it saves the current version in
 * preferences, opens LoginActivity and closes the guide.
 */
package com.wellelia.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	private LinearLayout pointGroup;
	private View selectPoint;
	private Button startButton;
	/**
	 * Pixel distance between the left edges of neighbouring dots; it stays 0 until the first
	 * layout pass.
	 */
	private int pointSpacing;
	private AlphaAnimation fadeInAnimation;
	
	private void initFadeInAnimation() {
		// Fades the start button from transparent to opaque over one second.
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(1000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);
		
		setTranslucentStatusBar();
		
		initFadeInAnimation();
		
		initViews();
	}
	
	private int[] guideImages = new int[] {
			R.drawable.guide_1,
			R.drawable.guide_2,
			R.drawable.guide_3
	};
	
	private void initViews() {

		ViewPager guideVP = (ViewPager) findViewById(R.id.vp_guide);
		
		startButton = (Button) findViewById(R.id.btn_guide_start_experience);

		pointGroup = (LinearLayout) findViewById(R.id.ll_guide_point_group);

		selectPoint = findViewById(R.id.select_point);

		ViewUtil.setSelectableBackground(startButton);
		
		initPointViews();

		guideVP.setAdapter(new PageAdapter());

		guideVP.setOnPageChangeListener(this);

		startButton.setOnClickListener(this);

		selectPoint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// 先移除这个OnGlobalLayoutListener,避免重复调用
				selectPoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Left-edge difference of the first two dots, which is 8dp of width plus the 8dp
				// margin, or 16dp; this needs at least two dots.
				pointSpacing = pointGroup.getChildAt(1).getLeft() - pointGroup.getChildAt(0).getLeft();
			}
		});
	}
	
	private void initPointViews() {
		
		int size = UiUtil.dp2px(8);
		
		for (int i = 0; i < guideImages.length; i++) {
			
			View pointView = new View(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			
			// Every dot after the first gets a left margin equal to its size, so the dots are 8dp
			// wide with 8dp gaps.
			if (i != 0) {
				lp.leftMargin = size;
			}
			pointView.setLayoutParams(lp);
			pointView.setBackgroundResource(R.drawable.point_normal);

			pointGroup.addView(pointView);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		// position is the page at the left edge of the scroll; on the last page the dot row and
		// highlight are hidden, and they are shown again when scrolling back.
		if (position == guideImages.length - 1) {
			if (pointGroup.isShown()) {
				pointGroup.setVisibility(View.GONE);
				selectPoint.setVisibility(View.GONE);
			}
		} else {
			if (!pointGroup.isShown()) {
				pointGroup.setVisibility(View.VISIBLE);
				selectPoint.setVisibility(View.VISIBLE);
			}
		}
		
		// The highlight offset grows linearly with the swipe: halfway from page 0 to page 1 gives
		// 0.5 × 16dp = 8dp.
		int offset = (int) (pointSpacing * (position + positionOffset));

		// The highlight's parent is a RelativeLayout, so its position is set through that layout's
		// margin params.
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) selectPoint.getLayoutParams();
		lp.leftMargin = offset;

		selectPoint.setLayoutParams(lp);
	}

	@Override
	public void onPageSelected(int position) {
		if (position == guideImages.length - 1) {

			// The animation starts as the button becomes visible, so it appears faded in rather
			// than at once.
			startButton.startAnimation(fadeInAnimation);
			startButton.setVisibility(View.VISIBLE);
		} else {
			startButton.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onClick(View v) {
		AppPreferences.getInstance().saveLastVersion();

		startActivity(new Intent(this, LoginActivity.class));
		
		// Finishing removes the guide, so Back from the login screen does not return here.
		finish();
	}

	class PageAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		
		public PageAdapter() {
			inflater = LayoutInflater.from(GuideActivity.this);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getCount() {
			return guideImages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Inflated without attaching and then added by hand; the view itself is the page key
			// checked by isViewFromObject.
			View view = inflater.inflate(R.layout.page_guide, container, false);
			
			container.addView(view);
			ImageView image = (ImageView) view.findViewById(R.id.imageView);
			image.setImageResource(guideImages[position]);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);
		}
	}
}
