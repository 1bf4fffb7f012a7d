package com.wellelia.cloud.retrofit.client;

import com.wellelia.cloud.domain.sharecircle.Token;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 登录接口
 */

public interface LoginService {


    /**获取分享圈的票据 */
    @FormUrlEncoded
    @POST(value = "/user/login")
    Flowable<BaseResponse<Token>> login(@FieldMap Map<String, Object> params);


}
