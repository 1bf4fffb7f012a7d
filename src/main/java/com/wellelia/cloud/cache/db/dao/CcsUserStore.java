/*
 * Thin instance wrapper that forwards user lookups, default-device updates and saves to the shared
 * CloudDatabase singleton, adding no logic or caching of its own.
 */
package com.wellelia.cloud.cache.db.dao;

import com.wellelia.cloud.cache.db.CcsUser;
import com.wellelia.cloud.cache.db.CloudDatabase;

public class CcsUserStore {
	
	public CcsUser getCcsUser(String account) {
		return CloudDatabase.getInstance().getUser(account);
	}
	
	/**
	 * 更新用户的默认设备
	 */
	public void updateCcsUser(String account, String defaultPcsId) {
		CloudDatabase.getInstance().updateDefaultDevice(account, defaultPcsId);
	}
	
	public boolean saveCcsUser(CcsUser user) {
		return CloudDatabase.getInstance().insertUser(user);
	}
}
