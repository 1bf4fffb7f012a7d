/*
 * Renames a friend by POSTing form field _r to app.html with
 * [{Friend:{type:mod,fid:...,fname:...}}]. The id and the new name are fixed at construction, and
 * the response body is untyped.
 */
package com.wellelia.cloud.retrofit.friend;

import com.wellelia.cloud.retrofit.base.BaseUserRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class ModifyFriend extends BaseUserRequest {
    /**
     * Both values are set only in the constructor and read when buildSignature() runs inside
     * buildRequest.
     */
    private String friendId, friendName;

    public ModifyFriend(String friendId,String friendName){
        this.friendId = friendId;
        this.friendName = friendName;
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(ModifyFriendApi.class).send(buildSignature());
    }

    @Override
    protected String getMethod() {
        return null;
    }

    private String buildSignature(){
        try {
            JSONObject o1 = new JSONObject();
            JSONObject o2 = new JSONObject();
            JSONArray array = new JSONArray();
            o1.put("type","mod");
            o1.put("fid",friendId);
            // A null friendName drops the fname key, because JSONObject.put removes a key given
            // null.
            o1.put("fname",friendName);
            o2.put("Friend",o1);
            array.put(o2);
            return array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    private interface ModifyFriendApi{
        @FormUrlEncoded
        @POST("app.html")
        Flowable<BaseResponse<Object>> send(@Field("_r")String signature);
    }
}
