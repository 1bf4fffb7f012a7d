/*
 * Checks the upload of the log records that LogRepository keeps on the phone, started by a
 * connectivity broadcast, against the logs that StandIns.logs() has received. Two helpers collect
 * the titles on each side. The test compares them after each of two broadcasts, with app.run
 * between them so that each upload run can finish.
 */
package com.wellelia.cloud.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.cache.db.dao.LogRepository;
import com.wellelia.cloud.domain.log.LogBean;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The client's diagnostic logs (failed requests the app recorded) go to the log
 * server when the network comes back; a log the server refuses ends that run, and the rest wait
 * for the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MineLogUploadTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** The titles of the logs stored on the phone. */
    private static java.util.List<String> storedTitles() {
        // Builds a new list on each call, so each assert sees the store as it is at that moment.
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (LogBean log : LogRepository.getLogs()) {
            titles.add(log.getTitle());
        }
        return titles;
    }

    /** The titles of the logs the log server received. */
    private static java.util.List<String> receivedTitles() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (java.util.Map<String, String> log : StandIns.logs()) {
            titles.add(log.get("title"));
        }
        return titles;
    }

    @Test
    public void recordedLogsGoToTheLogServerWhenTheNetworkReturns() {
        AppDriver app = MineDriver.signInToMine();

        // Two failures recorded while the network was away; the first lost its content.
        LogRepository.addLog(new LogBean(null, "GetReSetProgress", "2"));
        // The first record has null content; it is the one that is refused below.
        LogRepository.addLog(new LogBean("私有云数据解密错误", "GetHardDiskMode", "2"));
        assertTrue(storedTitles().containsAll(java.util.Arrays.asList("GetReSetProgress", "GetHardDiskMode")));

        // The log without content is refused; the run ends there and the other one waits.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.run(1500);
        // The refused record has left the store, while the other was neither sent nor removed.
        assertTrue(storedTitles().toString(), !storedTitles().contains("GetReSetProgress")
                && storedTitles().contains("GetHardDiskMode"));
        assertTrue(receivedTitles().toString(), !receivedTitles().contains("GetHardDiskMode"));

        // A second broadcast starts a new run, which sends the remaining record.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.run(1500);
        assertTrue(receivedTitles().toString(), receivedTitles().contains("GetHardDiskMode"));
        assertTrue(storedTitles().toString(), !storedTitles().contains("GetHardDiskMode"));
        for (java.util.Map<String, String> log : StandIns.logs()) {
            if ("GetHardDiskMode".equals(log.get("title"))) {
                // The content arrives Base64-encoded (flag 0 is DEFAULT); the decoded text only
                // has to end with the stored content, so something may come before it.
                assertTrue(new String(android.util.Base64.decode(log.get("content"), 0)).endsWith("私有云数据解密错误"));
            }
        }
    }
}
