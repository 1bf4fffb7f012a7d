/*
 * Hosts four tabs (all, day, month and year) and swaps their child fragments inside
 * R.id.container; each child is created from its class name using this fragment's own arguments. A
 * tab click tells the host activity, and the three date tabs also post a DateTabSelectedEvent. The
 * clicked tab is then whitened and disabled while the others are re-enabled. Finally the current
 * child is hidden and the chosen one is shown or added. currentTag holds the visible child's class
 * name; it is saved in the instance state and restored in onCreate, so a recreated fragment reuses
 * the right child.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractTimeLineActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.DateTabSelectedEvent;
import com.wellelia.cloud.fragment.BaseFragment;

public class TimeLineFragment extends BaseFragment implements View.OnClickListener {

    private TextView tabAll;
    private TextView tabDay;
    private TextView tabMonth;
    private TextView tabYear;
    /**
     * Class name of the visible child, used both as its fragment tag and as the class to
     * instantiate; null until onViewReady or a restore sets it.
     */
    private String currentTag;

    private void disableTab(TextView tab) {
        // A color int of -1 is 0xFFFFFFFF, which is opaque white.
        tab.setTextColor(-1);
        tab.setEnabled(false);
    }

    private void showTabFragment(String tag) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction ft = childFragmentManager.beginTransaction();

        // The previous child is hidden rather than removed, so its view state and loaded list
        // survive tab switches.
        if (currentTag != null) {
            Fragment current = childFragmentManager.findFragmentByTag(currentTag);
            if (current != null) {
                ft.hide(current);
            }
        }

        Fragment next = childFragmentManager.findFragmentByTag(tag);
        if (next == null) {
            // A tab opened for the first time is built from its class name, with the same
            // arguments bundle this fragment received.
            Fragment f = Fragment.instantiate(getBaseActivity(), tag, getArguments());
            ft.add(R.id.container, f, tag);
        } else {
            ft.show(next);
        }

        // If commit throws, for example after the state has been saved, the error is only logged
        // and currentTag keeps naming the child that is still visible.
        try {
            ft.commit();
            // The transaction runs right away, so the switch is complete before currentTag is
            // updated.
            childFragmentManager.executePendingTransactions();
            currentTag = tag;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableTabs(TextView... textViews) {
        int color = getBaseActivity().getResources().getColor(R.color.text_black);
        for (TextView tv : textViews) {
            tv.setTextColor(color);
            tv.setEnabled(true);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_time_line, container, false);
    }

    @Override
    public void onViewReady() {
        tabAll = (TextView) findView(R.id.tab_all);
        tabDay = (TextView) findView(R.id.tab_day);
        tabMonth = (TextView) findView(R.id.tab_month);
        tabYear = (TextView) findView(R.id.tab_year);

        // The extra is present when the screen was opened from a shared source
        // (TimeLineDayFragment adds it only for fromSource 2).
        if (getActivity().getIntent().hasExtra("searchThemeColor")) {
            tabAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_tab_timeline_left_purple));
            tabDay.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_tab_timeline_purple));
            tabMonth.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_tab_timeline_purple));
            tabYear.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_tab_timeline_right_purple));
        }

        tabAll.setOnClickListener(this);
        tabDay.setOnClickListener(this);
        tabMonth.setOnClickListener(this);
        tabYear.setOnClickListener(this);

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // The instance is created every time but is used only when the current tag names the all
        // tab and no child exists yet.
        TimeLineAllFragment f = new TimeLineAllFragment();
        f.setArguments(getArguments());
        // On first creation the all tab is the default; after a restore, currentTag already holds
        // the tag saved in the instance state.
        if (TextUtils.isEmpty(currentTag)) {
            currentTag = TimeLineAllFragment.class.getName();
        }
        // A child already restored under the tag is kept; a missing one is created from the tag.
        if (childFragmentManager.findFragmentByTag(currentTag) == null) {
            Fragment next = TimeLineAllFragment.class.getName().equals(currentTag)
                    ? f : Fragment.instantiate(getBaseActivity(), currentTag, getArguments());
            // Only a missing child is added, so one restored by the child FragmentManager is not
            // duplicated; when nothing is added, the commit applies no change.
            transaction.add(R.id.container, next, currentTag);
        }
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        // Stays null for any other view id, in which case no child is switched.
        Class<? extends Fragment> tagClazz = null;

        switch (v.getId()) {
            case R.id.tab_all:
                ((AbstractTimeLineActivity) getActivity()).onAllTabSelected();
                disableTab(tabAll);
                enableTabs(tabDay, tabMonth, tabYear);
                tagClazz = TimeLineAllFragment.class;
                break;
            case R.id.tab_day:
                // Only the three date tabs post this event and call onDateTabSelected; the all tab
                // calls onAllTabSelected instead.
                RxBus.getInstance().post(new DateTabSelectedEvent());
                ((AbstractTimeLineActivity)getActivity()).onDateTabSelected();
                disableTab(tabDay);
                enableTabs(tabAll, tabMonth, tabYear);
                tagClazz = TimeLineDayFragment.class;
                break;
            case R.id.tab_month:
                RxBus.getInstance().post(new DateTabSelectedEvent());
                ((AbstractTimeLineActivity)getActivity()).onDateTabSelected();
                disableTab(tabMonth);
                enableTabs(tabAll, tabDay, tabYear);
                tagClazz = TimeLineMonthFragment.class;
                break;
            case R.id.tab_year:
                RxBus.getInstance().post(new DateTabSelectedEvent());
                ((AbstractTimeLineActivity)getActivity()).onDateTabSelected();
                disableTab(tabYear);
                enableTabs(tabAll, tabDay, tabMonth);
                tagClazz = TimeLineYearFragment.class;
                break;
        }
        if (tagClazz != null) {
            showTabFragment(tagClazz.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android runs onCreate before creating the view, so currentTag is restored before the tab
        // setup reads it.
        if (savedInstanceState != null) {
            currentTag = savedInstanceState.getString("current_tag");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when no tab was ever set up, and in that case the next onViewReady
        // falls back to the all tab.
        if (currentTag != null) {
            outState.putString("current_tag", currentTag);
        }
    }
}
