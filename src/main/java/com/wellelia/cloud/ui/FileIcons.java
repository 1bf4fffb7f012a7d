package com.wellelia.cloud.ui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.FileItem;
import com.wellelia.cloud.domain.netdisk.GetFileList.CloudFileBean;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UrlBuilder;

import java.io.File;

/**
 * Icons for simple_file list.
 */
public class FileIcons {
	
	
	public static void loadIcon(ImageView view,int mode, String extension, String path) {
		MediaTypes.MediaType type = MediaTypes.getMediaType(extension);
		int icon = R.drawable.ic_file_others;
		switch (type) {
			case image:
				if (path.startsWith("/*usb-") && mode == 0) {
					icon = R.drawable.ic_file_image;
				}
				else {
					// The default URL is built first and replaced only for mode 1 or 2, so any
					// other mode value keeps buildImageListUrl. The time argument is always empty
					// here.
					String imgUrl= UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), path, "", 3);
					if (mode==1)
						imgUrl = UrlBuilder.buildDeviceImageListUrl(BackupPreferences.getInstance().getDevice(), path, "", 3);
					else if (mode==2)
						imgUrl = UrlBuilder.buildRemoteImageListUrl(BackupPreferences.getInstance().getDevice(), path, "", 3);
					ImageLoader.getInstance().loadCached(view.getContext(), imgUrl, view);
					Logger2.log("file thumbNail url----" + imgUrl);
					// Returning skips the final loadResource, so the placeholder never overwrites
					// the requested thumbnail.
					return;
				}
				break;
			case video:
				// Unlike images, video ignores mode: a USB path always gets the generic icon, and
				// any other path always uses the default list URL with size code 5.
				if (path.startsWith("/*usb-")) {
					icon = R.drawable.ic_file_video;
				}
				else {
					String imgUrl= UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), path, "", 5);
					ImageLoader.getInstance().loadCached(view.getContext(), imgUrl, view);
					return;
				}
				break;
			case doc:
				// Comparisons ignore case; a doc-type extension not listed here keeps
				// ic_file_others.
				if ("txt".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_txt;
				} else if ("xls".equalsIgnoreCase(extension) || "xlsx".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_xls;
				} else if ("doc".equalsIgnoreCase(extension) || "docx".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_doc;
				} else if ("ppt".equalsIgnoreCase(extension) || "pptx".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_ppt;
				} else if ("pdf".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_pdf;
				}
				break;
			case audio:
				icon = R.drawable.ic_file_audio;
				break;
			case rar:
				// Within this type, only "apk" gets its own icon; every other extension gets the
				// zip icon.
				if ("apk".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_apk;
				} else {
					icon = R.drawable.ic_file_zip;
				}
				break;

			case unknow:
				// Only "psd" gets a dedicated icon among unknown types; the rest keep the default.
				if ("psd".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_psd;
				}
				break;
		}

		// Reached by every case that did not return; icon is still ic_file_others when no branch
		// changed it.
		ImageLoader.getInstance().loadResource(view.getContext(), icon, view);
	}

	/**
	 * Uses the item's own drawable and sets it directly, bypassing ImageLoader; a null drawable
	 * falls back to the apk icon.
	 */
	public static void showDrawable(ImageView imgIcon, FileItem item) {
		Drawable drawable = item.getIcon();

		if (drawable == null) {
			imgIcon.setImageResource(R.drawable.ic_file_apk);
		} else {
			imgIcon.setImageDrawable(drawable);
		}

	}

	/**
	 * Same as calling showCloudFileIconForMode with mode 0.
	 */
	public static void showCloudFileIcon(ImageView imgIcon, CloudFileBean cloudFile) {
		showCloudFileIconForMode(imgIcon, cloudFile,0);

	}
	public static void showCloudFileIconForMode(ImageView imgIcon, CloudFileBean cloudFile,int mode) {
		// The type comes from the bean's category, not from an extension, so showCloudIcon matches
		// category types such as word and excel instead of comparing extension strings.
		MediaTypes.MediaType type = MediaTypes.fromCategory(cloudFile.getCategory());

		showCloudIcon(imgIcon, type, cloudFile.getFullPath(), cloudFile.getPermission(), cloudFile,mode);
	}

	/**
	 * Mirrors loadIcon but passes the bean's mtime where loadIcon passes an empty string, and adds
	 * a folder case.
	 */
	private static void showCloudIcon(ImageView imgIcon, MediaTypes.MediaType type, String path, int permission, CloudFileBean cloudFile,int mode) {
		int icon = R.drawable.ic_file_others;

		switch (type) {
			case folder:
				// Permission 0 shows the public folder icon; any other value shows the plain
				// folder.
				if (permission == 0) {
					ImageLoader.getInstance().loadResource(imgIcon.getContext(), R.drawable.ic_folder_public, imgIcon);
				} else {
					ImageLoader.getInstance().loadResource(imgIcon.getContext(), R.drawable.ic_folder, imgIcon);
				}
				// Folders are fully handled here, so the final resource load must not run.
				return;
			case image:
				if (path.startsWith("/*usb-") && mode ==0) {
					icon = R.drawable.ic_file_image;
				}
				else {
					String imgUrl= UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), path,cloudFile.getMtime(), 3);
					if (mode==1)
						imgUrl = UrlBuilder.buildDeviceImageListUrl(BackupPreferences.getInstance().getDevice(), path, cloudFile.getMtime(), 3);
					else if (mode==2)
						imgUrl = UrlBuilder.buildRemoteImageListUrl(BackupPreferences.getInstance().getDevice(), path, cloudFile.getMtime(), 3);
					ImageLoader.getInstance().loadCached(imgIcon.getContext(), imgUrl, imgIcon);
					Logger2.log("file thumbNail url----" + imgUrl);
					return;
				}
				break;
			case video:
				if (path.startsWith("/*usb-")) {
					icon = R.drawable.ic_file_video;
				}
				else {
					String imgUrl= UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), path, cloudFile.getMtime(), 5);
					ImageLoader.getInstance().loadCached(imgIcon.getContext(), imgUrl, imgIcon);
					return;
				}
				break;
			case audio:
				icon = R.drawable.ic_file_audio;
				break;
			case word:
				icon = R.drawable.ic_file_doc;
				break;
			case excel:
				icon = R.drawable.ic_file_xls;
				break;
			case ppt:
				icon = R.drawable.ic_file_ppt;
				break;
			case pdf:
				icon = R.drawable.ic_file_pdf;
				break;
			case txt:
				icon = R.drawable.ic_file_txt;
				break;

			case zip:
				icon = R.drawable.ic_file_zip;
				break;
			case apk:
				icon = R.drawable.ic_file_apk;
				break;
		}

		ImageLoader.getInstance().loadResource(imgIcon.getContext(), icon, imgIcon);
	}
	/**
	 * Works on the local file system: a directory gets the folder icon and skips extension
	 * parsing.
	 */
	public static void showLocalFileIcon(ImageView imgIcon, File file){
		int icon = R.drawable.ic_file_others;
		if(file.isDirectory()){
			icon = R.drawable.ic_folder;
		}else{
			String path = file.getAbsolutePath();
			// The extension is the text after the last dot in the absolute path, e.g.
			// "/sdcard/a.MP4" gives "MP4"; a path with no dot gives "".
			String extension = (path).lastIndexOf(".") == -1 ? "" : (path).substring((path).lastIndexOf(".") + 1,
					(path).length());
			MediaTypes.MediaType type = MediaTypes.getMediaType(extension);
			switch (type) {
				case image:
				case video:
					// Image and video files are loaded from their local path through the cache,
					// with no existence check.
					ImageLoader.getInstance().loadCached(imgIcon.getContext(), path, imgIcon);
					return;
				case audio:
					// An existing audio file is loaded from its path; a missing one gets the audio
					// icon instead.
					if (file.exists()) {
						ImageLoader.getInstance().loadCached(imgIcon.getContext(), path, imgIcon);
						return;
					}
					icon = R.drawable.ic_file_audio;
					break;
				case doc:
					if ("txt".equalsIgnoreCase(extension)) {
						icon = R.drawable.ic_file_txt;
					} else if ("xls".equalsIgnoreCase(extension) || "xlsx".equalsIgnoreCase(extension)) {
						icon = R.drawable.ic_file_xls;
					} else if ("doc".equalsIgnoreCase(extension) || "docx".equalsIgnoreCase(extension)) {
						icon = R.drawable.ic_file_doc;
					} else if ("ppt".equalsIgnoreCase(extension) || "pptx".equalsIgnoreCase(extension)) {
						icon = R.drawable.ic_file_ppt;
					} else if ("pdf".equalsIgnoreCase(extension)) {
						icon = R.drawable.ic_file_pdf;
					}
					break;
				case rar:
					if ("apk".equalsIgnoreCase(extension)) {
						icon = R.drawable.ic_file_apk;
					} else {
						icon = R.drawable.ic_file_zip;
					}
					break;

				case unknow:
					if ("psd".equalsIgnoreCase(extension)) {
						icon = R.drawable.ic_psd;
					}
					break;
			}
		}

		ImageLoader.getInstance().loadResource(imgIcon.getContext(), icon, imgIcon);
	}

	/**
	 * Builds share thumbnails from fingerprint and date instead of the stored device. Images never
	 * check for a USB path, so they always load a URL.
	 */
	public static void loadThumbnail(ImageView view,String fingerprint,int mode, String date, String extension, String path) {
		MediaTypes.MediaType type = MediaTypes.getMediaType(extension);
		int icon = R.drawable.ic_file_others;
		switch (type) {
			case image:

					String imgUrl= UrlBuilder.buildShareImageListUrl(fingerprint,path, date, 3);
					// Mode 1 rebuilds the same share URL as the default; only mode 2 switches to
					// buildLocalImageListUrl.
					if (mode==1)
						imgUrl = UrlBuilder.buildShareImageListUrl(fingerprint, path, date, 3);
				    else if (mode==2)
						imgUrl = UrlBuilder.buildLocalImageListUrl(fingerprint, path, date, 3);
					ImageLoader.getInstance().loadCached(view.getContext(), imgUrl, view);
					Logger2.log("file thumbNail url----" + imgUrl);
					return;

			case video:
				// USB video gets the generic icon; any other video uses the share URL with size
				// code 5, whatever the mode.
				if (path.startsWith("/*usb-")) {
					icon = R.drawable.ic_file_video;
				}
				else {

					String imgUrl2= UrlBuilder.buildShareImageListUrl(fingerprint,path, date, 5);
					ImageLoader.getInstance().loadCached(view.getContext(), imgUrl2, view);
					return;
				}
				break;
			case doc:
				if ("txt".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_txt;
				} else if ("xls".equalsIgnoreCase(extension) || "xlsx".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_xls;
				} else if ("doc".equalsIgnoreCase(extension) || "docx".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_doc;
				} else if ("ppt".equalsIgnoreCase(extension) || "pptx".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_ppt;
				} else if ("pdf".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_pdf;
				}
				break;
			case audio:
				icon = R.drawable.ic_file_audio;
				break;
			case rar:
				if ("apk".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_file_apk;
				} else {
					icon = R.drawable.ic_file_zip;
				}
				break;

			case unknow:
				if ("psd".equalsIgnoreCase(extension)) {
					icon = R.drawable.ic_psd;
				}
				break;
		}

		// Reached only by non-thumbnail cases, with ic_file_others when nothing matched.
		ImageLoader.getInstance().loadResource(view.getContext(), icon, view);
	}

	/**
	 * Delegates to loadIcon with mode 0, so USB images show the generic image icon.
	 */
	public static void loadIconByPath(ImageView imgIcon, String extension, String path) {
		loadIcon(imgIcon,0, extension, path);
	}
}
