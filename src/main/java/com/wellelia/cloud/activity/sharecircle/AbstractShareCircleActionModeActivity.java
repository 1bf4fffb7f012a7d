/*
 * Base activity that appends a five-button action bar to the bottom of a subclass layout and shows
 * it while a multi-selection mode is active. setContentView(int) checks that the layout root is a
 * RelativeLayout, loads the show and hide animations, and adds the bar. The nested
 * ActionModeCallback drives a support ActionMode over a MultiChoiceRecyclerView. Its
 * onPrepareActionMode shows the bar and sets inActionMode, and onDestroyActionMode hides it and
 * clears the flag. Subclasses label the buttons through setActionItems and react through the
 * onActionNClick hooks.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractSearchActivity;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

public abstract class AbstractShareCircleActionModeActivity extends AbstractSearchActivity {
    /**
     * Set true in onPrepareActionMode and false in onDestroyActionMode, so other code can tell
     * whether selection mode is on.
     */
    public boolean inActionMode = false;

    private View actionBar;
    /**
     * Lets showActionMode skip rebinding the buttons and replaying the show animation when the bar
     * is already up.
     */
    private boolean actionBarVisible = false;
    private Animation showAnim;
    private Animation hideAnim;

    private void addActionBar(RelativeLayout rootView) {
        // Inflating with rootView as the parent but without attaching gives
        // RelativeLayout.LayoutParams, which the cast below relies on before the bar is pinned to
        // the parent's bottom.
        actionBar = LayoutInflater.from(getContext()).inflate(R.layout.layout_action_mode_menu, rootView, false);
        actionBar.setBackgroundColor(getResources().getColor(R.color.theme_purple));
        TextView action_1 = findChildView(actionBar, R.id.action_1);
        TextView action_2 = findChildView(actionBar, R.id.action_2);
        TextView action_3 = findChildView(actionBar, R.id.action_3);
        TextView action_4 = findChildView(actionBar, R.id.action_4);
        TextView action_5 = findChildView(actionBar, R.id.action_5);

        // One listener serves all five buttons and dispatches by view id.
        ActionClickListener listener = new ActionClickListener();

        action_1.setOnClickListener(listener);
        action_2.setOnClickListener(listener);
        action_3.setOnClickListener(listener);
        action_4.setOnClickListener(listener);
        action_5.setOnClickListener(listener);

        ViewUtil.setSelectableBorderlessBackground(action_1, action_2, action_3, action_4, action_5);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionBar.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        actionBar.setLayoutParams(params);
        rootView.addView(actionBar);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View rootView = ((ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        if (!(rootView instanceof RelativeLayout)) {
            throw new IllegalStateException("root view is not RelativeLayout!");
        }

        showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_scale_in);
        hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_scale_out);

        addActionBar((RelativeLayout) rootView);
    }

    /**
     * Called each time the bar goes from hidden to shown. All five buttons are set VISIBLE just
     * before, so any visibility change the subclass made last time does not carry over.
     */
    protected abstract void setActionItems(TextView... items);

    /**
     * The five click hooks are empty by default; a subclass overrides only those it uses.
     */
    protected void onAction1Click(View view) {

    }

    protected void onAction2Click(View view) {

    }

    protected void onAction3Click(View view) {

    }

    protected void onAction4Click(View view) {

    }

    protected void onAction5Click(View view) {

    }

    protected void showActionMode() {
        // Only a hidden-to-shown change rebinds the items and animates; the visibility and the
        // flag are set on every call.
        if (!actionBarVisible) {
            TextView action_1 = findChildView(actionBar, R.id.action_1);
            TextView action_2 = findChildView(actionBar, R.id.action_2);
            TextView action_3 = findChildView(actionBar, R.id.action_3);
            TextView action_4 = findChildView(actionBar, R.id.action_4);
            TextView action_5 = findChildView(actionBar, R.id.action_5);
            action_1.setVisibility(View.VISIBLE);
            action_2.setVisibility(View.VISIBLE);
            action_3.setVisibility(View.VISIBLE);
            action_4.setVisibility(View.VISIBLE);
            action_5.setVisibility(View.VISIBLE);
            setActionItems(action_1, action_2, action_3, action_4, action_5);

            actionBar.startAnimation(showAnim);
        }
        actionBar.setVisibility(View.VISIBLE);
        actionBarVisible = true;
    }

    protected void hideActionMode() {
        // There is no visibility guard, so the hide animation plays on every call.
        actionBar.startAnimation(hideAnim);
        actionBar.setVisibility(View.GONE);
        actionBarVisible = false;
    }

    /**
     * The callback keeps the custom title bar in step with the selection: each check change
     * refreshes the "chosen" count and the select-all label. The back button finishes the mode.
     */
    public static abstract class ActionModeCallback implements View.OnClickListener, MultiChoiceRecyclerView.ChoiceListener {
        private ActionMode actionMode;
        private ImageView backButton;
        private TextView titleView;
        private TextView choiceButton;
        protected MultiChoiceRecyclerView recyclerView;

        public ActionModeCallback(MultiChoiceRecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Supplies the host activity, used for inflating views, getting strings and toggling the
         * bottom bar.
         */
        protected abstract AbstractShareCircleActionModeActivity getActivity();

        @Override
        public void onItemCheckedStateChanged(int pos, boolean checked) {
            updateTitle();
            updateSelectAllText();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            getActivity().hideActionMode();
            getActivity().inActionMode = false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Keeps the mode so finishActionMode can end it later. The custom view shows the
            // current selected count through the has_choosed format.
            this.actionMode = mode;
            View root = getActivity().inflateView(R.layout.list_multi_select_actionbar);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.findViewById(R.id.multi_select_root).setBackgroundColor(getActivity().getResources().getColor(R.color.theme_purple));

            titleView = getActivity().findChildView(root, R.id.title);
            backButton = getActivity().findChildView(root, R.id.back_btn);
            choiceButton = getActivity().findChildView(root, R.id.choice_btn);

            titleView.setText(String.format(getActivity().getString(R.string.has_choosed), recyclerView.getSelectedPositions().size()));

            backButton.setOnClickListener(this);
            choiceButton.setOnClickListener(this);

            ViewUtil.setSelectableBorderlessBackground(backButton, choiceButton);
            mode.setCustomView(root);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No menu items are used; clicks are handled by the custom view and the bottom bar.
            return true;
        }

        public void updateSelectAllText() {
            // The label depends on the selected count compared with the adapter's count(): 3 of 3
            // shows deselect-all, and 2 of 3 shows select-all; an empty list (0 of 0) shows
            // deselect-all. The adapter must be a SelectableRecyclerAdapter, or the cast throws.
            if (recyclerView.getSelectedPositions().size() == ((SelectableRecyclerAdapter) recyclerView.getAdapter()).count()) {
                choiceButton.setText(R.string.action_deselect_all);
            } else {
                choiceButton.setText(R.string.action_select_all);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            getActivity().showActionMode();
            getActivity().inActionMode = true;
            return true;
        }

        public void finishActionMode() {
            // actionMode is null until onCreateActionMode runs. Finishing the mode leads to
            // onDestroyActionMode, which hides the bottom bar.
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        private void selectAllItems() {
            recyclerView.selectAll();
        }

        private void deselectAllItems() {
            recyclerView.deselectAll();
        }

        private void updateTitle() {
            titleView.setText(String.format(getActivity().getString(R.string.has_choosed), recyclerView.getSelectedPositions().size()));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_btn:
                    finishActionMode();
                    break;
                case R.id.choice_btn:
                    // The same all-selected test as updateSelectAllText decides the toggle: a full
                    // selection is cleared, and anything less selects every item. The label is
                    // then refreshed.
                    if (recyclerView.getSelectedPositions().size() == ((SelectableRecyclerAdapter) recyclerView.getAdapter()).count()) {
                        deselectAllItems();
                    } else {
                        selectAllItems();
                        updateTitle();
                    }
                    updateSelectAllText();
                    break;
            }
        }
    }

    /**
     * Routes each bottom bar button to its numbered hook by view id.
     */
    private class ActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_1:
                    onAction1Click(v);
                    break;
                case R.id.action_2:
                    onAction2Click(v);
                    break;
                case R.id.action_3:
                    onAction3Click(v);
                    break;
                case R.id.action_4:
                    onAction4Click(v);
                    break;
                case R.id.action_5:
                    onAction5Click(v);
                    break;
            }
        }
    }
}
