/*
 * Shows image albums as an expandable list in which each child is not one image but a row of up to
 * four thumbnails. getChildrenCount turns an album's media count into rows, and getChildView maps
 * row r and cell x to media index r * 4 + x. It builds rows in code on first use, loads thumbnails
 * through ImageLoader and marks cells whose path is in the shared selectedPaths list. Children are
 * not selectable; each filled cell gets its own ImageClickListener, which toggles selection
 * through the hosting PcsActions activity and rebinds the list.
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
import com.wellelia.cloud.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseExpandableListAdapter {

	private List<AlbumModel> groups;
	/**
	 * rowHolder and groupHolder are reassigned on each bind call and only describe the view being
	 * bound at that moment.
	 */
	private ImageRowHolder rowHolder;
	private ImageGroupViewHolder groupHolder;
	private List<String> selectedPaths;
	private BaseFragment fragment;

	public ImageGridAdapter(BaseFragment fragment, List<AlbumModel> groups, List<String> selectedPaths) {
		this.groups = groups;
		this.selectedPaths = selectedPaths;
		this.fragment = fragment;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).mediaList.get(childPosition);
	}

	/*
	 * Concatenate all the path names to create a single string id.
	 * Each child is a row of up to four items in the group.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// For row 1 of an album with 6 images, only positions 4 and 5 exist, giving "p4 p5 " with
		// a trailing space, and its hash is the id.
		String tmp = "";
		List<MediaModel> mediaList = groups.get(groupPosition).mediaList;
		for (int x = 0; x < 4; x++) {
			int position = childPosition * 4 + x;
			if (position < mediaList.size()) {
				MediaModel media = mediaList.get(position);
				tmp = tmp + media.path;
				tmp = tmp + " ";
			}
		}
		return tmp.hashCode();
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			rowHolder = new ImageRowHolder();
			rowHolder.cells = new ArrayList<ImageCellHolder>();
			// The row is built in code: a RelativeLayout holds a LinearLayout with weightSum 4 and
			// four inflated cells of weight 1, one quarter of the width each, plus a 2-pixel
			// divider pinned to the bottom.
			convertView = new RelativeLayout(parent.getContext());
			View row = convertView;
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			LinearLayout container = new LinearLayout(parent.getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			container.setLayoutParams(params);
			container.setWeightSum(4);
			View view = new View(parent.getContext());
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			view.setLayoutParams(params1);
			view.setBackgroundResource(R.color.lightgray);
			for (int x = 0; x < 4; x++) {
				ImageCellHolder cell = new ImageCellHolder();
				RelativeLayout cellView = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_list_upload_chooser_image_child, container, false);
				cellView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				ImageView image = (ImageView) cellView.findViewById(R.id.image);
				ImageView selected = (ImageView) cellView.findViewById(R.id.selected_view);
				container.addView(cellView);
				cell.container = cellView;
				cell.thumbView = image;
				cell.selectedMark = selected;
				rowHolder.cells.add(cell);
			}
			((RelativeLayout) convertView).addView(container);
			((RelativeLayout) convertView).addView(view);
			rowHolder.divider = view;
			row.setTag(rowHolder);
		} else {
			rowHolder = (ImageRowHolder) convertView.getTag();
		}
		LinearLayout.LayoutParams params = null;
		int leftMargin = 0;
		int topMargin = 0;
		List<MediaModel> mediaList = groups.get(groupPosition).mediaList;
		for (int x = 0; x < 4; x++) {
			ImageCellHolder cell = rowHolder.cells.get(x);
			// Margins are reapplied on every bind: 20 right and bottom on every cell, plus 20 left
			// on the first cell and 20 top in the first row. Cell 0 of row 0 gets (20, 20, 20,
			// 20); cell 2 of row 3 gets (0, 0, 20, 20).
			leftMargin = (x == 0) ? 20 : 0;
			topMargin = (childPosition == 0) ? 20 : 0;
			params = (LinearLayout.LayoutParams) cell.container.getLayoutParams();
			params.setMargins(leftMargin, topMargin, 20, 20);
			cell.container.setLayoutParams(params);
			int position = childPosition * 4 + x;
			// In the last row of a 6-image album (row 1), cells 0 and 1 map to images 4 and 5,
			// while cells 2 and 3 fall past the end.
			if (position < mediaList.size()) {
				String path = mediaList.get(position).path;
				ImageLoader.getInstance().loadFragment(fragment, path, cell.thumbView);
				if (selectedPaths.contains(path)) {
					cell.container.setBackgroundResource(R.drawable.bg_relatly_line);
					cell.selectedMark.setVisibility(View.VISIBLE);
				} else {
					cell.container.setBackgroundColor(Color.TRANSPARENT);
					cell.selectedMark.setVisibility(View.GONE);
				}
				cell.container.setVisibility(View.VISIBLE);
				cell.container.setOnClickListener(new ImageClickListener(mediaList.get(position)));
			} else {
				// INVISIBLE rather than GONE keeps empty cells in their slots, and removing the
				// listener stops an empty cell from acting on the image it showed before
				// recycling.
				cell.container.setVisibility(View.INVISIBLE);
				cell.container.setOnClickListener(null);
			}
		}
		// The divider shows under the last row of every album except the final one, separating
		// albums.
		if (childPosition == getChildrenCount(groupPosition) - 1 && groupPosition != getGroupCount() - 1) {
			rowHolder.divider.setVisibility(View.VISIBLE);
		} else {
			rowHolder.divider.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<MediaModel> mediaList = groups.get(groupPosition).mediaList;
		if (mediaList != null) {
			// Rounds up to whole rows: 6 images give 6 / 4 + 1 = 2 rows, 8 give exactly 2, and an
			// empty list gives 0.
			if (mediaList.size() % 4 != 0) {
				return mediaList.size() / 4 + 1;
			} else {
				return mediaList.size() / 4;
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if (groups != null) {
			return groups.size();
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the cover path's hash, so albums with the same cover share an id.
		return groups.get(groupPosition).coverPath.hashCode();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			groupHolder = new ImageGroupViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_upload_chooser_image_group,
					parent, false);
			groupHolder.titleView = (TextView) convertView.findViewById(R.id.title_txt);
			groupHolder.countView = (TextView) convertView.findViewById(R.id.count_txt);
			groupHolder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_image);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (ImageGroupViewHolder) convertView.getTag();
		}
		AlbumModel folder = groups.get(groupPosition);
		groupHolder.titleView.setText(folder.displayName);
		// The count comes from the AlbumModel's count field, not from the size of mediaList.
		groupHolder.countView.setText("(" + folder.count + ")");
		float angle = isExpanded ? 90 : 0;
		groupHolder.arrowView.setRotation(angle);
		convertView.setBackgroundResource(R.drawable.bg_white_with_line_bottom);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Whole rows are never selectable; selection happens only through the per-cell click
		// listeners.
		return false;
	}

	private class ImageClickListener implements View.OnClickListener {

		MediaModel media;

		public ImageClickListener(MediaModel media) {
			this.media = media;
		}

		@Override
		public void onClick(View v) {
			// The hosting activity must implement PcsActions, or this cast throws
			// ClassCastException.
			PcsActions action = (PcsActions) fragment.getActivity();
			boolean isSingle = action.getCount() == 1;
			// A click toggles selection: a selected path is removed with no checks, while adding
			// one is subject to the two limits below, which apply only when getCount() is 1.
			if (selectedPaths.contains(media.path)) {
				selectedPaths.remove(media.path);
				action.setPcsId(media.path);
			} else {
				// 如果要注册文件的大小超过了10MB，则不允许
				if (isSingle && 10485760L < media.dateAdded) {
					UiUtil.showShortToastRes(R.string.file_size_exceeds);
					return;
				}
				// 如果要注册的文件数目达到了10个，则不允许
				if (isSingle && action.getPosition() >= 10) {
					UiUtil.showShortToastRes(R.string.file_count_exceeds);
					return;
				}
				action.setHardwareId(media.path);
				selectedPaths.add(media.path);
			}
			// Skipped when a limit rejects the click; otherwise every visible row rebinds, so the
			// selection background and mark follow selectedPaths.
			action.reset();
			notifyDataSetChanged();
		}

	}

	private static class ImageRowHolder {
		List<ImageCellHolder> cells;
		View divider;
	}

	private static class ImageCellHolder {
		RelativeLayout container;
		ImageView thumbView;
		ImageView selectedMark;
	}

	private static class ImageGroupViewHolder {
		TextView titleView;
		TextView countView;
		ImageView arrowView;
	}
}
