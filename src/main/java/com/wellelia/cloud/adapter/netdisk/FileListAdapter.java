/*
 * Drives an expandable list whose groups are MediaGroup folders and whose children are the
 * document files inside them. Each child row shows name, modification time, size and an icon
 * chosen by file extension, with a checkbox that mirrors the selectedPaths list shared with the
 * caller. A folder with an empty media list still gets one child row, which shows a no-such-file
 * message with everything else hidden. Checkbox changes go through FileCheckListener, which
 * applies limits with the hosting PcsActions activity, updates selectedPaths and triggers a full
 * rebind.
 */
package com.wellelia.cloud.adapter.netdisk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.callback.PcsActions;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaGroup;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.util.UiUtil;
import com.rey.material.widget.CheckBox;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends BaseExpandableListAdapter {

	private List<MediaGroup> folders;
	/**
	 * childHolder and groupHolder are reassigned on each bind call and only describe the view
	 * being bound at that moment.
	 */
	private FileViewHolder childHolder;
	private FileGroupViewHolder groupHolder;
	private List<String> selectedPaths;
	private BaseFragment fragment;

	public FileListAdapter(BaseFragment fragment, List<MediaGroup> folders, List<String> selectedPaths) {
		this.folders = folders;
		this.selectedPaths = selectedPaths;
		this.fragment = fragment;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		List<MediaModel> medias = folders.get(groupPosition).getMediaList();
		// The placeholder row of an empty folder has no MediaModel, so null is returned;
		// isChildSelectable relies on this.
		if (medias == null || medias.isEmpty()) {
			return null;
		}
		return medias.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		List<MediaModel> medias = folders.get(groupPosition).getMediaList();
		if (medias == null || medias.isEmpty()) {
			// Id for the placeholder row, which is always child 0, so this gives groupPosition +
			// 1, e.g. 3 for group 2.
			return (groupPosition + 1) * (childPosition + 1);
		}
		return medias.get(childPosition).path.hashCode();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// A row is inflated only when none is recycled; a 2-pixel light gray divider is then added
		// at the bottom of its root, so that layout's root must be a RelativeLayout or the cast
		// fails.
		if (convertView == null) {
			childHolder = new FileViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_file_netdisk, parent,
					false);
			View view = new View(parent.getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			view.setBackgroundResource(R.color.lightgray);
			view.setLayoutParams(params);
			((RelativeLayout) convertView).addView(view);
			childHolder.titleView = (TextView) convertView.findViewById(R.id.tv_file_list_item);
			childHolder.timeView = (TextView) convertView.findViewById(R.id.tv_file_list_item_filetime);
			childHolder.sizeView = (TextView) convertView.findViewById(R.id.tv_file_list_item_filesize);
			childHolder.thumbView = (ImageView) convertView.findViewById(R.id.iv_file_list_item);
			childHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_file_list_item);
			childHolder.divider = view;
			convertView.setTag(childHolder);
		} else {
			childHolder = (FileViewHolder) convertView.getTag();
		}

		// Placeholder branch: INVISIBLE keeps the hidden views' space so the row keeps its height,
		// and removing the listener stops the hidden checkbox from changing selection.
		if (folders.get(groupPosition).getMediaList().isEmpty()) {
			childHolder.titleView.setText(R.string.no_such_file);
			childHolder.timeView.setVisibility(View.INVISIBLE);
			childHolder.sizeView.setVisibility(View.INVISIBLE);
			childHolder.thumbView.setVisibility(View.INVISIBLE);
			childHolder.checkBox.setVisibility(View.INVISIBLE);
			childHolder.checkBox.setOnCheckedChangeListener(null);
		} else {
			MediaModel media = folders.get(groupPosition).getMediaList().get(childPosition);
			String path = media.path;
			childHolder.titleView.setText(media.displayName);
			// File.lastModified() and length() return 0 when the file is gone, giving the epoch
			// time and a zero size rather than an error.
			File file = new File(path);
			Date date = new Date(file.lastModified());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			childHolder.timeView.setText(format.format(date));
			childHolder.sizeView.setText(FileSizeFormatter.formatBytes(file.length()));
			// The extension is everything after the last dot, compared case-insensitively:
			// "/sdcard/Report.DOCX" gives "DOCX" and the Word icon. A path with no dot makes
			// lastIndexOf return -1, so the whole path is used and falls through to the generic
			// icon.
			String suffix = path.substring(path.lastIndexOf(".") + 1, path.length());
			if (suffix.equalsIgnoreCase("doc") || suffix.equalsIgnoreCase("docx")) {
				childHolder.thumbView.setImageResource(R.drawable.ic_word);
			} else if (suffix.equalsIgnoreCase("xls") || suffix.equalsIgnoreCase("xlsx")) {
				childHolder.thumbView.setImageResource(R.drawable.ic_excel);
			} else if (suffix.equalsIgnoreCase("ppt") || suffix.equalsIgnoreCase("pptx")) {
				childHolder.thumbView.setImageResource(R.drawable.ic_ppt);
			} else if (suffix.equalsIgnoreCase("pdf")) {
				childHolder.thumbView.setImageResource(R.drawable.ic_pdf);
			} else if (suffix.equalsIgnoreCase("txt")) {
				childHolder.thumbView.setImageResource(R.drawable.ic_txt);
			} else {
				childHolder.thumbView.setImageResource(R.drawable.ic_doc);
			}
			// Cleared before the checked state is restored, so rebinding a recycled row does not
			// fire the previous row's listener and change selectedPaths.
			childHolder.checkBox.setOnCheckedChangeListener(null);
			if (selectedPaths.contains(path)) {
				childHolder.checkBox.setCheckedImmediately(true);
			} else {
				childHolder.checkBox.setCheckedImmediately(false);
			}
			childHolder.checkBox.setOnCheckedChangeListener(new FileCheckListener(media));
			// Views hidden by the placeholder branch are shown again, because a recycled row may
			// last have displayed the placeholder.
			childHolder.timeView.setVisibility(View.VISIBLE);
			childHolder.sizeView.setVisibility(View.VISIBLE);
			childHolder.thumbView.setVisibility(View.VISIBLE);
			childHolder.checkBox.setVisibility(View.VISIBLE);
		}
		// The divider shows under the last child of every group except the final one, separating
		// groups; with 3 groups it appears at the end of groups 0 and 1 only.
		if (childPosition == getChildrenCount(groupPosition) - 1 && groupPosition != getGroupCount() - 1) {
			childHolder.divider.setVisibility(View.VISIBLE);
		} else {
			childHolder.divider.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition) != null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null media list gives no children; an empty one gives one placeholder child, which
		// getChildView fills with the no-such-file text.
		List<MediaModel> medias = folders.get(groupPosition).getMediaList();
		if (medias != null) {
			if (medias.isEmpty()) {
				return 1;
			} else {
				return medias.size();
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return folders.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if (folders != null) {
			return folders.size();
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the folder name's hash, so folders with equal names share an id.
		return folders.get(groupPosition).getName().hashCode();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			groupHolder = new FileGroupViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_upload_chooser_image_group,
					parent, false);
			groupHolder.titleView = (TextView) convertView.findViewById(R.id.title_txt);
			groupHolder.countView = (TextView) convertView.findViewById(R.id.count_txt);
			groupHolder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_image);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (FileGroupViewHolder) convertView.getTag();
		}
		MediaGroup folder = folders.get(groupPosition);
		groupHolder.titleView.setText(folder.getName());
		// Counts the real media entries, so a folder shown with only its placeholder row reads
		// (0).
		String count = String.format("(%d)", folder.getMediaList().size());
		groupHolder.countView.setText(count);
		// The arrow is turned 90 degrees while expanded and set back to 0 when collapsed; it is
		// set on every bind because recycled views keep their last rotation.
		float angle = isExpanded ? 90 : 0;
		groupHolder.arrowView.setRotation(angle);
		convertView.setBackgroundResource(R.drawable.bg_white_with_line_bottom);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	private class FileCheckListener implements CompoundButton.OnCheckedChangeListener {

		private MediaModel media;

		public FileCheckListener(MediaModel media) {
			this.media = media;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The hosting activity must implement PcsActions, or this cast throws
			// ClassCastException.
			PcsActions action = (PcsActions) fragment.getActivity();
			// The limits below apply only when getCount() is 1. The size check reads the length
			// from disk, 10485760 being 10 × 1024 × 1024 bytes; a missing file has length 0 and
			// passes.
			boolean isSingle = action.getCount() == 1;
			if (isChecked) {
				// 如果要注册文件的大小超过了10MB，则不允许
				if (isSingle && 10485760L < new File(media.path).length()) {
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
			} else {
				action.setPcsId(media.path);
				selectedPaths.remove(media.path);
			}
			// Skipped when a limit rejects the check; otherwise the whole list rebinds from
			// selectedPaths.
			action.reset();
			notifyDataSetChanged();
		}
	}

	private static class FileGroupViewHolder {
		TextView titleView;
		TextView countView;
		ImageView arrowView;
	}

	private static class FileViewHolder {
		TextView titleView;
		TextView timeView;
		TextView sizeView;
		ImageView thumbView;
		CheckBox checkBox;
		View divider;
	}
}
