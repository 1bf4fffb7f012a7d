/*
 * Stand-in for ShareSDK's Platform (not served by any registry): sharing is an outside service, so
 * this is a plain stand-in that never reaches the network.
 * share keeps the parameters and, as the real one does once the platform has taken the share,
 * reports it complete to the listener on the main thread; a test may make the next share answer
 * onError or onCancel instead (answerNextShare).
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

    public static final int ACTION_SHARE = 9;

    /** The answers a share can get. */
    public static final int COMPLETE = 0;
    public static final int ERROR = 1;
    public static final int CANCEL = 2;

    /** The answer of the next share of any platform; back to COMPLETE once given. */
    private static int nextAnswer = COMPLETE;

    private final String name;
    private PlatformActionListener listener;
    private ShareParams lastShare;

    protected Platform(String name) {
        this.name = name;
    }

    /** Makes the next share answer COMPLETE, ERROR or CANCEL. */
    public static synchronized void answerNextShare(int answer) {
        nextAnswer = answer;
    }

    private static synchronized int takeAnswer() {
        int answer = nextAnswer;
        nextAnswer = COMPLETE;
        return answer;
    }

    public String getName() {
        return name;
    }

    /** What this platform was asked to share last; null before any share. */
    public ShareParams lastShare() {
        return lastShare;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        lastShare = params;
        final int answer = takeAnswer();
        final PlatformActionListener current = listener;
        if (current == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer == ERROR) {
                    current.onError(Platform.this, ACTION_SHARE, new Throwable("share failed"));
                } else if (answer == CANCEL) {
                    current.onCancel(Platform.this, ACTION_SHARE);
                } else {
                    current.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
    }

    public static class ShareParams {
        private String title;
        private String text;
        private String url;
        private Bitmap imageData;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }

        public Bitmap getImageData() {
            return imageData;
        }

        public int getShareType() {
            return shareType;
        }
    }
}
