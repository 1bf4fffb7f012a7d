/*
 * Kinds of action offered in the bottom bar and the overflow list.
 */
package com.wellelia.cloud.domain.actions;

public enum BottomActionType{
    DELETE,
    UPLOAD,
    DOWNLOAD,
    PLAY,
    RENAME,
    COPY,
    MOVE,
    SHARE,
    DLNA,
    PROPERTY,
    MORE,
    OPEN_OTHERS,
}
