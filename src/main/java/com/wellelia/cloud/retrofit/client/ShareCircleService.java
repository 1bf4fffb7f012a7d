/*
 * Declares the share-circle endpoints as form-encoded POSTs for Retrofit. Each one sends the given
 * map as form fields and expects a BaseResponse envelope wrapping the typed data. Every path
 * starts with "/", so Retrofit resolves it against the host root of the base URL and drops any
 * path the base URL carries.
 */
package com.wellelia.cloud.retrofit.client;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;

import com.wellelia.cloud.domain.sharecircle.CheckGroup;
import com.wellelia.cloud.domain.sharecircle.CreateGroup;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.domain.sharecircle.GetGroupUser;
import com.wellelia.cloud.domain.sharecircle.InviteGroup;
import com.wellelia.cloud.domain.sharecircle.ModIcon;
import com.wellelia.cloud.domain.sharecircle.ModifyStatus;
import com.wellelia.cloud.domain.sharecircle.ShareCancel;
import com.wellelia.cloud.domain.sharecircle.UsersGroup;
import com.wellelia.cloud.domain.sharecircle.UsersGroupTotal;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

/**
 * Each map value is sent as its toString(). Retrofit rejects a map with a null key or value with
 * IllegalArgumentException, so callers must drop empty entries first.
 */
public interface ShareCircleService {

    /** 邀请入群*/
    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/inviteGroup")
    Flowable<BaseResponse<List<InviteGroup>>> inviteGroup(@FieldMap Map<String, Object> params);

    /**
     * The type argument is Object, so Gson parses data into a generic map, list, string, number or
     * boolean.
     */
    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/memberStatus")
    Flowable<BaseResponse<Object>> memberStatus(@FieldMap Map<String, Object> params);


    /**退出群*/

    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/quitGroup")
    Flowable<BaseResponse<Object>> quitGroup(@FieldMap Map<String, Object> params);


    /**拒绝用户进群*/

    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/rejectUser")
    Flowable<BaseResponse<Object>> rejectUser(@FieldMap Map<String, Object> params);

    /**
     * usersGroup and getGroupUser return single objects, while inviteGroup, modifyStatus and
     * cancelShare return lists. The BaseResponse type argument tells Gson which shape to expect in
     * data.
     */
    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/usersGroup")
    Flowable<BaseResponse<UsersGroup>> usersGroup(@FieldMap Map<String, Object> params);


    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/getGroupUser")
    Flowable<BaseResponse<GetGroupUser>> getGroupUser(@FieldMap Map<String, Object> params);


    /**
     * If data arrives as an object where this List is declared, Gson fails, and the parse error
     * reaches the Flowable as onError.
     */
    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/modifyStatus")
    Flowable<BaseResponse<List<ModifyStatus>>> modifyStatus(@FieldMap Map<String, Object> params);


    /**删除分享项*/

    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/cancelShare")
    Flowable<BaseResponse<List<ShareCancel>>> cancelShare(@FieldMap Map<String, Object> params);



    /**分享给圈子文件列表*/

    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/fileList")
    Flowable<BaseResponse<FileList>> fileList(@FieldMap Map<String, Object> params);


    /**删除圈子信息*/

    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/deleteGroup")
    Flowable<BaseResponse<Object>> deleteGroup(@FieldMap Map<String, Object> params);


    /**更新圈子头像*/

    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/modIcon")
    Flowable<BaseResponse<ModIcon>> modIcon(@FieldMap Map<String, Object> params);


    /**修改圈子信息*/

    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/modifyGroup")
    Flowable<BaseResponse<Object>> modifyGroup(@FieldMap Map<String, Object> params);

    /**获取分享群总条数*/

    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/usersGroupTotal")
    Flowable<BaseResponse<UsersGroupTotal>> usersGroupTotal(@FieldMap Map<String, Object> params);


    /**转让群主*/

    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/transCreater")
    Flowable<BaseResponse<Object>> transCreater(@FieldMap Map<String, Object> params);


    /**
     * Each method's Flowable emits one BaseResponse and completes. A network or parse failure, or
     * a non-2xx status as HttpException, arrives as onError instead.
     */
    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/checkGroup")
    Flowable<BaseResponse<CheckGroup>> checkGroup(@FieldMap Map<String, Object> params);

    /**创建分享群组*/
    @FormUrlEncoded
    @retrofit2.http.POST(value = "/group/createGroup")
    Flowable<BaseResponse<CreateGroup>> createGroup(@FieldMap Map<String, Object> params);
}
