/*
 * Stand-in for the helpdesk EaseUI library's Emojicon, which no registry serves: the emoji a user
 * picks; the code only passes it along.
 */
package com.hyphenate.helpdesk.emojicon;

public class Emojicon {
}
