/*
 * Tears down the previous account's subscriptions, sessions and local data, one after another,
 * when accounts are switched.
 */
package com.wellelia.cloud.util;

import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.database.CloudDataStore;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.PcsLoginNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets go of the account that was signed in last, before another account takes its place: its
 * MQTT user topic, its box session (transfers, backups, box database), its chat login and its
 * user database. Call it while the last account's uid is still the stored one, i.e. before
 * AppPreferences.setLastArsUid.
 */
public class SessionCleaner {

    public static void clean() {
        List<String> topics = new ArrayList<>();
        // Only the user topic of the last uid is dropped here; the list holds that single
        // wildcard.
        topics.add(ArsMQTTClient.multicastUserWildcard(AppPreferences.getInstance().getLastArsUid()));
        ArsMQTTClient.getInstance().unsubscribeAll(topics);

        // Skipped when no pcs id is stored, so an account without a box session is not logged out
        // of one.
        if (AccountPreferences.getInstance().hasPcsId()) {
            PcsLoginNavigator.logout(false);
        }
        ServiceChatManager.getInstance().logout(false, null);
        CloudDataStore.clearInstance();
    }
}
