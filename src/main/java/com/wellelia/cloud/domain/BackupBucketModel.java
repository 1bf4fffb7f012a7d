/*
 * Describes one bucket for display, with id, name, path, an item count kept as a string, a video
 * flag and an optional attached BackupBean.
 */
package com.wellelia.cloud.domain;

public class BackupBucketModel {

	private String id;
	private String itemCount;
	private String name;
	private String path;
	private boolean isContainVideo;

	/**
	 * Held by reference and null until setBean is called.
	 */
	private BackupBean bean;
	public BackupBean getBean() {
		return bean;
	}

	public void setBean(BackupBean bean) {
		this.bean = bean;
	}

	public boolean isContainVideo() {
		return isContainVideo;
	}

	/**
	 * The setter drops the is prefix, while the getter keeps it.
	 */
	public void setContainVideo(boolean containVideo) {
		isContainVideo = containVideo;
	}

	public String getId() {
		return id;
	}

	public String getItemCount() {
		return itemCount;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setItemCount(String itemCount) {
		this.itemCount = itemCount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
