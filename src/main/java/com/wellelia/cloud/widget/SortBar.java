/*
 * Drives a sort panel that has name, time and size sort buttons plus a list/grid mode switch, and
 * keeps the chosen sort key and show mode in AccountPreferences. Each sort button carries a
 * SortOption tag that names the key a click will apply. show() reads the stored preferences and
 * refreshes the labels, tags and mode switch before making the panel visible. A click hides the
 * panel, writes the new value to preferences and only then notifies the SortChangeListener, so the
 * listener sees the updated preference.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.ViewUtil;

public class SortBar {
    private Context context;
    private View root, nameView, timeView, sizeView;
    private TextView modeSwitch;
    private SortChangeListener listener;

    /**
     * Pairs a sort view id with the numeric sort key stored in preferences, plus icon resources
     * for the normal and disabled states.
     */
    public static class SortOption {
        public int normalIconRes;
        public int disabledIconRes;
        public int id, sortKey;

        public SortOption(int id, int sortKey) {
            this.id = id;
            this.sortKey = sortKey;
        }
    }

    /**
     * Lookup of all six sort options, keyed by their sort view id. It is built once and shared by
     * every SortBar, so its public fields must not be changed for a single bar.
     */
    private static final SparseArrayCompat<SortOption> SORT_OPTION_CONTAINER;
    static {
        SORT_OPTION_CONTAINER = new SparseArrayCompat<>();

        SortOption option;

        // Keys 12289 to 12294 mean name ascending, name descending, time ascending, time
        // descending, size ascending and size descending, matching the cases in updateSortLabels.
        option = new SortOption(R.id.sort_by_name_esc, 12289);
        option.normalIconRes   = R.drawable.ic_file_sort_name_esc_normal;
        option.disabledIconRes = R.drawable.ic_file_sort_name_esc_disabled;
        SORT_OPTION_CONTAINER.put(R.id.sort_by_name_esc, option);

        option = new SortOption(R.id.sort_by_name_desc, 12290);
        option.normalIconRes   = R.drawable.ic_file_sort_name_desc_normal;
        option.disabledIconRes = R.drawable.ic_file_sort_name_desc_disabled;
        SORT_OPTION_CONTAINER.put(R.id.sort_by_name_desc, option);

        option = new SortOption(R.id.sort_by_time_esc, 12291);
        option.normalIconRes   = R.drawable.ic_file_sort_time_esc_normal;
        option.disabledIconRes = R.drawable.ic_file_sort_time_esc_disabled;
        SORT_OPTION_CONTAINER.put(R.id.sort_by_time_esc, option);

        option = new SortOption(R.id.sort_by_time_desc, 12292);
        option.normalIconRes   = R.drawable.ic_file_sort_time_desc_normal;
        option.disabledIconRes = R.drawable.ic_file_sort_time_desc_disabled;
        SORT_OPTION_CONTAINER.put(R.id.sort_by_time_desc, option);

        option = new SortOption(R.id.sort_by_size_esc, 12293);
        option.normalIconRes   = R.drawable.ic_file_sort_size_esc_normal;
        option.disabledIconRes = R.drawable.ic_file_sort_size_esc_disabled;
        SORT_OPTION_CONTAINER.put(R.id.sort_by_size_esc, option);

        option = new SortOption(R.id.sort_by_size_desc, 12294);
        option.normalIconRes   = R.drawable.ic_file_sort_size_desc_normal;
        option.disabledIconRes = R.drawable.ic_file_sort_size_desc_disabled;
        SORT_OPTION_CONTAINER.put(R.id.sort_by_size_desc, option);
    }

    public SortBar(View parentView, SortChangeListener listener) {
        this.context = parentView.getContext();
        this.root = parentView;
        this.listener = listener;

        nameView = parentView.findViewById(R.id.sort_by_name);
        timeView = parentView.findViewById(R.id.sort_by_time);
        sizeView = parentView.findViewById(R.id.sort_by_size);

        // Default tags request ascending order; updateSortLabels replaces them the first time
        // show() runs.
        nameView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_name_esc));
        timeView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_time_esc));
        sizeView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_size_esc));

        nameView.setOnClickListener(sortClickListener);
        timeView.setOnClickListener(sortClickListener);
        sizeView.setOnClickListener(sortClickListener);

        modeSwitch = (TextView) parentView.findViewById(R.id.show_mode_switch);
        modeSwitch.setOnClickListener(modeClickListener);

        ViewUtil.setSelectableBackground(nameView, timeView, sizeView, modeSwitch);
    }

    /**
     * Shared by all three sort buttons; the view's tag, not its id, decides the key that is
     * applied.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hide();

            SortOption option = (SortOption)v.getTag();
            // A view without a tag only hides the panel.
            if (option == null) {
                return;
            }

            // Clicking the already active key only hides the panel, so onSortChanged fires only on
            // a real change.
            if (option.sortKey == AccountPreferences.getInstance().getFileSortBy()) {
                return;
            }

            AccountPreferences.getInstance().setFileSortBy(option.sortKey);

            listener.onSortChanged();
        }
    };

    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any stored value other than 16385 counts as grid, so the click always ends in one of
            // the two known modes.
            int oldMode = AccountPreferences.getInstance().getFileShowBy();
            int newMode;

            // 16385: list mode, 16386: grid mode
            if (oldMode == 16385) {
                newMode = 16386;
            } else {
                newMode = 16385;
            }

            hide();

            AccountPreferences.getInstance().setFileShowBy(newMode);
            updateModeSwitch(newMode);

            listener.onShowModeChanged();
        }
    };

    /**
     * Rebuilds the three labels and tags from the active key. The active column gets a direction
     * suffix, and its tag flips to the opposite direction. For example, with 12289 (name
     * ascending) the name label gains the ascending suffix and its tag becomes the 12290 option,
     * so the next name click sorts descending. A key outside 12289 to 12294 leaves all labels
     * plain and all tags ascending.
     */
    private void updateSortLabels(int sortBy) {
        String nameSortLabel = context.getString(R.string.sort_by_name);
        String timeSortLabel = context.getString(R.string.sort_by_time);
        String sizeSortLabel = context.getString(R.string.sort_by_size);

        // Tags are reset first so that a column that was active earlier loses its flipped tag.
        nameView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_name_esc));
        timeView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_time_esc));
        sizeView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_size_esc));

        switch (sortBy) {
            case 12289: // name ascending
                nameSortLabel += context.getString(R.string.sort_esc);
                nameView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_name_desc));
                break;

            case 12290: // name descending
                nameSortLabel += context.getString(R.string.sort_desc);
                nameView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_name_esc));
                break;

            case 12291: // time ascending
                timeSortLabel += context.getString(R.string.sort_esc);
                timeView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_time_desc));
                break;

            case 12292: // time descending
                timeSortLabel += context.getString(R.string.sort_desc);
                timeView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_time_esc));
                break;

            case 12293: // size ascending
                sizeSortLabel += context.getString(R.string.sort_esc);
                sizeView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_size_desc));
                break;

            case 12294: // size descending
                sizeSortLabel += context.getString(R.string.sort_desc);
                sizeView.setTag(SORT_OPTION_CONTAINER.get(R.id.sort_by_size_esc));
                break;
        }

        ((TextView)nameView).setText(nameSortLabel);
        ((TextView)timeView).setText(timeSortLabel);
        ((TextView)sizeView).setText(sizeSortLabel);
    }

    /**
     * The switch offers the other mode: in list mode (16385) it shows the grid label and icon, and
     * otherwise it shows the list label and icon.
     */
    private void updateModeSwitch(int showBy) {
        Resources res;
        Drawable drawable;

        // 16385: list mode
        if (showBy == 16385) {
            modeSwitch.setText(R.string.sort_mode_grid);

            res = context.getResources();
            drawable = ResourcesCompat.getDrawable(res, R.drawable.ic_sort_mode_grid_blue, null);
            modeSwitch.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            res = context.getResources();
            drawable = ResourcesCompat.getDrawable(res, R.drawable.ic_sort_mode, null);
            modeSwitch.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            modeSwitch.setText(R.string.sort_mode_list);
        }
    }

    /**
     * Any state other than GONE, including INVISIBLE, goes to hide(), which acts only on VISIBLE.
     */
    public void toggle() {
        if (root.getVisibility() == View.GONE) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Labels are refreshed only on the GONE to VISIBLE change, so preference changes made while
     * the bar is open appear only after it is hidden and shown again.
     */
    public void show() {
        if (root.getVisibility() == View.GONE) {
            int showBy = AccountPreferences.getInstance().getFileShowBy();
            updateModeSwitch(showBy);

            int sortBy = AccountPreferences.getInstance().getFileSortBy();
            updateSortLabels(sortBy);

            root.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (root.getVisibility() == View.VISIBLE) {
            root.setVisibility(View.GONE);
        }
    }

    /**
     * Both callbacks fire after the new value is stored and the bar is hidden.
     */
    public interface SortChangeListener {
        void onSortChanged();
        void onShowModeChanged();
    }
}
