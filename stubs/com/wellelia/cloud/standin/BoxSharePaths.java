/*
 * Part of the box stand-in (BoxServer): the box's side of the share circles, a box folder or file
 * that a user shared in a circle (StandInData.Circle.files) as seen by the circle's members.
 *
 * A request of the app's share-circle screens carries is_share=1 and the member's circle token
 * (the circle service's login). Its paths name a shared file of a circle, /*share*\/<group id>/
 * <file id>/<path in it>: they are served from the folders of the user who shared that file on
 * this box, when the token's user is a member of the circle; the same /app/files.html methods as
 * the user's own files (BoxFilePaths), whose replies give the sharer's own paths, and the pipe's
 * uploads of the circle transfers (the token as their session). The file bodies of the circles
 * are BoxCirclePaths'.
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Map;

class BoxSharePaths {

    private BoxSharePaths() {
    }

    /** The prefix of the circles' paths: /*share*\/<group id>/<file id>/<path in the shared folder>. */
    static final String SHARE = "/*share*/";

    /**
     * A circle's request to /app/files.html: its circle paths (params starting with /*share*\/)
     * become the sharer's own paths; gives the sharer's account name, or null when the request
     * holds no circle path or one the token's user may not reach.
     */
    static String open(StandInData data, StandInServer.Call call) {
        String sharer = null;
        for (Map.Entry<String, JsonElement> param : call.params.entrySet()) {
            JsonElement value = param.getValue();
            if (value.isJsonPrimitive() && value.getAsString().startsWith(SHARE)) {
                String[] shared = resolve(data, call.query("dveid"), call.param("token"), value.getAsString());
                if (shared == null || (sharer != null && !sharer.equals(shared[0]))) {
                    return null;
                }
                sharer = shared[0];
                param.setValue(new JsonPrimitive(shared[1]));
            }
        }
        return sharer;
    }

    /**
     * The account name of the user who shared the circle file that this circle path names, and
     * the path in that user's folders; null when the file is not in a circle of the token's user
     * on the box hardwareId.
     */
    static String[] resolve(StandInData data, String hardwareId, String token, String path) {
        String uid = token == null ? null : data.circleTokens.get(token);
        if (uid == null || path == null || !path.startsWith(SHARE)) {
            return null;
        }
        String[] parts = path.substring(SHARE.length()).split("/", 3);
        StandInData.Circle circle;
        StandInData.CircleFile shared;
        try {
            circle = data.circleById(Integer.parseInt(parts[0]));
            shared = parts.length < 2 ? null : data.circleFile(Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
        if (circle == null || shared == null || !circle.files.contains(shared) || data.circleRole(circle, uid) == 0
                || !shared.hardware_id.equals(hardwareId) || data.accountById(shared.user_id) == null) {
            return null;
        }
        String rest = parts.length > 2 ? "/" + parts[2] : "";
        return new String[]{data.accountById(shared.user_id).username, BoxFilePaths.trimSlash(shared.path) + rest};
    }
}
