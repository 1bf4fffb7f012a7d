/*
 * Searches for users by name with a POST to app.html. Its _r form field carries one Friend object
 * of type seach with the name given at construction. The response is parsed into the SearchFriend
 * domain class, and getMethod() returns null, as in the other friend requests.
 */
package com.wellelia.cloud.retrofit.friend;

import com.wellelia.cloud.domain.SearchFriend;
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

public class SearchFriend2 extends BaseUserRequest {
    private String searchName;

    /**
     * 如：[{"Friend":{"type":"seach","name":"..."}}]
     * @param searchName 要搜索的名称
     */
    public SearchFriend2(String searchName){
        this.searchName = searchName;
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(SearchFriendApi.class).send(buildSignature());
    }

    @Override
    protected String getMethod() {
        return null;
    }

    /**
     * Builds the array shown in the constructor's comment. On JSONException it prints the trace
     * and returns an empty string, which is then posted as _r.
     */
    private String buildSignature(){
        try {
            JSONObject o1 = new JSONObject();
            o1.put("type","seach");
            o1.put("name",searchName);
            JSONObject o2 = new JSONObject();
            o2.put("Friend",o1);
            JSONArray array = new JSONArray();
            array.put(o2);
            return array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * SearchFriend in the return type is the imported domain class, not this interface or the
     * enclosing SearchFriend2.
     */
    private interface SearchFriendApi{
        @FormUrlEncoded
        @POST("app.html")
        Flowable<BaseResponse<SearchFriend>> send(@Field("_r")String signature);
    }
}
