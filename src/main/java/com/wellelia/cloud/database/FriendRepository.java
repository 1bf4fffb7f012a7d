/*
 * Instance-method wrapper that passes friend reads, writes and deletes to the CloudDataStore
 * singleton and keeps no state of its own. Lookups come in two kinds: getFriend matches on session
 * user, while findFriend matches on friend id.
 */
package com.wellelia.cloud.database;

import com.wellelia.cloud.domain.FriendBean;

import java.util.List;

public class FriendRepository {
	public FriendBean.FriendData getFriend(String id) {
		return CloudDataStore.getInstance().getFriendBySessionUser(id);
	}

	public List<FriendBean.FriendData> getFriends() {
		// The no-argument form always asks the store with good set to true.
		return getFriends(true);
	}

	public List<FriendBean.FriendData> getFriends(boolean good) {
		return CloudDataStore.getInstance().getFriends(good);
	}

	public void saveFriends(List<FriendBean.FriendData> friends) {
		// Delegates to the store's replaceFriends, so saving hands over the whole list in one
		// call.
		CloudDataStore.getInstance().replaceFriends(friends);
	}

	public FriendBean.FriendData findFriend(String friendId) {
		return CloudDataStore.getInstance().getFriendById(friendId);
	}

	public void deleteFriend(String friendId) {
		CloudDataStore.getInstance().deleteFriend(friendId);
	}
}
