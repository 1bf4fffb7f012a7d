/*
 * Limits the photo viewer to the single photo it was opened with, leaving out the shared urlList
 * and folder listing, and lets callers show or hide the original checkbox.
 */
package com.wellelia.cloud.activity.chat;

import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.domain.UrlBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photo of one chat message ("currentbean"). "Original" is offered only for photos that
 * link to a PCS file.
 */
public class ChatPhotoActivity extends PhotoViewActivity {

    @Override
    protected List<UrlBean> loadUrls(UrlBean current) {
        List<UrlBean> list = new ArrayList<UrlBean>();
        // With no current photo the list stays empty and the viewer has no pages.
        if (current != null) {
            list.add(current);
        }
        return list;
    }

    public void setRawVisible(boolean visible) {
        setRawCheckBoxVisible(visible);
    }
}
