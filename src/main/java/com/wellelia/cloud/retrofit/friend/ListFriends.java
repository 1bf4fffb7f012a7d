/*
 * Lists friend groups and friends in one POST to app.html. The _r form field holds a JSON array
 * with two entries, each asking for type list. The response is parsed as FriendBean, and no
 * constructor input is needed.
 */
package com.wellelia.cloud.retrofit.friend;

import com.wellelia.cloud.domain.FriendBean;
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

public class ListFriends extends BaseUserRequest {

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(ListFriendsApi.class).send(buildSignature());
    }

    @Override
    protected String getMethod() {
        return null;
    }

    /**
     * Each entry wraps a {type:list} object under its own key, FriendGroup for the first and
     * Friend for the second.
     */
    private String buildSignature(){
        try {
            JSONObject obj2 = new JSONObject();
            obj2.put("type","list");
            JSONObject obj = new JSONObject();
            obj.put("FriendGroup", obj2);

            JSONObject obj3 =new JSONObject();
            obj3.put("type","list");
            JSONObject obj1 = new JSONObject();
            obj1.put("Friend",obj3);

            JSONArray array = new JSONArray();
            // The array order is groups first, then friends:
            // [{FriendGroup:{type:list}},{Friend:{type:list}}].
            array.put(obj);
            array.put(obj1);
            return array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException is caught; the request then sends an empty _r.
        return "";
    }

    private interface ListFriendsApi{
        @FormUrlEncoded
        @POST("app.html")
        Flowable<BaseResponse<FriendBean>> send(@Field("_r")String signature);
    }
}
