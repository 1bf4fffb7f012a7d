/*
 * A tab strip that sits over a ViewPager: it builds one equal-width tab per title in a horizontal
 * row and draws a thin indicator bar along the bottom. The indicator slides with page scrolls, and
 * the tab text turns dark for the selected page. Tapping a tab switches the pager. Tapping an icon
 * inside an icon tab also switches the pager, and if that tab's page is already showing, it
 * reports the indicator to an icon listener. setTabs or setIconTabs must run before any scroll or
 * click, because the layout math and the labels use the title array.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.util.UiUtil;

/**
 * the viewpager indicator
 */
public class LineTabsView extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Set by bindViewPager; while it is null, clicks do nothing.
     */
    private ViewPager viewPager;
    private ImageView indicator;
    private String[] tabTitles;
    /**
     * Parallel to iconResIds: the tab index iconPositions[j] shows the icon iconResIds[j].
     */
    private int[] iconPositions;
    private int[] iconResIds;
    private LinearLayout tabContainer;
    private int horizontalPadding;
    /**
     * One tab's width in pixels, computed from the screen width and the tab count. It stays 0
     * until updateIndicator runs.
     */
    private int tabWidth;
    private int indicatorHeight;
    private int iconPadding;
    /**
     * Public, and also settable through setOnIconclickListener.
     */
    public OnIconClickListener iconClickListener;

    public LineTabsView(Context context) {
        super(context);
        initViews(context);
    }

    public LineTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LineTabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        tabContainer = new LinearLayout(context);
        tabContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The tab row is added before the indicator, so the indicator is drawn on top of it.
        addView(tabContainer);

        indicator = new ImageView(getContext());
        indicatorHeight = UiUtil.dp2px(2.0F);
        horizontalPadding = UiUtil.dp2px(18.0F);
        iconPadding = UiUtil.dp2px(5.0F);
        addView(indicator);
        setIndicatorBackground(R.color.theme_blue);
    }

    private void updateIndicator() {
        // Needs at least one title. For example, a 1080 px screen with 3 tabs gives tabWidth 360.
        // The tabs fill the row by equal weight, so this matches their width only when the view
        // spans the screen.
        tabWidth = DeviceInfo.getScreenWidth(getContext()) / tabTitles.length;
        // The bar is inset by horizontalPadding on both sides. If the padding is 54 px, the bar is
        // 360 - 108 = 252 px wide and starts 54 px in.
        int indicatorWidth = tabWidth - horizontalPadding * 2;
        LayoutParams lp = new LayoutParams(indicatorWidth, indicatorHeight);
        lp.leftMargin = horizontalPadding;
        lp.addRule(ALIGN_PARENT_BOTTOM);
        indicator.setLayoutParams(lp);
    }

    public void setIndicatorBackground(int indicatorRes) {
        indicator.setBackgroundResource(indicatorRes);
    }

    public void moveIndicator(int index, float offset) {
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        // The offset between pages slides the bar in proportion. With index 1, offset 0.5,
        // tabWidth 360 and padding 54, the left margin is 54 + 360 * 1.5 = 594.
        lp.leftMargin = (int) (horizontalPadding + tabWidth * (index + offset));
        indicator.setLayoutParams(lp);
    }

    public void bindViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
    }

    /**
     * iconResIds must have at least as many entries as iconPositions, because an icon is read at
     * the index where its position matched.
     */
    public void setIconTabs(String[] titles, int[] iconPositions, int[] iconResIds) {
        this.tabTitles = titles;
        this.iconPositions = iconPositions;
        this.iconResIds = iconResIds;
        rebuildTabs();
        updateIndicator();
    }

    private void rebuildTabs() {
        // Old tabs are removed first, so calling this again replaces the row instead of appending
        // to it.
        tabContainer.removeAllViews();
        for (int i = 0; i < tabTitles.length; i++) {
            boolean iconHolded = false;
            if (iconPositions != null && iconPositions.length > 0) {
                if (iconResIds != null && iconResIds.length > 0) {
                    for (int j = 0; j < iconPositions.length; j++) {
                        // Only the first matching entry is used. A tab index that appears twice
                        // gets the icon of its first occurrence.
                        if (iconPositions[j] == i) {
                            tabContainer.addView(createIconTab(i, iconResIds[j]));
                            iconHolded = true;
                            break;
                        }
                    }
                }
            }
            if (!iconHolded) {
                tabContainer.addView(createTextTab(i));
            }
        }
    }

    private View createTextTab(int index) {
        RelativeLayout rl = new RelativeLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        rl.setLayoutParams(lp);
        // The view id is the tab index. onClick and highlightTab depend on this to map a view back
        // to its page.
        rl.setId(index);
        rl.setOnClickListener(this);
        rl.addView(createTabLabel(index));
        return rl;
    }


    private View createIconTab(int index, int iconRes) {
        RelativeLayout rl = new RelativeLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        rl.setLayoutParams(lp);
        rl.setId(index);
        rl.setOnClickListener(this);
        // The label is added before the icon so that it is child 0. highlightTab reads child 0 as
        // the label.
        rl.addView(createTabLabel(index));

        LayoutParams iconLp = new LayoutParams(UiUtil.dp2px(40.0F), UiUtil.dp2px(40.0F));
        iconLp.addRule(ALIGN_PARENT_RIGHT);
        iconLp.addRule(CENTER_VERTICAL);
        iconLp.rightMargin = iconPadding*2;
        ImageView iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(iconRes);
        iconView.setLayoutParams(iconLp);
        // Only icon views get a tag. onClick uses the tag to tell an icon tap apart from a tab
        // tap.
        iconView.setTag(index);
        iconView.setOnClickListener(this);
        rl.addView(iconView);
        return rl;
    }

    private TextView createTabLabel(int index) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(lp);
        label.setText(tabTitles[index]);
        label.setTextSize(14);
        label.setCompoundDrawablePadding(iconPadding);
        // Tab 0 starts dark on the assumption that the pager opens on page 0. Later changes go
        // through highlightTab.
        label.setTextColor(getContext().getResources().getColor(index == 0 ? R.color.text_black : R.color.text_gray));
        return label;
    }

    public void highlightTab(int index) {
        TextView label = null;
        // Every tab is repainted: the matching id gets the dark color and the rest get gray.
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            RelativeLayout tabView = (RelativeLayout) tabContainer.getChildAt(i);
            View child = tabView.getChildAt(0);
            if (child instanceof TextView) {
                label = (TextView) child;
            }
            boolean isTabSelected = tabView.getId() == index;
            if (isTabSelected && label != null) {
                label.setTextColor(getContext().getResources().getColor(R.color.text_black));
            } else if (label != null) {
                label.setTextColor(getContext().getResources().getColor(R.color.text_gray));
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tab containers have no tag, so they map to -1 and fall through to the id branch.
        int iconTab = v.getTag() == null ? -1 : (Integer) v.getTag();
        if (null != viewPager) {
            // The current page is read before switching. This lets the icon callback fire only
            // when the icon belongs to the page already showing, so the first tap only selects the
            // page.
            int previous = viewPager.getCurrentItem();
            if (iconTab != -1) {
                viewPager.setCurrentItem(iconTab);
                highlightTab(iconTab);
                if (iconClickListener != null && iconTab == previous) {
                    iconClickListener.onIconClick(indicator, indicator.getWidth(), iconTab);
                }
            } else {
                viewPager.setCurrentItem(id);
                highlightTab(id);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Forwards each scroll frame to move the indicator, so the bar follows a drag
        // continuously.
        moveIndicator(position, positionOffset);
    }

    @Override
    public void onPageSelected(int pos) {
        highlightTab(pos);
    }


    public void setOnIconclickListener(OnIconClickListener iconClickListener) {
        this.iconClickListener = iconClickListener;
    }

    public interface OnIconClickListener {
        void onIconClick(View indicator, final int width, int position);
    }

    public void setTabs(int... tabId) {
        String[] labels = new String[tabId.length];
        for (int i = 0; i < tabId.length; i++) {
            labels[i] = getResources().getString(tabId[i]);
        }
        setTabs(labels);
    }

    /**
     * Any icon positions from an earlier setIconTabs call are kept and are applied to the new
     * titles.
     */
    public void setTabs(String... tabTitles) {
        this.tabTitles = tabTitles;
        rebuildTabs();
        updateIndicator();
    }
}
