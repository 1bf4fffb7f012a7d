/*
 * Stand-in for the helpdesk (kefu) chat SDK's MessageHelper, which no registry serves: reads the
 * service's special payloads from a message's "msgtype" and "weichat" attributes.
 */
package com.hyphenate.helpdesk.model;

import com.hyphenate.chat.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {

    /**
     * The robot's menu ("choice" under "msgtype"), or null when the message carries none.
     */
    public static JSONObject getRobotMenu(Message message) {
        try {
            JSONObject msgtype = message.getJSONObjectAttribute("msgtype");
            return msgtype == null ? null : msgtype.optJSONObject("choice");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The offer to transfer to a human agent ("ctrlArgs" under "weichat" when its "ctrlType" is
     * "TransferToKfHint"), or null when the message carries none.
     */
    public static JSONObject getToCustomServiceInfo(Message message) {
        try {
            JSONObject weichat = message.getJSONObjectAttribute("weichat");
            if (weichat == null || !"TransferToKfHint".equals(weichat.optString("ctrlType"))) {
                return null;
            }
            return weichat.optJSONObject("ctrlArgs");
        } catch (JSONException e) {
            return null;
        }
    }
}
