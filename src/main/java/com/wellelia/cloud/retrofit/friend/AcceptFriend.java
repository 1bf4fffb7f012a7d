/*
 * Accepts a friend verification by POSTing form field _r to app.html, holding a JSON array built
 * from the session id given at construction. getMethod() returns null; the JSON names the
 * operation, and the response is parsed as AcceptInviteBean.
 */
package com.wellelia.cloud.retrofit.friend;

import com.wellelia.cloud.domain.AcceptInviteBean;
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

public class AcceptFriend extends BaseUserRequest {
    private String sessionId;
    public AcceptFriend(String sessionId){
        this.sessionId = sessionId;
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(AcceptFriendApi.class).send(buildSignature());
    }

    @Override
    protected String getMethod() {
        return null;
    }

    /**
     * Produces a one-element array shaped [{Friend:{type:verify,op:3,sid:...}}]. On JSONException
     * the trace is printed and an empty string is returned, so the POST then carries an empty _r.
     */
    private String buildSignature(){
        try {
            JSONObject o1 = new JSONObject();
            JSONObject o2 = new JSONObject();
            JSONArray array = new JSONArray();
            o1.put("type","verify");
            o1.put("op",3);
            o1.put("sid",sessionId);
            o2.put("Friend",o1);
            array.put(o2);
            return array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    private interface AcceptFriendApi{
        @FormUrlEncoded
        @POST("app.html")
        Flowable<BaseResponse<AcceptInviteBean>> send(@Field("_r")String content);
    }
}
