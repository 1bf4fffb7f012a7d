/*
 * Backs a flat list of audio MediaModel rows for picking files. getView binds each row's name,
 * file modification time, size and icon, and sets its checkbox from the selectedPaths list handed
 * in by the caller. That list is changed in place, so the caller sees every change. Checking or
 * unchecking a row goes through AudioCheckListener, which consults and notifies the hosting
 * activity through PcsActions, updates selectedPaths and redraws the list.
 */
package com.wellelia.cloud.adapter.netdisk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.callback.PcsActions;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.UiUtil;
import com.rey.material.widget.CheckBox;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AudioChooserAdapter extends BaseAdapter {

	/**
	 * Reassigned on every getView call, so it only refers to the row being bound at that moment;
	 * nothing reads it between calls.
	 */
	private AudioViewHolder holder;

	private List<MediaModel> mediaList;

	/**
	 * Shared with the caller: paths are added and removed here, and contains() on it decides each
	 * row's checked state.
	 */
	private List<String> selectedPaths;

	private BaseFragment fragment;

	public AudioChooserAdapter(BaseFragment fragment, List<MediaModel> mediaList, List<String> selectedPaths) {
		this.mediaList = mediaList;
		this.selectedPaths = selectedPaths;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty adapter, so the list never asks for any item.
		if (mediaList != null) {
			return mediaList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return mediaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the path's hash, so two entries with the same path get the same id;
		// hasStableIds keeps BaseAdapter's default of false.
		return mediaList.get(position).path.hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is offered; its child views are looked up
		// once and cached in the tag.
		if (convertView == null) {
			holder = new AudioViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_upload_chooser_audio, parent,
					false);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_file_list_item);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_file_list_item_filetime);
			holder.sizeView = (TextView) convertView.findViewById(R.id.tv_file_list_item_filesize);
			holder.thumbView = (ImageView) convertView.findViewById(R.id.iv_file_list_item);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_file_list_item);
			convertView.setTag(holder);
		} else {
			holder = (AudioViewHolder) convertView.getTag();
		}
		MediaModel media = mediaList.get(position);
		String path = media.path;
		holder.titleView.setText(media.displayName);
		// File.lastModified() and length() return 0 for a path that no longer exists, so such a
		// row shows the epoch time and a zero size instead of failing.
		File file = new File(path);
		Date date = new Date(file.lastModified());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		holder.timeView.setText(format.format(date));
		holder.sizeView.setText(FileSizeFormatter.formatBytes(file.length()));
		FileIcons.showLocalFileIcon(holder.thumbView, file);
		// The listener is cleared before the checked state is restored, so rebinding a recycled
		// row does not fire the listener built for its previous MediaModel and change
		// selectedPaths.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setCheckedImmediately(selectedPaths.contains(path));
		holder.checkBox.setOnCheckedChangeListener(new AudioCheckListener(media));
		return convertView;
	}

	private class AudioCheckListener implements CompoundButton.OnCheckedChangeListener {

		private MediaModel media;

		public AudioCheckListener(MediaModel media) {
			this.media = media;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The hosting activity must implement PcsActions, or this cast throws
			// ClassCastException.
			PcsActions action = (PcsActions) fragment.getActivity();
			// The two limits below apply only when getCount() is 1; for any other count every
			// check is accepted.
			boolean isSingle = action.getCount() == 1;
			if (isChecked) {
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
			} else {
				action.setPcsId(media.path);
				selectedPaths.remove(media.path);
			}
			// Runs after both a check and an uncheck, but not when a limit rejects the check; the
			// redraw rebinds every visible row from selectedPaths.
			action.reset();
			notifyDataSetChanged();
		}

	}

	private static class AudioViewHolder {
		TextView titleView;
		TextView timeView;
		TextView sizeView;
		ImageView thumbView;
		CheckBox checkBox;
	}

}
