/*
 * Stand-in for the IM SDK's EMVoiceMessageBody (io.hyphenate:hyphenate-chat), which cannot run on
 * this host: the body of a voice message, with its length in seconds.
 */
package com.hyphenate.chat;

import java.io.File;

public class EMVoiceMessageBody extends EMFileMessageBody {

    private final int length;

    public EMVoiceMessageBody(File voiceFile, int length) {
        super(voiceFile.getAbsolutePath());
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
