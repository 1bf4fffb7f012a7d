/*
 * Follows the same flow as MgrPCSListLoader but queries RecordRepository.getRecords.
 * loadInBackground returns the list for the username stored in AccountPreferences.
 */
package com.wellelia.cloud.loader;

import android.content.Context;

import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.RecordRepository;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次性读取当前用户的全部记录
 * @ClassName: PCSListLoader
 */
public class PCSListLoader extends BaseLoader {

    public PCSListLoader(Context context) {
        super(context);
    }


    @Override
    public Object loadInBackground() {
        return loadPcsItems();
    }

    public List<PcsInfo> loadPcsItems() {
        List<PcsInfo> items = new ArrayList<>();
        String username = AccountPreferences.getInstance().getUsername();
        // A null username skips the query and yields an empty list, so no lookup runs before an
        // account is stored.
        if (username != null) {
            items = RecordRepository.getRecords(username);
        }
        return items;
    }
}
