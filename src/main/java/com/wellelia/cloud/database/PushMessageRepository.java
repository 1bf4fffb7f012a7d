/*
 * Instance wrapper that forwards push-message storage calls to the CloudDataStore singleton. There
 * are two ways to change the handled flag: by code and message text, or by row id.
 */
package com.wellelia.cloud.database;

import com.wellelia.cloud.domain.PushMessageBean;

import java.util.List;

public class PushMessageRepository {
	public List<PushMessageBean> getPushMessages() {
		return CloudDataStore.getInstance().getPushMessages();
	}

	public void savePushMessage(int key, String value, boolean success) {
		// key is passed as the code and value as the message text, so the matching row is picked
		// by both.
		CloudDataStore.getInstance().updatePushHandledByCodeAndMessage(key, value, success);
	}

	public void updatePushHandled(int id, boolean handled) {
		// Picks the row by its numeric id rather than by code and message.
		CloudDataStore.getInstance().setPushHandledById(id, handled);
	}

	public void addPushMessage(PushMessageBean bean) {
		CloudDataStore.getInstance().savePushMessage(bean);
	}

	public void clearPushMessages() {
		CloudDataStore.getInstance().clearPushMessages();
	}
}
