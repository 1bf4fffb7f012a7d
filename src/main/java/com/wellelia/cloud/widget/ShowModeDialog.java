/*
 * A full-area overlay with one switch button that flips the stored file show mode between two
 * values. Showing the overlay refreshes the button label from AccountPreferences and takes focus.
 * A tap on the switch hides the overlay, saves the other mode, updates the label and notifies the
 * listener. A tap anywhere else, or the back key while visible, only hides it.
 * setOnShowModeChangeListener must be called before the switch can be tapped.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.ViewUtil;

/**
 * ShowMode Dialog.
 */
public class ShowModeDialog extends RelativeLayout {
    /**
     * Set by applyHighlight and never read within this class.
     */
    private boolean highlighted;
    private TextView switchView;
    private OnShowModeChangeListener modeChangeListener;

    public interface OnShowModeChangeListener {
        void onModeChanged();
    }

    public ShowModeDialog(Context context) {
        super(context);
        initView();
    }

    public ShowModeDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ShowModeDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int current = AccountPreferences.getInstance().getFileShowBy();
            // toggle between the two show modes
            int newShowMode = current == 16385 ? 16386 : 16385;
            // The overlay is hidden before the preference is saved and the listener is called, so
            // the listener sees it already gone.
            hide();
            AccountPreferences.getInstance().setFileShowBy(newShowMode);
            updateLabel(newShowMode);
            modeChangeListener.onModeChanged();
        }
    };

    private void updateLabel(int showby) {
        // 16385 shows the sort_mode_grid label. Every other value shows sort_mode_list.
        switchView.setText(showby == 16385 ? R.string.sort_mode_grid : R.string.sort_mode_list);
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_show_mode_frame, this);
        setBackgroundResource(R.color.bg_black_transparent);
        // The view must be focusable for requestFocus in show to work, and it needs focus to
        // receive the back key in dispatchKeyEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);
        switchView = (TextView) findViewById(R.id.show_mode_switch);
        switchView.setOnClickListener(switchClickListener);
        ViewUtil.setSelectableBackground(switchView);
        // This listener is on the overlay itself, so a touch on the dimmed area closes it. The
        // switch has its own click listener and handles its own taps.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hide();
                // Returning true consumes the touch so that it does not reach views behind the
                // overlay.
                return true;
            }
        });
    }


    public void applyHighlight() {
        highlighted = true;
        switchView.setTextColor(getResources().getColor(R.color.theme_purple));
        switchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_mode_purple, 0, 0, 0);
    }

    public void toggle() {
        if (this.getVisibility() == View.GONE) {
            show();
        } else {
            hide();
        }
    }

    public void show() {
        // Does nothing unless the overlay is GONE. A view that is INVISIBLE is not shown by this
        // method.
        if (this.getVisibility() == GONE) {
            updateLabel(AccountPreferences.getInstance().getFileShowBy());
            this.setVisibility(VISIBLE);
            requestFocus();
        }
    }

    /**
     * Returns whether the overlay was visible and got hidden, so callers can tell whether a back
     * press or tap was used up.
     */
    public boolean hide() {
        if (this.getVisibility() == VISIBLE) {
            clearFocus();
            this.setVisibility(GONE);
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed only while the overlay is visible. Otherwise the key goes through
        // normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (getVisibility() == View.VISIBLE) {
                hide();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnShowModeChangeListener(OnShowModeChangeListener modeChangedListener) {
        this.modeChangeListener = modeChangedListener;
    }

}
