/*
 * Builds the bottom action bar model for a file, chosen by where the file is listed (local,
 * transfer, cloud or received) and by its MediaType. Each public getter switches on the media type
 * and delegates to a private builder. The builder allocates fresh arrays: a five-slot
 * BottomActionItem row, and a BottomMoreActionItem overflow list when the row ends in MORE,
 * otherwise null. No state is kept between calls, so every call returns a new BottomActionBean
 * whose arrays no other caller shares.
 */
package com.wellelia.cloud.ui;

import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionItem;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.domain.actions.BottomMoreActionItem;
import com.wellelia.cloud.media.MediaTypes.MediaType;

public class BottomActionFactory {

    /**
     * No fields are kept, so one instance can serve any number of calls.
     */
    public BottomActionFactory() {
    }

    /**
     * Local ZIP row is DELETE, DOWNLOAD, RENAME, SHARE and PROPERTY, every item built with true
     * and no overflow list; the local image, video, doc and APK builders produce the same
     * sequence.
     */
    private BottomActionBean buildLocalZipActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, true);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.PROPERTY, true);

        return new BottomActionBean(normalItems, null);
    }

    /**
     * Yields the same five entries as buildLocalZipActions but in separate arrays, so a caller
     * changing one bean leaves the other untouched.
     */
    private BottomActionBean buildLocalApkActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, true);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.PROPERTY, true);

        return new BottomActionBean(normalItems, null);
    }

    /**
     * Same sequence as the local ZIP row.
     */
    private BottomActionBean buildLocalDocActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, true);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.PROPERTY, true);

        return new BottomActionBean(normalItems, null);
    }

    /**
     * Audio is the only local row that differs: PLAY takes slot 1, DOWNLOAD moves to slot 2, and
     * RENAME is left out of the row.
     */
    private BottomActionBean buildLocalAudioActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.PLAY, true);
        normalItems[2] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.PROPERTY, true);

        return new BottomActionBean(normalItems, null);
    }

    /**
     * Same sequence as the local ZIP row.
     */
    private BottomActionBean buildLocalVideoActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, true);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.PROPERTY, true);

        return new BottomActionBean(normalItems, null);
    }

    /**
     * Same sequence as the local ZIP row.
     */
    private BottomActionBean buildLocalImageActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, true);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.PROPERTY, true);

        return new BottomActionBean(normalItems, null);
    }

    /**
     * Transfer rows keep DELETE and DOWNLOAD in the first two slots and MORE in slot 4. Here MOVE
     * and COPY fill slots 2 and 3, and the overflow holds SHARE through the one-argument
     * constructor and RENAME, DLNA and PROPERTY built with false.
     */
    private BottomActionBean buildTransferImageActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.MOVE, true);
        normalItems[3] = new BottomActionItem(BottomActionType.COPY, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, true);

        // The array length must equal the number of entries filled in, since any extra slot would
        // stay null inside the overflow list.
        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[4];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.SHARE);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.RENAME, false);
        moreItems[2] = new BottomMoreActionItem(BottomActionType.DLNA, false);
        moreItems[3] = new BottomMoreActionItem(BottomActionType.PROPERTY, false);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Identical to the transfer image set except that OPEN_OTHERS replaces DLNA at overflow slot
     * 2.
     */
    private BottomActionBean buildTransferVideoActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.MOVE, true);
        normalItems[3] = new BottomActionItem(BottomActionType.COPY, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, true);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[4];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.SHARE);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.RENAME, false);
        moreItems[2] = new BottomMoreActionItem(BottomActionType.OPEN_OTHERS, false);
        moreItems[3] = new BottomMoreActionItem(BottomActionType.PROPERTY, false);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Transfer audio puts PLAY in slot 2 and MOVE in slot 3, which pushes COPY out of the row into
     * the overflow list. That gives five overflow entries, the most of any builder here.
     */
    private BottomActionBean buildTransferAudioActions() {

        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.PLAY, true);
        normalItems[3] = new BottomActionItem(BottomActionType.MOVE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, true);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[5];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.OPEN_OTHERS, false);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.RENAME, false);
        moreItems[2] = new BottomMoreActionItem(BottomActionType.COPY);
        moreItems[3] = new BottomMoreActionItem(BottomActionType.SHARE);
        moreItems[4] = new BottomMoreActionItem(BottomActionType.PROPERTY, false);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Transfer doc overflow has three entries, RENAME, SHARE and PROPERTY, with neither DLNA nor
     * OPEN_OTHERS.
     */
    private BottomActionBean buildTransferDocActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.MOVE, true);
        normalItems[3] = new BottomActionItem(BottomActionType.COPY, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, true);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[3];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.RENAME, false);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.SHARE);
        moreItems[2] = new BottomMoreActionItem(BottomActionType.PROPERTY, false);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Transfer ZIP overflow holds only RENAME and SHARE, so PROPERTY appears nowhere in this set.
     */
    private BottomActionBean buildTransferZipActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.MOVE, true);
        normalItems[3] = new BottomActionItem(BottomActionType.COPY, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, true);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[2];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.RENAME, false);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.SHARE);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Transfer APK overflow is OPEN_OTHERS, SHARE, RENAME and PROPERTY, with SHARE the only one
     * built through the one-argument constructor.
     */
    private BottomActionBean buildTransferApkActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.DOWNLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.MOVE, true);
        normalItems[3] = new BottomActionItem(BottomActionType.COPY, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, true);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[4];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.OPEN_OTHERS, false);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.SHARE);
        moreItems[2] = new BottomMoreActionItem(BottomActionType.RENAME, false);
        moreItems[3] = new BottomMoreActionItem(BottomActionType.PROPERTY, false);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Cloud rows put UPLOAD where other rows put DOWNLOAD, in slot 1. Here RENAME and MORE carry
     * false while DELETE, UPLOAD and SHARE carry true, and every overflow item uses the
     * one-argument constructor.
     */
    private BottomActionBean buildCloudImageActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.UPLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, false);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, false);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[2];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.DLNA);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.PROPERTY);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Cloud video puts PLAY, flagged false, in slot 2 where the image row has RENAME. RENAME then
     * moves into the overflow list alongside OPEN_OTHERS, DLNA and PROPERTY.
     */
    private BottomActionBean buildCloudVideoActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.UPLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.PLAY, false);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, false);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[4];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.OPEN_OTHERS);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.RENAME);
        moreItems[2] = new BottomMoreActionItem(BottomActionType.DLNA);
        moreItems[3] = new BottomMoreActionItem(BottomActionType.PROPERTY);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Unlike cloud video, PLAY here is flagged true, and the overflow drops DLNA, leaving three
     * entries.
     */
    private BottomActionBean buildCloudAudioActions() {

        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.UPLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.PLAY, true);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, false);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[3];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.OPEN_OTHERS);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.RENAME);
        moreItems[2] = new BottomMoreActionItem(BottomActionType.PROPERTY);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Cloud doc keeps PROPERTY in the visible row at slot 3, so its overflow list holds only
     * OPEN_OTHERS.
     */
    private BottomActionBean buildCloudDocActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.UPLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[3] = new BottomActionItem(BottomActionType.PROPERTY, false);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, false);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[1];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.OPEN_OTHERS);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Cloud ZIP has no MORE slot and passes null for the overflow, so all five actions, ending
     * with PROPERTY, sit in the row.
     */
    private BottomActionBean buildCloudZipActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.UPLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, false);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.PROPERTY, false);

        return new BottomActionBean(normalItems, null);
    }

    /**
     * Same entries as cloud ZIP; getCloudActions and getReceivedActions also return this set for
     * media types outside the six they name.
     */
    private BottomActionBean buildCloudApkActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.UPLOAD, true);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, false);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.PROPERTY, false);

        return new BottomActionBean(normalItems, null);
    }

    /**
     * Received rows offer neither DOWNLOAD nor UPLOAD. The image row puts DLNA in slot 4 instead
     * of MORE, so it has no overflow list.
     */
    private BottomActionBean buildReceivedImageActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.RENAME, false);
        normalItems[2] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[3] = new BottomActionItem(BottomActionType.PROPERTY, false);
        normalItems[4] = new BottomActionItem(BottomActionType.DLNA, false);

        return new BottomActionBean(normalItems, null);
    }

    /**
     * Received video has PLAY false at slot 1, RENAME false and SHARE true, with DLNA, OPEN_OTHERS
     * and PROPERTY moved into the overflow list.
     */
    private BottomActionBean buildReceivedVideoActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.PLAY, false);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, false);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, false);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[3];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.DLNA);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.OPEN_OTHERS);
        moreItems[2] = new BottomMoreActionItem(BottomActionType.PROPERTY);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Same shape as received video, but PLAY is flagged true and DLNA is absent from the overflow.
     */
    private BottomActionBean buildReceivedAudioActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.PLAY, true);
        normalItems[2] = new BottomActionItem(BottomActionType.RENAME, false);
        normalItems[3] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, false);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[2];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.OPEN_OTHERS);
        moreItems[1] = new BottomMoreActionItem(BottomActionType.PROPERTY);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * getReceivedActions shares this set among doc, APK and ZIP; PROPERTY stays visible at slot 3
     * and only OPEN_OTHERS goes to the overflow.
     */
    private BottomActionBean buildReceivedDocActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = new BottomActionItem(BottomActionType.RENAME, false);
        normalItems[2] = new BottomActionItem(BottomActionType.SHARE, true);
        normalItems[3] = new BottomActionItem(BottomActionType.PROPERTY, false);
        normalItems[4] = new BottomActionItem(BottomActionType.MORE, false);

        BottomMoreActionItem[] moreItems = new BottomMoreActionItem[1];
        moreItems[0] = new BottomMoreActionItem(BottomActionType.OPEN_OTHERS);

        return new BottomActionBean(normalItems, moreItems);
    }

    /**
     * Keeps the five-slot length with only DELETE set and slots 1 to 4 null, so code that reads
     * this row has to skip null entries rather than dereference every slot.
     */
    public BottomActionBean defaultActions() {
        BottomActionItem[] normalItems = new BottomActionItem[5];
        normalItems[0] = new BottomActionItem(BottomActionType.DELETE, true);
        normalItems[1] = null;
        normalItems[2] = null;
        normalItems[3] = null;
        normalItems[4] = null;

        return new BottomActionBean(normalItems, null);
    }

    public BottomActionBean getCloudActions(MediaType mediaType) {

        // A null mediaType throws NullPointerException here before any case runs, because a switch
        // on an enum reads its ordinal; the other three getters behave the same way.
        switch (mediaType) {
            case image:
                return buildCloudImageActions();
            case video:
                return buildCloudVideoActions();
            case audio:
                return buildCloudAudioActions();
            case doc:
                return buildCloudDocActions();
            case apk:
                return buildCloudApkActions();
            case zip:
                return buildCloudZipActions();
            // Any MediaType constant other than the six named here falls to the cloud APK set.
            default:
                return buildCloudApkActions();
        }

    }

    public BottomActionBean getReceivedActions(MediaType mediaType) {

        switch (mediaType) {
            case image:
                return buildReceivedImageActions();
            case video:
                return buildReceivedVideoActions();
            case audio:
                return buildReceivedAudioActions();
            case doc:
            // doc, apk and zip fall through to one shared return, so the three types always get
            // identical received actions.
            case apk:
            case zip:
                return buildReceivedDocActions();
            default:
                return buildCloudApkActions();
        }

    }

    public BottomActionBean getLocalActions(MediaType mediaType) {

        // Every case assigns the final local exactly once and then breaks, so the compiler can
        // confirm it is definitely assigned before the return.
        final BottomActionBean result;

        switch (mediaType) {
            case image:
                result = buildLocalImageActions();
                break;
            case video:
                result = buildLocalVideoActions();
                break;
            case audio:
                result = buildLocalAudioActions();
                break;
            case doc:
                result = buildLocalDocActions();
                break;
            case apk:
                result = buildLocalApkActions();
                break;
            case zip:
                result = buildLocalZipActions();
                break;
            // Unlisted media types get the local APK set, which has the same entries as every
            // other local row except audio.
            default:
                result = buildLocalApkActions();
                break;
        }

        return result;
    }

    /**
     * Same dispatch as getLocalActions, but over the transfer builders, with the transfer APK set
     * as the fallback.
     */
    public BottomActionBean getTransferActions(MediaType mediaType) {
        final BottomActionBean result;

        switch (mediaType) {
            case image:
                result = buildTransferImageActions();

                break;
            case video:
                result = buildTransferVideoActions();

                break;
            case audio:
                result = buildTransferAudioActions();

                break;
            case doc:
                result = buildTransferDocActions();

                break;
            case apk:
                result = buildTransferApkActions();

                break;
            case zip:
                result = buildTransferZipActions();

                break;
            default:
                result = buildTransferApkActions();

                break;
        }

        return result;
    }

}
