/*
 * Stand-in for the IM SDK's EMNormalFileMessageBody (io.hyphenate:hyphenate-chat), which cannot
 * run on this host: the body of a plain file message.
 */
package com.hyphenate.chat;

import java.io.File;

public class EMNormalFileMessageBody extends EMFileMessageBody {

    public EMNormalFileMessageBody(File file) {
        super(file.getAbsolutePath());
    }
}
