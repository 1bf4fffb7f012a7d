/*
 * Saves search keywords through the CloudDatabase singleton.
 */
package com.wellelia.cloud.localdb;

import android.content.Context;

public class CloudOperationHelper {

	/**
	 * The context is not stored or used.
	 */
	public CloudOperationHelper(Context context) {
		
	}
	
	public void saveKeyword(String keyword) {
		CloudDatabase.getInstance().saveSearchKeyword(keyword);
	}
	
}
