/*
 * Removes a friend by POSTing to app.html a form field _r that holds [{Friend:{type:del,fid:...}}]
 * for the id given at construction. The response is parsed as DeleteFriendBean. getMethod()
 * returns null; the JSON type field names the operation.
 */
package com.wellelia.cloud.retrofit.friend;

import com.wellelia.cloud.domain.DeleteFriendBean;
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

public class DeleteFriend extends BaseUserRequest {
    private String friendId;
    public DeleteFriend(String id){
        this.friendId=id;
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(DeleteFriendApi.class).send(buildSignature());
    }

    @Override
    protected String getMethod() {
        return null;
    }

    /**
     * Builds the inner Friend object first, wraps it in an outer object, and adds that object as
     * the array's only element. A JSONException leaves an empty string as the result.
     */
    private String buildSignature(){
        try {
            JSONObject o_Friend = new JSONObject();
            JSONObject o = new JSONObject();
            JSONArray array = new JSONArray();
            o_Friend.put("type","del");
            o_Friend.put("fid",friendId);
            o.put("Friend",o_Friend);
            array.put(o);
            return array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    private interface DeleteFriendApi{
        @FormUrlEncoded
        @POST("app.html")
        Flowable<BaseResponse<DeleteFriendBean>> send(@Field("_r")String content);
    }
}
