/*
 * ScrollView that reports its vertical scroll offset to one optional listener from computeScroll.
 * The framework calls computeScroll during drawing, so the listener may receive the same y several
 * times.
 */
package com.wellelia.cloud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView with onScrollListener
 * 
 */
public class ArsScrollView extends ScrollView {

	private OnScrollListener listener;
	
	public ArsScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ArsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArsScrollView(Context context) {
		super(context);
	}

	@Override
	public void computeScroll(){
		super.computeScroll();
		
		if(listener != null){
			listener.onScroll(getScrollY());
		}
	}
	
	/**
	 * Replaces any earlier listener; null stops the reports.
	 */
	public void setOnScrollListener(OnScrollListener listener){
		this.listener = listener;
	}
	
	public interface OnScrollListener{
		public void onScroll(int y);
	}
	
}
