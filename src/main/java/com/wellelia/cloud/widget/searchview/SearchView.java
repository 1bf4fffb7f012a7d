/*
 * Provides a search bar overlay that inflates its own layout with an edit field and a cancel
 * button, and is opened or closed by switching its visibility. show() makes it visible and then,
 * after a short delay, focuses the field and forces the soft keyboard up. hide() dismisses the
 * keyboard, clears the text and sets the bar GONE. The keyboard's search action, the cancel
 * button, the back key while visible and a touch on the bar itself all lead to hide(); the search
 * action first passes non-blank text to the submit listener.
 */
package com.wellelia.cloud.widget.searchview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

/**
 * SearchView
 */
public class SearchView extends RelativeLayout {
    private EditText          searchEdit;
    private TextView          cancelButton;
    private OnSearchSubmitListener    submitListener;
    private OnSearchTextChangedListener textChangedListener;

    public SearchView(Context context) {
        super(context);
        initViews();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    public SearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void submit(String text) {
        // Blank or whitespace-only input only shows a toast and leaves the bar open; otherwise the
        // untrimmed text goes to the listener, so "  abc " arrives with its spaces.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            UiUtil.showShortToast("请输入搜索关键字");
        } else {
            if (null != submitListener) {
                submitListener.onSearchSubmit(text);
            }
            hide();
        }
    }

    private void initViews() {
        // Inflating into this view attaches the layout as its children, so the findViewById calls
        // below search inside it.
        inflate(getContext(), R.layout.layout_search_view, this);//添加xml布局
        searchEdit = (EditText) findViewById(R.id.search_view_edit);
        cancelButton = (TextView) findViewById(R.id.search_view_cancel_btn);

        searchEdit.setOnEditorActionListener(new EditorActionHandler());
        searchEdit.addTextChangedListener(new TextChangedWatcher());
        cancelButton.setOnClickListener(new CancelClickListener());
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.setFocusable(true);
        setOnTouchListener(new TouchHandler());

        ViewUtil.setSelectableBorderlessBackground(cancelButton);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // View.setElevation exists only from Lollipop on, hence the version check.
            setElevation(9);
        }
        setThemeColor(0xff007ee6);
    }

    /**
     * 设置主题颜色
     *
     * @param themeColor 颜色值
     */
    public void setThemeColor(int themeColor) {
        final GradientDrawable drawable;
        // The shadow view gets a top-to-bottom gradient running from a color derived from
        // themeColor to the second constant; calling this again replaces both it and the cancel
        // text color.
        int[] btColors = new int[]{themeColor - 0x9b000000, 0xffffff};
        drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, btColors);

        cancelButton.setTextColor(themeColor);
        findViewById(R.id.search_view_shadow).setBackgroundDrawable(drawable);
    }

    /**
     * 使SearchView可见
     */
    public void show() {
        // Only a GONE bar is opened; calling show() while it is already visible or INVISIBLE does
        // nothing.
        if (getVisibility() == GONE) {
            setVisibility(VISIBLE);
            // Focus and keyboard requests run 200 ms later on the view's message queue, after this
            // call has returned and the bar is visible.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger2.d("searchView---打开键盘");
                    searchEdit.requestFocus();

                    InputMethodManager inputMethodManager = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                    // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
                    // hide() does through hideSoftInputFromWindow.
                    inputMethodManager.toggleSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }, 200);
        }
    }

    /**
     * 使SearchView隐藏
     */
    public void hide() {
        // Acting only while VISIBLE turns repeated calls from submit, cancel, back or touch into
        // no-ops once the bar is GONE.
        if (getVisibility() == VISIBLE) {
            Logger2.d("searchView---隐藏键盘");
            InputMethodManager inputMethodManager = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

            // Clearing the text goes through TextChangedWatcher, so the text-changed listener is
            // called with an empty string as the bar closes.
            searchEdit.setText("");
            searchEdit.clearFocus();
            clearFocus();
            setVisibility(GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While visible, back hides the bar and is consumed; as hide() sets GONE, later back
        // events such as the matching key-up fall through to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getVisibility() == View.VISIBLE) {//拦截返回事件
            hide();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private class EditorActionHandler implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submit(searchEdit.getText().toString());
                return true;
            }
            return false;
        }
    }

    private class CancelClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The ID check limits hiding to the cancel button, the only view this listener is
            // attached to.
            if (v.getId() == R.id.search_view_cancel_btn) {
                hide();
            }
        }
    }

    public void setOnSearchSubmitListener(OnSearchSubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    public void setOnSearchTextChangedListener(OnSearchTextChangedListener listener) {
        textChangedListener = listener;
    }

    public void setSearchHint(int resId) {
        searchEdit.setHint(resId);
    }

    public void setSearchHint(String hint) {
        searchEdit.setHint(hint);
    }

    public void setSearchText(int resId) {
        searchEdit.setText(resId);
    }

    public void setSearchText(String text) {
        searchEdit.setText(text);
    }

    public interface OnSearchSubmitListener {
        /**
         * 搜索按钮按下回调，搜索框在此回调后会关闭。
         *
         * @param string 搜索框原文
         */
        public void onSearchSubmit(String string);
    }

    public interface OnSearchTextChangedListener {
        /**
         * 搜索条文字有变化时的监听回调
         *
         * @param string 搜索框原文
         */
        public void onSearchTextChanged(String string);
    }


    /**
     * 触摸时隐藏搜索框
     */
    private class TouchHandler implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            //强关
            hide();
            // Every touch that reaches the bar itself closes it and is consumed, so the layout's
            // own touch handling never sees it.
            return true;
        }
    }

    private class TextChangedWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null != textChangedListener) {
                // Runs after each edit, including setSearchText calls and the clearing done by
                // hide().
                textChangedListener.onSearchTextChanged(s.toString());
            }
        }
    }
}
