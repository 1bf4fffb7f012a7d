/*
 * Static pass-through that reads and writes DDNS entries through the CloudDatabase singleton, with
 * no logic of its own.
 */
package com.wellelia.cloud.cache.db.dao;

import com.wellelia.cloud.cache.db.CloudDatabase;
import com.wellelia.cloud.domain.DDNSBean;

/**
 * DDNS配置
 */
public class DdnsStore {
	
	/**
	 * 获取ddns配置
	 */
	public static DDNSBean getDdns(String pcsId) {
		return CloudDatabase.getInstance().getDdns(pcsId);
	}
	
	/**
	 * 保存ddns信息
	 */
	public static void saveDdns(DDNSBean db) {
		CloudDatabase.getInstance().insertDdns(db);
	}
}
