/*
 * Sends a friend request by POSTing form field _r to app.html. The field carries a JSON array with
 * one Friend object of type add, built from the friend id and the verification message.
 * getMethod() returns null, and the response body is left untyped as Object.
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

public class AddFriend extends BaseUserRequest {
    private String friendId;
    private String remark;
    private String verifyMsg;
    public AddFriend(String id,String remark,String verifyMsg){
        this.friendId = id;
        this.remark = remark;
        this.verifyMsg = verifyMsg;
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(AddFriendApi.class).send(buildSignature());
    }

    @Override
    protected String getMethod() {
        return null;
    }

    /**
     * Yields [{Friend:{type:add,fid:...,fgroup:0,verify_msg:...}}], with fgroup always 0.
     * JSONObject.put removes a key given a null value, so a null verifyMsg omits verify_msg.
     */
    private String buildSignature(){
        try {
            JSONObject o1 = new JSONObject();
            JSONObject o2 = new JSONObject();
            JSONArray array = new JSONArray();
            o1.put("type","add");
            o1.put("fid",friendId);
            o1.put("fgroup",0);
            o1.put("verify_msg",verifyMsg);
            o2.put("Friend",o1);
            array.put(o2);
            return array.toString();
        } catch (JSONException e) {
            // On failure the stack trace is printed and an empty string goes out as _r.
            e.printStackTrace();
        }
        return "";
    }

    private interface AddFriendApi{
        @FormUrlEncoded
        @POST("app.html")
        Flowable<BaseResponse<Object>> send(@Field("_r")String signature);
    }
}
