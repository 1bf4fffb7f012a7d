/*
 * Loads the saved friends, customer service included, from FriendRepository on a background
 * thread.
 */
package com.wellelia.cloud.loader.chat;

import android.content.Context;

import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.loader.BaseLoader;

import java.util.List;

/**
 * 联系人列表：本地保存的好友（含客服），按存储中的顺序
 */
public class ContactLoader extends BaseLoader<List<FriendBean.FriendData>> {

    public ContactLoader(Context context) {
        super(context);
    }

    @Override
    public List<FriendBean.FriendData> loadInBackground() {
        // A new repository each load; its list is passed on unchanged.
        return new FriendRepository().getFriends();
    }
}
