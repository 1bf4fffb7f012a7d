/*
 * Signs in as account 10001 and publishes MQTT messages through MqttProbe on topics under
 * ars/multicast/user/10001. It then checks the popups they raise, the changes they make to the box
 * in StandIns.data(), and the notifications page that lists them. apply publishes one join request
 * and waits for its popup, and button finds a notification row's action button by its title.
 * Together they let the test walk through live approval, a stale request and clearing the list, in
 * that order.
 */
package com.wellelia.cloud.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.mine.NotificationsActivity;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * A join request arrives live (MQTT 3001) and is approved from its popup; the
 * notifications list shows it handled, approving a stale one there meets the cloud's "no such
 * application", and the list is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class MineNotificationsTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void joinRequestIsApprovedLiveThenListedAndCleared() throws Exception {
        AppDriver app = MineDriver.signInToMine();
        StandInData.Box box = StandIns.data().boxByHardwareId("WLC0001A2B3C");
        // Bob (10002) is a pending applicant at the start, which the live approval below relies
        // on.
        assertTrue(box.applicants.contains("10002"));

        // A box's upgrade-start notice without a payload leaves the main screen as it is, and
        // the box's next notice (shut down by power loss) still shows.
        try (MqttProbe cloud = new MqttProbe(null)) {
            // The probe is closed by try-with-resources as soon as both messages are out, and
            // app.run then lets the app handle them; code 2011 comes with an empty ext and no
            // payload.
            cloud.publish("ars/multicast/user/10001/notice/upgrade/start", "{\"code\":2011,\"ext\":{}}");
            cloud.publish("ars/multicast/user/10001/notice/sys/shutdownflag",
                    "{\"code\":2015,\"ext\":{},\"payload\":{\"status\":1}}");
        }
        app.run(1500);
        assertEquals(MainActivity.class, app.current().getClass());
        assertNotNull(MineDriver.dialog(app, "illegal_shutdown"));
        // Dismissed before the next pushes; the 300 ms lets the dismissal finish.
        MineDriver.dialog(app, "illegal_shutdown").dismiss();
        app.run(300);

        // The cloud tells the admin's phones of Bob's application, agreed in its popup; then of
        // one by Carol, a user already (stale), whose popup is closed.
        apply(app, "13800000002", "10002");
        // Agreeing in the popup accepts Bob: he becomes a member and the box's applicant list
        // empties.
        MineDriver.clickInDialog(app, "dialog_pcs_apply", R.id.agree_btn);
        app.run(800);
        assertEquals(app.current().getString(R.string.agreed), ShadowToast.getTextOfLatestToast());
        assertTrue(StandIns.data().member(box, "10002") != null);
        assertTrue(box.applicants.isEmpty());
        // Carol (10003) is already a member, so her request is stale; closing its popup leaves it
        // unhandled.
        apply(app, "13800000003", "10003");
        MineDriver.clickInDialog(app, "dialog_pcs_apply", R.id.close_btn);
        app.run(300);

        // The notifications list: Bob's application handled already, Carol's offering 同意,
        // which meets the cloud's "no such application".
        app.view(R.id.my_notification_layout).performClick();
        app.run(800);
        assertEquals(NotificationsActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("申请加入 Family Box"));
        // Rows are found by their title, which is the account, not by position.
        assertEquals("已处理", button(app, "13800000002").getText().toString());
        TextView agree = button(app, "13800000003");
        assertEquals("同意", agree.getText().toString());
        agree.performClick();
        app.run(800);
        // The cloud has no such application for Carol, so its message comes as a toast and the row
        // is still marked handled.
        assertEquals("批准通知不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("已处理", button(app, "13800000003").getText().toString());
        // No row offers 同意 any more.
        assertTrue(app.texts().toString(), !app.texts().contains("同意"));

        // On this page rightTvBtn clears the list: the adapter ends up with no items and the
        // no_data view shows.
        app.view(R.id.rightTvBtn).performClick();
        app.run(500);
        assertEquals(0, ((RecyclerView) app.view(R.id.list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, app.view(R.id.no_data).getVisibility());
    }

    /** The cloud's push of a join request by this account; its popup shows. */
    private static void apply(AppDriver app, String account, String uid) throws Exception {
        try (MqttProbe cloud = new MqttProbe(null)) {
            // The payload's account and uid name the applicant; hardware_id and device_alias name
            // the box the popup refers to.
            cloud.publish("ars/multicast/user/10001/account/bind/apply",
                    "{\"code\":3001,\"ext\":{},\"payload\":{\"account\":\"" + account + "\",\"uid\":\"" + uid + "\","
                            + "\"hardware_id\":\"WLC0001A2B3C\",\"device_alias\":\"Family Box\",\"avatar\":\"\","
                            + "\"message\":\"" + account + " 申请加入 Family Box\"}}");
        }
        // 1500 ms lets the push arrive and the popup show before it is asserted.
        app.run(1500);
        assertNotNull(MineDriver.dialog(app, "dialog_pcs_apply"));
    }

    /** The button of the notification row whose title is this account. */
    private static TextView button(AppDriver app, String account) {
        RecyclerView list = app.view(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only laid-out rows are children; each row's title holds the account.
            if (account.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row.findViewById(R.id.btn);
            }
        }
        throw new AssertionError("no row of " + account + " in " + app.texts());
    }
}
