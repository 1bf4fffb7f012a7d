/*
 * Adds a hidden bar of five text buttons to the bottom of every layout set through setContentView,
 * and shows or hides it with a scale animation as a selection starts or ends. The five views are
 * kept in a fixed array whose order matches the five click hooks. Showing the bar makes every slot
 * visible again and hands the array to initActionButtons, so subclasses can relabel and trim it
 * each time. One shared listener routes clicks by view id to the matching hook, and inActionMode
 * is set and cleared by the action mode callbacks that drive the bar.
 */
package com.wellelia.cloud.activity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.ViewUtil;

/**
 * Base for screens that show a five-slot action bar along the bottom while items are selected.
 * The bar is laid over the bottom of the content; subclasses label the slots in
 * {@link #initActionButtons(TextView...)} and handle their clicks.
 */
public abstract class AbstractActionModeActivity extends BaseActivity {

    /**
     * True while a selection's action mode is open.
     */
    public boolean inActionMode = false;

    /**
     * Null until setContentView runs; show and hide return early while it is null.
     */
    private View bottomActionBar;
    private TextView[] actionButtons;
    /**
     * Tracks the last requested state, so repeated show or hide calls skip the animation and the
     * slot setup.
     */
    private boolean bottomActionBarVisible = false;
    private Animation showAnim;
    private Animation hideAnim;

    @Override
    public void setContentView(int layoutResID) {
        // The layout is attached first, so the bar appended to android.R.id.content afterwards is
        // drawn above it.
        super.setContentView(layoutResID);
        addBottomActionBar();
    }

    private void addBottomActionBar() {
        ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        // Inflated with content as parent only to get fitting layout params, without attaching; it
        // is added below with bottom gravity.
        bottomActionBar = LayoutInflater.from(this).inflate(R.layout.layout_action_mode_menu, content, false);
        bottomActionBar.setBackgroundColor(getResources().getColor(R.color.theme_purple));

        TextView action1 = findChildView(bottomActionBar, R.id.action_1);
        TextView action2 = findChildView(bottomActionBar, R.id.action_2);
        TextView action3 = findChildView(bottomActionBar, R.id.action_3);
        TextView action4 = findChildView(bottomActionBar, R.id.action_4);
        TextView action5 = findChildView(bottomActionBar, R.id.action_5);

        // One listener serves all five slots and dispatches by view id.
        View.OnClickListener listener = new ActionClickListener();
        action1.setOnClickListener(listener);
        action2.setOnClickListener(listener);
        action3.setOnClickListener(listener);
        action4.setOnClickListener(listener);
        action5.setOnClickListener(listener);
        ViewUtil.setSelectableBorderlessBackground(action1, action2, action3, action4, action5);

        // Full width with Gravity.BOTTOM pins the bar along the bottom edge of the content frame,
        // overlapping the layout rather than shrinking it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Starts GONE, so the screen looks unchanged until showBottomActionBar.
        bottomActionBar.setVisibility(View.GONE);
        content.addView(bottomActionBar, params);

        showAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scale_in);
        hideAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scale_out);

        // This order is what subclasses receive in initActionButtons: index 0 is action_1 and
        // onFirstActionClick, through index 4, action_5 and onFifthActionClick.
        actionButtons = new TextView[]{action1, action2, action3, action4, action5};
    }

    /**
     * Receives the five slots, action_1 to action_5, all visible, each time the bar is shown.
     * Subclasses label them and hide the ones they don't use.
     */
    protected void initActionButtons(TextView... views) {
    }

    /**
     * The slot handlers do nothing by default; subclasses override the ones they use.
     */
    protected void onFirstActionClick(View view) {
    }

    protected void onSecondActionClick(View view) {
    }

    protected void onThirdActionClick(View view) {
    }

    protected void onFourthActionClick(View view) {
    }

    protected void onFifthActionClick(View view) {
    }

    public void showBottomActionBar() {
        if (bottomActionBar == null) {
            return;
        }
        // The slots are set up and the show animation plays only when the bar goes from hidden to
        // visible.
        if (!bottomActionBarVisible) {
            // Slots hidden by an earlier initActionButtons call are made visible again before the
            // subclass sets them up for this selection.
            for (TextView button : actionButtons) {
                button.setVisibility(View.VISIBLE);
            }
            initActionButtons(actionButtons);
            bottomActionBar.startAnimation(showAnim);
        }
        // Visibility is set on every call, so a bar hidden some other way while the flag stayed
        // true is restored.
        bottomActionBar.setVisibility(View.VISIBLE);
        bottomActionBarVisible = true;
    }

    public void hideBottomActionBar() {
        if (bottomActionBar == null) {
            return;
        }
        // Only a real change from visible to hidden plays the animation; repeated hides just keep
        // the bar GONE.
        if (bottomActionBarVisible) {
            bottomActionBar.startAnimation(hideAnim);
        }
        bottomActionBar.setVisibility(View.GONE);
        bottomActionBarVisible = false;
    }

    public boolean isBottomActionBarVisible() {
        return bottomActionBarVisible;
    }

    private class ActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Ids other than the five slots are ignored.
            switch (v.getId()) {
                case R.id.action_1:
                    onFirstActionClick(v);
                    break;
                case R.id.action_2:
                    onSecondActionClick(v);
                    break;
                case R.id.action_3:
                    onThirdActionClick(v);
                    break;
                case R.id.action_4:
                    onFourthActionClick(v);
                    break;
                case R.id.action_5:
                    onFifthActionClick(v);
                    break;
                default:
                    break;
            }
        }
    }
}
