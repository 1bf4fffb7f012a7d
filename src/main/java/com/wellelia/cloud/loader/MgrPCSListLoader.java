/*
 * Reads the records of the account stored in AccountPreferences through
 * RecordRepository.getRecordList, on a background thread.
 */
package com.wellelia.cloud.loader;

import android.content.Context;

import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.RecordRepository;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: MgrPCSListLoader
 */
public class MgrPCSListLoader extends BaseLoader {

    public MgrPCSListLoader(Context context) {
        super(context);
    }


    @Override
    public Object loadInBackground() {
        return loadPcsItems();
    }

    public List<PcsInfo> loadPcsItems() {
        List<PcsInfo> items = new ArrayList<>();
        // With no stored username, the empty list is returned without touching the repository.
        // Otherwise the repository's list replaces it as it comes.
        String username = AccountPreferences.getInstance().getUsername();
        if (username != null) {
            items = RecordRepository.getRecordList(username);
        }
        return items;
    }
}
