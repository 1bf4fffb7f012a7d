/*
 * Shows albums of videos as groups in an expandable list and lets the user toggle which video
 * paths are selected. Each child row packs three media cells, so getChildrenCount, getChildId and
 * getChildView all map a child row to media indexes as childPosition * 3 + i. The caller's
 * selectedPaths list is changed in place by cell clicks. Each add or remove is also reported to
 * the hosting activity through PcsActions before the list redraws. Row views are built in code
 * once and reused through a RowHolder stored as the view tag.
 */
package com.wellelia.cloud.adapter.netdisk;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.callback.PcsActions;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoChooserAdapter extends BaseExpandableListAdapter {

    /**
     * Album list read by every group and child callback; getGroupCount returns 0 when it is null.
     */
    private List<AlbumModel> medias;
    /**
     * Kept as the caller's own list object, so selecting or deselecting a cell changes the
     * caller's list directly.
     */
    private List<String> selectedPaths;

    /**
     * Its activity is cast to PcsActions in ChildClickListener, so the hosting activity must
     * implement that interface.
     */
    private BaseFragment fragment;

    /**
     * Cached views of one group header, stored as the header view's tag.
     */
    private static class GroupHolder {
        TextView titleView;
        TextView countView;
        ImageView arrowView;
    }

    /**
     * Views of one of the three cells in a child row.
     */
    private static class ChildHolder {
        RelativeLayout container;
        ImageView image;
        TextView titleView;
        ImageView selectedIcon;
    }

    /**
     * The three cells of one row plus its bottom divider, stored as the row container's tag.
     */
    private static class RowHolder {
        List<ChildHolder> children;
        View divider;
    }

    /**
     * Reassigned on every getGroupView or getChildView call, so each value only means something
     * inside the call that set it.
     */
    private GroupHolder groupHolder;
    private RowHolder childHolder;

    public VideoChooserAdapter(BaseFragment fragment, List<AlbumModel> medias, List<String> selectedPaths) {
        this.medias = medias;
        this.selectedPaths = selectedPaths;
        this.fragment = fragment;
    }

    /**
     * Indexes mediaList by childPosition itself rather than by the three-per-row mapping, so it
     * returns the media at that list index, not a row.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return medias.get(groupPosition).mediaList.get(childPosition);
    }

    /**
     * Builds the id from the row's up to three paths, each followed by a space; for a five-item
     * album, row 1 hashes "p3 p4 " because indexes 3 and 4 are the only ones below the size.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        String identify = "";

        List<MediaModel> mediaList = medias.get(groupPosition).mediaList;

        for (int i = 0; i < 3; i++) {
            int index = 3 * childPosition + i;

            if (index < mediaList.size())
                identify += (mediaList.get(index).path + " ");
        }

        return identify.hashCode();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Whole rows never take the list's selection; clicks are handled per cell by
        // ChildClickListener.
        return false;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView;

        // Builds a full-width RelativeLayout holding a horizontal row of three cells, with a
        // 2-pixel divider pinned to the bottom over it.
        if (convertView == null) {
            childHolder = new RowHolder();
            childHolder.children = new ArrayList<>();

            RelativeLayout container = new RelativeLayout(parent.getContext());
            rowView = container;
            container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            LinearLayout rowLayout = new LinearLayout(parent.getContext());
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            rowLayout.setLayoutParams(layoutParams1);
            // A weight sum of 3 with weight 1 per cell gives each cell one third of the row width.
            rowLayout.setWeightSum(3.0f);

            View divide = new View(parent.getContext());
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            divide.setLayoutParams(layoutParams2);
            divide.setBackgroundResource(R.color.lightgray);

            for (int i = 0; i < 3; i++) {
                ChildHolder v = new ChildHolder();
                // Inflated against rowLayout without attaching, so its layout params are replaced
                // by weighted LinearLayout params before it is added.
                RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_upload_chooser_video_child, rowLayout, false);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                relativeLayout.setLayoutParams(cellParams);
                ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.image);
                ImageView selectedView = (ImageView) relativeLayout.findViewById(R.id.selected_view);
                TextView textView = (TextView) relativeLayout.findViewById(R.id.title);
                rowLayout.addView(relativeLayout);

                v.container = relativeLayout;
                v.image = imageView;
                v.titleView = textView;
                v.selectedIcon = selectedView;

                childHolder.children.add(v);
            }

            container.addView(rowLayout);
            container.addView(divide);
            childHolder.divider = divide;

            // The tag lets a recycled row skip this whole build step.
            container.setTag(childHolder);
        } else {
            // The cast assumes every recycled child view was built by this method.
            childHolder = (RowHolder) convertView.getTag();
            rowView = convertView;
        }

        final List<MediaModel> mediaList = medias.get(groupPosition).mediaList;

        for (int i = 0; i < 3; i++) {
            final ChildHolder holder = childHolder.children.get(i);

            // Only the first cell gets a left margin of 20 and only the group's first row gets a
            // top margin of 20, while right and bottom are always 20, so the gaps between cells
            // stay at 20.
            int marginLeft = (i == 0) ? 20 : 0;
            int marginTop = (childPosition == 0) ? 20 : 0;

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
            lp.setMargins(marginLeft, marginTop, 20, 20);
            holder.container.setLayoutParams(lp);

            // For example, childPosition 2 and i 1 give media index 7.
            int index = childPosition * 3 + i;

            if (index < mediaList.size()) {
                final String path = mediaList.get(index).path;

                ImageLoader.getInstance().loadCached(parent.getContext(), path, holder.image);
                // The title shows the media's dateAdded value passed through formatBytes; the
                // click listener checks the same field against its 10 MiB limit.
                holder.titleView.setText(FileSizeFormatter.formatBytes(mediaList.get(index).dateAdded));
                // Both branches set the background and the icon, so a recycled cell keeps no
                // highlight from its earlier media.
                if (selectedPaths.contains(path)) {
                    holder.container.setBackgroundResource(R.drawable.bg_relatly_line);
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.container.setBackgroundColor(Color.TRANSPARENT);
                    holder.selectedIcon.setVisibility(View.GONE);
                }
                holder.container.setVisibility(View.VISIBLE);

                // A new listener is bound to this cell's media on every bind, replacing the one
                // from the recycled view.
                holder.container.setOnClickListener(new ChildClickListener(mediaList.get(index)));
            } else {
                // Blank trailing cells stay INVISIBLE rather than GONE so they keep their third of
                // the width; seven items leave the last row with one visible cell and two blank
                // ones.
                holder.container.setVisibility(View.INVISIBLE);
                holder.container.setOnClickListener(null);
            }
        }

        // The divider shows only under the last row of a group, and never for the last group.
        if (childPosition == getChildrenCount(groupPosition) - 1 && groupPosition != (getGroupCount() - 1)) {
            childHolder.divider.setVisibility(View.VISIBLE);
        } else {
            childHolder.divider.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Toggles one media's path in selectedPaths, enforcing size and count limits when adding, then
     * notifies the activity and redraws.
     */
    private class ChildClickListener implements View.OnClickListener {
        MediaModel media;

        public ChildClickListener(MediaModel media) {
            this.media = media;
        }

        @Override
        public void onClick(View arg0) {
            PcsActions actions = (PcsActions) fragment.getActivity();
            int type = actions.getCount();
            // size and count limits only apply in this mode
            boolean count = type == 1;

            if (selectedPaths.contains(media.path)) {
                selectedPaths.remove(media.path);
                actions.setPcsId(media.path);
            } else {
                // The limit is 10 * 1024 * 1024 = 10485760, compared with dateAdded; a rejected
                // add shows a toast and returns before any state changes.
                if (count && 10 * 1024 * 1024L < media.dateAdded) {
                    UiUtil.showShortToastRes(R.string.file_size_exceeds);
                    return;
                }
                // getPosition is read as the number already chosen; at 10 or more the add is
                // refused.
                if (count && actions.getPosition() >= 10) {
                    UiUtil.showShortToastRes(R.string.file_count_exceeds);
                    return;
                }

                // The activity is told before the path joins the list, mirroring the removal
                // branch, which calls setPcsId after removing.
                actions.setHardwareId(media.path);
                selectedPaths.add(media.path);
            }

            // Runs after both add and remove so the activity and every cell highlight reflect the
            // new selection.
            actions.reset();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<MediaModel> mediaList = medias.get(groupPosition).mediaList;
        if (mediaList != null) {
            if (mediaList.size() % 3 != 0)
                return mediaList.size() / 3 + 1;
            return mediaList.size() / 3;
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return medias.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        if (medias != null) {
            return medias.size();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return medias.get(groupPosition).coverPath.hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            groupHolder = new GroupHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_upload_chooser_image_group, parent, false);

            groupHolder.titleView = (TextView) view.findViewById(R.id.title_txt);
            groupHolder.countView = (TextView) view.findViewById(R.id.count_txt);
            groupHolder.arrowView = (ImageView) view.findViewById(R.id.arrow_image);

            view.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
            view = convertView;
        }

        AlbumModel album = medias.get(groupPosition);

        groupHolder.titleView.setText(album.displayName);
        groupHolder.countView.setText("(" + album.count + ")");
        // The arrow turns 90 degrees while the group is expanded and returns to 0 when collapsed.
        groupHolder.arrowView.setRotation(isExpanded ? 90 : 0);

        view.setBackgroundResource(R.drawable.bg_white_with_line_bottom);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

}
