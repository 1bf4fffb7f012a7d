/*
 * Thin instance wrapper over the CloudDataStore singleton for friend-invitation records: save,
 * read, count unread, mark read, change state and delete. Each method is a single delegation with
 * no state or checks here.
 */
package com.wellelia.cloud.database;

import com.wellelia.cloud.huanxin.domain.InviteMessage;

import java.util.List;

public class InviteMessageRepository {
	/**
	 * Delegates to markAllInvitesRead; clearInvites below is the one that calls
	 * clearInviteMessages.
	 */
	public void markAllRead() {
		CloudDataStore.getInstance().markAllInvitesRead();
	}

	/**
	 * The given state is passed to the store as the invite's operation value for the record with
	 * this id.
	 */
	public void updateInviteStatus(long id, int state) {
		CloudDataStore.getInstance().updateInviteOperation(id, state);
	}

	public void saveInvite(InviteMessage msg) {
		CloudDataStore.getInstance().saveInviteMessage(msg);
	}

	public void deleteInvite(String userId) {
		// Removal is keyed by the sending user's id, not by message id.
		CloudDataStore.getInstance().deleteInviteMessagesFrom(userId);
	}

	public InviteMessage getLatestInvite() {
		return CloudDataStore.getInstance().getLatestInviteMessage();
	}

	public List<InviteMessage> getInvites() {
		return CloudDataStore.getInstance().getInviteMessages();
	}

	/**
	 * The count comes straight from the store's getUnreadInviteCount.
	 */
	public int getUnreadCount() {
		return CloudDataStore.getInstance().getUnreadInviteCount();
	}

	public void clearInvites() {
		CloudDataStore.getInstance().clearInviteMessages();
	}
}
