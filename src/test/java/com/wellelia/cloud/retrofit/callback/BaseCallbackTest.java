package com.wellelia.cloud.retrofit.callback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.MobileLoginRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.standin.StandIns;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A screen's callback, sent through RetrofitClient to the cloud stand-in as the login screen sends it. */
@RunWith(RobolectricTestRunner.class)
public class BaseCallbackTest {

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /** Overrides only what a screen must; records the calls and keeps the default bodies. */
    static class Recorder extends BaseCallback<BaseResponse> {
        /**
         * Hook names in the order they were called; send waits on the "ended" entry.
         */
        final List<String> calls = new ArrayList<>();
        BaseResponse response;

        @Override public void onStart() { calls.add("sent"); }
        @Override public void onSuccess(BaseResponse response) { this.response = response; calls.add("success"); }
        /**
         * Calling super keeps the default failure handling, which is what shows the toast the test
         * checks.
         */
        @Override public void onFailure(int code, String message) { calls.add("failure " + code); super.onFailure(code, message); }
        @Override public void onError(Throwable throwable) { calls.add("error " + throwable); super.onError(throwable); }
        @Override public void onFinish() { calls.add("ended"); super.onFinish(); }
    }

    @Test
    public void aFailureCodeIsToastedByDefaultAndASuccessGoesToOnSuccessOnly() throws Exception {
        StandIns.start(new File("target/callback-box"));
        ArsCloudApplication.isDebugMode = false;
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        Recorder failed = send(screen, new MobileLoginRequest("13800000002", "not-the-password"));
        // A failure must not also reach onSuccess or onError; the list holds exactly start,
        // failure with its code, and finish.
        assertEquals("[sent, failure 2, ended]", failed.calls.toString());
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Recorder ok = send(screen, new MobileLoginRequest("13800000002", "wellelia02"));
        assertEquals("[sent, success, ended]", ok.calls.toString());
        assertEquals("13800000002", ((DeviceBean) ok.response.getData()).userinfo.username);
        // The toast count was reset just before, so zero proves a success shows nothing by
        // default.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * The request completes off the main thread and posts its callbacks to the main looper. The
     * loop advances that looper in 50 ms steps and sleeps 20 ms so the network side can progress,
     * stopping at "ended" or after 10 s. On timeout it returns anyway, and the caller's order
     * assertion fails.
     */
    private static Recorder send(AppCompatActivity screen, MobileLoginRequest request) throws InterruptedException {
        Recorder callback = new Recorder();
        RetrofitClient.getInstance().request(screen, request, callback);
        long end = System.currentTimeMillis() + 10000;
        while (!callback.calls.contains("ended") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return callback;
    }
}
