/*
 * Stand-in for the IM SDK's EMMessageBody (io.hyphenate:hyphenate-chat), which cannot run on this
 * host: the base of every message body.
 */
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
