/*
 * Wraps the view given to the constructor as a title bar. It either finds the buttons an inflated
 * layout already has or builds the whole bar in code inside that view. After that it only toggles
 * visibility, text, icons, listeners and colours on the views it holds. Every public method reads
 * these cached fields, so both construction paths must leave each one non-null. The long tail of
 * methods are other names that forward to the core show, hide, reset, style, title, loading and
 * button calls.
 */
package com.wellelia.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;

/**
 * The title bar at the top of a screen (the view with id navigation_bar): a back button and a
 * text button on the left, the title with an arrow and a loading indicator in the middle
 * (nav_title_layout), and a text button (rightTvBtn) and two icon buttons (rightBtn1, rightBtn2) on
 * the right. Click listeners receive these views, so a screen can tell them apart by id.
 */
public class NavBar {

    /**
     * Chooses the background and foreground colours in setStyle; DEFAULT is the blue theme colour
     * with white text.
     */
    public enum NavStyle {
        DEFAULT, GRAY, WHITE, PURPLE
    }

    private final View root;
    private final Context context;

    /**
     * All view fields are set once, by bindViews or buildViews, and reused by every later call.
     */
    private ImageView backButton;
    private ImageView leftIconButton;
    private TextView leftTextButton;
    private LinearLayout titleLayout;
    private TextView titleView;
    private ImageView titleArrow;
    private ProgressBar loadingView;
    private TextView rightTextButton;
    private ImageView rightButton1;
    private ImageView rightButton2;
    private View titleLine;
    private TextView localBadge;

    /**
     * In the layout case root must contain nav_title_layout; in the build case it must be a
     * ViewGroup, because buildViews casts it.
     */
    public NavBar(View root) {
        this.root = root;
        this.context = root.getContext();
        // Whether rightTvBtn exists decides if the layout supplies the buttons. Only the built
        // path applies the blue style here, so a layout-based bar keeps its own colours until a
        // style call.
        if (root.findViewById(R.id.rightTvBtn) != null) {
            bindViews();
        } else {
            buildViews((ViewGroup) root);
            applyDefaultStyle();
        }
    }

    /**
     * Takes the buttons and the title from the bar's layout, and adds the title arrow and the
     * loading indicator beside the title.
     */
    private void bindViews() {
        backButton = root.findViewById(R.id.leftBtn1);
        leftIconButton = root.findViewById(R.id.leftBtn2);
        leftTextButton = root.findViewById(R.id.leftTvBtn);
        rightTextButton = root.findViewById(R.id.rightTvBtn);
        rightButton1 = root.findViewById(R.id.rightBtn1);
        rightButton2 = root.findViewById(R.id.rightBtn2);
        titleLayout = root.findViewById(R.id.nav_title_layout);
        // The first TextView child becomes the title. If the layout has none, a plain 18sp one is
        // appended so that setTitle always has a target.
        for (int i = 0; i < titleLayout.getChildCount(); i++) {
            if (titleLayout.getChildAt(i) instanceof TextView) {
                titleView = (TextView) titleLayout.getChildAt(i);
                break;
            }
        }
        if (titleView == null) {
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleLayout.addView(titleView);
        }
        // The arrow, loading indicator and local badge are appended after the layout's own
        // children, so they sit right of the title in that order.
        titleArrow = new ImageView(context);
        titleArrow.setImageResource(R.drawable.ic_arrow_down_blue);
        titleArrow.setVisibility(View.GONE);
        titleLayout.addView(titleArrow);
        loadingView = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        loadingView.setVisibility(View.GONE);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(dp(18), dp(18));
        loadingParams.leftMargin = dp(6);
        titleLayout.addView(loadingView, loadingParams);
        addLocalBadge();
        // The layout has no room for a bottom line; this one stays detached.
        titleLine = new View(context);
    }

    private void buildViews(ViewGroup parent) {
        // The built bar is a RelativeLayout with the left group pinned left, the title centred,
        // the right group pinned right and the divider along the bottom.
        RelativeLayout bar = new RelativeLayout(context);
        int padding = dp(12);

        LinearLayout left = new LinearLayout(context);
        left.setOrientation(LinearLayout.HORIZONTAL);
        left.setGravity(Gravity.CENTER_VERTICAL);
        // Back, icon and text are added in that order, so the back arrow is leftmost. All three
        // start GONE, from newIcon and newText.
        backButton = newIcon(R.id.leftBtn1);
        backButton.setImageResource(resolveBackIcon());
        leftIconButton = newIcon(R.id.leftBtn2);
        leftTextButton = newText(R.id.leftTvBtn, padding);
        left.addView(backButton);
        left.addView(leftIconButton);
        left.addView(leftTextButton);
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bar.addView(left, leftParams);

        titleLayout = new LinearLayout(context);
        titleLayout.setId(R.id.nav_title_layout);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A long title stays on one line of at most 220dp, with the ellipsis in the middle so both
        // ends of the text stay visible.
        titleView.setSingleLine(true);
        titleView.setMaxWidth(dp(220));
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        titleArrow = new ImageView(context);
        titleArrow.setImageResource(R.drawable.ic_arrow_down_blue);
        titleArrow.setVisibility(View.GONE);
        loadingView = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        loadingView.setVisibility(View.GONE);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(dp(18), dp(18));
        loadingParams.leftMargin = dp(6);
        titleLayout.addView(titleView);
        titleLayout.addView(titleArrow);
        titleLayout.addView(loadingView, loadingParams);
        addLocalBadge();
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(titleLayout, titleParams);

        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.HORIZONTAL);
        right.setGravity(Gravity.CENTER_VERTICAL);
        // The right views are added as text, rightBtn2, rightBtn1, which puts rightBtn1 at the far
        // right and rightBtn2 just left of it.
        rightTextButton = newText(R.id.rightTvBtn, padding);
        rightButton2 = newIcon(R.id.rightBtn2);
        rightButton1 = newIcon(R.id.rightBtn1);
        right.addView(rightTextButton);
        right.addView(rightButton2);
        right.addView(rightButton1);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bar.addView(right, rightParams);

        titleLine = new View(context);
        titleLine.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
        titleLine.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bar.addView(titleLine, lineParams);

        // The bar fills root as a child without a background of its own, and setStyle colours
        // root, so the colour shows through behind the bar.
        parent.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The small "local" mark after the title, shown while files come from the phone's own storage.
     */
    private void addLocalBadge() {
        // Called from both construction paths, after the loading indicator, so the badge is the
        // last view in the title group.
        localBadge = new TextView(context);
        localBadge.setText("本地");
        localBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        localBadge.setTextColor(Color.WHITE);
        localBadge.setBackgroundColor(context.getResources().getColor(R.color.theme_purple));
        localBadge.setPadding(dp(4), 0, dp(4), 0);
        localBadge.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(6);
        titleLayout.addView(localBadge, params);
    }

    /**
     * Icons are 48dp wide with 12dp padding on every side, leaving a 24dp-wide area for the image.
     * They start hidden.
     */
    private ImageView newIcon(int id) {
        ImageView view = new ImageView(context);
        view.setId(id);
        int padding = dp(12);
        view.setPadding(padding, padding, padding, padding);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * Text buttons fill the bar's height and are as wide as their text plus the side padding. They
     * start hidden.
     */
    private TextView newText(int id, int padding) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, 0, padding, 0);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * The theme's up arrow (the one the action bar would show).
     */
    private int resolveBackIcon() {
        // resourceId stays 0 when the theme does not resolve the attribute to a resource.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.homeAsUpIndicator, value, true);
        return value.resourceId;
    }

    /**
     * Converts dp to pixels and truncates the result. At density 2.625, dp(6) is 15.75 and becomes
     * 15, while dp(48) is exactly 126.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Walks the ContextWrapper chain because a view's context can wrap its Activity. Returns null
     * when the chain ends without finding one, as with an application context.
     */
    private Activity findActivity() {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    // ---- the bar itself

    public void show() {
        root.setVisibility(View.VISIBLE);
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    /**
     * Back to the start state: title only, every button and the loading indicator hidden.
     */
    public void reset() {
        // reset only hides views and restores the blue style. Listeners, the local badge and the
        // divider are left as they are, so a back button shown later keeps any listener set
        // before.
        backButton.setVisibility(View.GONE);
        leftIconButton.setVisibility(View.GONE);
        leftTextButton.setVisibility(View.GONE);
        titleArrow.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        rightTextButton.setVisibility(View.GONE);
        rightButton1.setVisibility(View.GONE);
        rightButton2.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        applyDefaultStyle();
    }

    // ---- styles

    public void setStyle(NavStyle style) {
        int background;
        int foreground;
        switch (style) {
            case GRAY:
                background = context.getResources().getColor(R.color.lightgray);
                foreground = context.getResources().getColor(R.color.text_black);
                break;
            case WHITE:
                background = context.getResources().getColor(R.color.white);
                foreground = context.getResources().getColor(R.color.text_black);
                break;
            case PURPLE:
                background = context.getResources().getColor(R.color.theme_purple);
                foreground = Color.WHITE;
                break;
            case DEFAULT:
            default:
                background = context.getResources().getColor(R.color.theme_blue);
                foreground = Color.WHITE;
                break;
        }
        // Only root's background, the title, the two text buttons and the back icon are
        // recoloured; rightBtn1 and rightBtn2 keep their icons' own colours.
        root.setBackgroundColor(background);
        titleView.setTextColor(foreground);
        leftTextButton.setTextColor(foreground);
        rightTextButton.setTextColor(foreground);
        // The colour filter also tints the close icon that showCloseButton sets.
        backButton.setColorFilter(foreground);
    }

    public void applyDefaultStyle() {
        setStyle(NavStyle.DEFAULT);
    }

    public void setGrayStyle() {
        setStyle(NavStyle.GRAY);
    }

    public void setWhiteBackground() {
        setStyle(NavStyle.WHITE);
    }

    public void setPurpleStyle() {
        setStyle(NavStyle.PURPLE);
    }

    // ---- title

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
        titleView.setVisibility(View.VISIBLE);
    }

    public void showTitle() {
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the thin line along the bottom of the bar.
     */
    public void showTitleLine() {
        titleLine.setVisibility(View.VISIBLE);
    }

    public void showTitleArrow() {
        titleArrow.setVisibility(View.VISIBLE);
    }

    public void setTitleClickListener(View.OnClickListener listener) {
        titleLayout.setOnClickListener(listener);
    }

    // ---- loading indicator beside the title

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    // ---- left side

    /**
     * Shows the back button; unless another listener is set, it finishes the screen.
     */
    public void showBackButton() {
        backButton.setVisibility(View.VISIBLE);
        // hasOnClickListeners keeps a listener set earlier through setOnBackClickListener; only a
        // button with no listener gets the default.
        if (!backButton.hasOnClickListeners()) {
            setDefaultBackListener();
        }
    }

    public void showCloseButton() {
        // Only the image changes, and it stays the close icon until something sets another. The
        // click behaviour is whatever showBackButton leaves in place.
        backButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        showBackButton();
    }

    public void hideBackButton() {
        backButton.setVisibility(View.GONE);
    }

    public void setDefaultBackListener() {
        backButton.setVisibility(View.VISIBLE);
        // The default calls onBackPressed on the enclosing Activity; when no Activity is found, a
        // click does nothing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = findActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
        backButton.setVisibility(View.VISIBLE);
    }

    /** Its caller passes a text (R.string.cancel) and handles clicks on leftTvBtn. */
    public TextView setLeftButton(int textRes, View.OnClickListener listener) {
        // Same as setLeftText.
        return setLeftText(textRes, listener);
    }

    public TextView setLeftText(int textRes, View.OnClickListener listener) {
        leftTextButton.setText(textRes);
        leftTextButton.setOnClickListener(listener);
        leftTextButton.setVisibility(View.VISIBLE);
        return leftTextButton;
    }

    // ---- right side

    /**
     * Shows the text button on the right with the given text; the listener gets the view with id
     * rightTvBtn.
     */
    public TextView setRightText(int textRes, View.OnClickListener listener) {
        rightTextButton.setText(textRes);
        rightTextButton.setOnClickListener(listener);
        rightTextButton.setVisibility(View.VISIBLE);
        return rightTextButton;
    }

    /**
     * Changes only the text; visibility and the listener stay as they were.
     */
    public void setRightTextValue(int textRes) {
        rightTextButton.setText(textRes);
    }

    public TextView getRightTextButton() {
        return rightTextButton;
    }

    /**
     * Shows the first icon button on the right (rightBtn1).
     */
    public ImageView setRightIcon(int iconRes, View.OnClickListener listener) {
        rightButton1.setImageResource(iconRes);
        rightButton1.setOnClickListener(listener);
        rightButton1.setVisibility(View.VISIBLE);
        return rightButton1;
    }

    /**
     * Shows the second icon button on the right (rightBtn2), left of the first.
     */
    public ImageView setRightButton1(int iconRes, View.OnClickListener listener) {
        // Forwards to setRightIcon, so it sets and shows rightBtn1.
        return setRightIcon(iconRes, listener);
    }

    public ImageView setRightButton2(int iconRes, View.OnClickListener listener) {
        rightButton2.setImageResource(iconRes);
        rightButton2.setOnClickListener(listener);
        rightButton2.setVisibility(View.VISIBLE);
        return rightButton2;
    }

    /**
     * The search button is the second icon button (rightBtn2).
     */
    public void showSearchButton() {
        // The default search icon is used only while no image is set, so an icon from
        // setRightButton2 is kept.
        if (rightButton2.getDrawable() == null) {
            rightButton2.setImageResource(R.drawable.ic_search_purple);
        }
        rightButton2.setVisibility(View.VISIBLE);
    }

    public void hideSearchButton() {
        rightButton2.setVisibility(View.GONE);
    }

    public void showRightButton() {
        rightTextButton.setVisibility(View.VISIBLE);
    }

    public void hideRightButton() {
        rightTextButton.setVisibility(View.GONE);
    }

    public void hideRightText() {
        hideRightButton();
    }

    /**
     * Hides both icon buttons and leaves the text button as it is.
     */
    public void hideRightIcon() {
        rightButton1.setVisibility(View.GONE);
        rightButton2.setVisibility(View.GONE);
    }

    /**
     * Hides every button on the right.
     */
    public void hideRightButtons() {
        hideRightButton();
        hideRightIcon();
    }

    // ---- the names the screens also use for the calls above

    public void showBar() {
        // showBar, showTitleBar and hideTitleBar change root's visibility, which shows or hides
        // the whole bar, title included.
        show();
    }

    public void showTitleBar() {
        show();
    }

    public void hideTitleBar() {
        hide();
    }

    public void initDefault() {
        // initDefault, initStyle, setupBar, initTextButtons and resetNavigation are all plain
        // reset calls.
        reset();
    }

    public void initStyle() {
        reset();
    }

    public void setupBar() {
        reset();
    }

    public void initButtons() {
        // Unlike the other reset aliases, this one also shows the back button, with the default
        // back action if it has no listener yet.
        reset();
        showBackButton();
    }

    public void initBackButton() {
        showBackButton();
    }

    public void enableBackButton() {
        showBackButton();
    }

    public void showBackIcon() {
        showBackButton();
    }

    public void initTitle() {
        showTitle();
    }

    public void initTextButtons() {
        reset();
    }

    public void resetNavigation() {
        reset();
    }

    public void applyFormStyle() {
        // Every light alias (form, content, light mode, light style, input, edit) maps to WHITE.
        // applyPlainStyle maps to GRAY, and the alternate, purple and dark names map to PURPLE.
        setStyle(NavStyle.WHITE);
    }

    public void applyContentStyle() {
        setStyle(NavStyle.WHITE);
    }

    public void applyPlainStyle() {
        setStyle(NavStyle.GRAY);
    }

    public void applyAlternateStyle() {
        setStyle(NavStyle.PURPLE);
    }

    public void applyPurpleTheme() {
        setStyle(NavStyle.PURPLE);
    }

    public void setTitleRes(int resId) {
        setTitle(resId);
    }

    public void showProgress() {
        // All the progress and loading aliases drive the same small indicator beside the title.
        showLoading();
    }

    public void startLoading() {
        showLoading();
    }

    public void showLineLoading() {
        showLoading();
    }

    public void hideProgress() {
        hideLoading();
    }

    public void dismissLoading() {
        hideLoading();
    }

    public void stopLoading() {
        hideLoading();
    }

    public void hideLineLoading() {
        hideLoading();
    }

    /**
     * Callers pass a string (a text button) or a drawable (an icon button).
     */
    public TextView setRightButton(int res, View.OnClickListener listener) {
        // getResourceTypeName gives the type part of the id, for example "drawable" for an
        // R.drawable id, which goes to rightBtn1. Any other type, such as a string, is set as the
        // text button's text. In the icon case the returned view is still the text button.
        if ("drawable".equals(rightTextButton.getResources().getResourceTypeName(res))) {
            setRightIcon(res, listener);
            return rightTextButton;
        }
        return setRightText(res, listener);
    }

    public TextView setRightTextButton(int textRes, View.OnClickListener listener) {
        return setRightText(textRes, listener);
    }

    public ImageView setRightImageButton(int iconRes, View.OnClickListener listener) {
        return setRightIcon(iconRes, listener);
    }

    public ImageView setRightIconButton(int iconRes, View.OnClickListener listener) {
        return setRightIcon(iconRes, listener);
    }

    public void showRightButtons() {
        // Shows both icons without setting images, so each shows whatever image was last set on
        // it.
        rightButton1.setVisibility(View.VISIBLE);
        rightButton2.setVisibility(View.VISIBLE);
    }

    public void hideRightButton1() {
        rightButton1.setVisibility(View.GONE);
    }

    public void hideRightButton2() {
        rightButton2.setVisibility(View.GONE);
    }

    public void hideSearchView() {
        hideSearchButton();
    }

    public void hideSearchBox() {
        hideSearchButton();
    }

    public void hideSearchBar() {
        hideSearchButton();
    }

    public void hideActionButtons() {
        hideRightButtons();
    }

    public ImageView setFirstRightButton(int iconRes, View.OnClickListener listener) {
        // "First" is rightBtn1 at the far right; "second" is rightBtn2, just left of it.
        return setRightIcon(iconRes, listener);
    }

    public ImageView setSecondRightButton(int iconRes, View.OnClickListener listener) {
        return setRightButton2(iconRes, listener);
    }

    public void showRightButton1() {
        rightButton1.setVisibility(View.VISIBLE);
    }

    public void showRightButton2() {
        rightButton2.setVisibility(View.VISIBLE);
    }

    public void showFirstRightButton() {
        showRightButton1();
    }

    public void showSecondRightButton() {
        showRightButton2();
    }

    public void hideFirstRightButton() {
        hideRightButton1();
    }

    public void hideSecondRightButton() {
        hideRightButton2();
    }

    public void usePurpleStyle() {
        setStyle(NavStyle.PURPLE);
    }

    public void useBlueStyle() {
        setStyle(NavStyle.DEFAULT);
    }

    public void applyStyle() {
        applyDefaultStyle();
    }

    public void setTitleText(CharSequence title) {
        setTitle(title);
    }

    public ImageView getRightButton1() {
        return rightButton1;
    }

    public void hideDivider() {
        // Hides the line that showTitleLine shows.
        titleLine.setVisibility(View.GONE);
    }

    public void setLightMode() {
        setStyle(NavStyle.WHITE);
    }

    public void useLightStyle() {
        setStyle(NavStyle.WHITE);
    }

    public void useDarkStyle() {
        setStyle(NavStyle.PURPLE);
    }

    public void applyInputStyle() {
        setStyle(NavStyle.WHITE);
    }

    public void applyEditStyle() {
        setStyle(NavStyle.WHITE);
    }

    public void enableBack() {
        showBackButton();
    }

    public void showLocalBadge() {
        // reset leaves the badge alone, so it stays visible until hideLocalBadge is called.
        localBadge.setVisibility(View.VISIBLE);
    }

    public void hideLocalBadge() {
        localBadge.setVisibility(View.GONE);
    }

    public void setBackButton(View.OnClickListener listener) {
        // Sets the listener and shows the back button in one call.
        setOnBackClickListener(listener);
    }
}
