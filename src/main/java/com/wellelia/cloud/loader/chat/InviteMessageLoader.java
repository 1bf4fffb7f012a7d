/*
 * Loads the stored friend-request notices from InviteMessageRepository on a background thread;
 * reload marks the content as changed so they are fetched again.
 */
package com.wellelia.cloud.loader.chat;

import android.content.Context;

import com.wellelia.cloud.database.InviteMessageRepository;
import com.wellelia.cloud.huanxin.domain.InviteMessage;
import com.wellelia.cloud.loader.BaseLoader;

import java.util.List;

/**
 * 好友申请通知列表
 */
public class InviteMessageLoader extends BaseLoader<List<InviteMessage>> {

    public InviteMessageLoader(Context context) {
        super(context);
    }

    @Override
    public List<InviteMessage> loadInBackground() {
        // A new repository each load; its list is passed on unchanged.
        return new InviteMessageRepository().getInvites();
    }

    /**
     * Loads again now when started, or at the next start otherwise.
     */
    public void reload() {
        onContentChanged();
    }
}
