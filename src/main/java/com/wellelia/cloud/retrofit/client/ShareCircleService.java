package com.wellelia.cloud.retrofit.client;

import a.c.d;
import a.c.e;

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

import io.reactivex.c_2;

import java.util.List;
import java.util.Map;

/**
 * Paths are relative to the cloud base URL from getNormalRetrofit. Each result is wrapped in
 * BaseResponse and unwrapped by handleResponse in ShareCircleApi.
 */
public interface ShareCircleService {

    /** 邀请入群*/
    @e
    @a.c.o(a = "/group/inviteGroup")
    c_2<BaseResponse<List<InviteGroup>>> inviteGroup(@d Map<String, Object> params);

    /**
     * Returns no typed payload; the caller gets whatever handleResponse emits, a bare Object when
     * data is null.
     */
    @e
    @a.c.o(a = "/group/memberStatus")
    c_2<BaseResponse<Object>> memberStatus(@d Map<String, Object> params);


    /**退出群*/

    @e
    @a.c.o(a = "/group/quitGroup")
    c_2<BaseResponse<Object>> quitGroup(@d Map<String, Object> params);


    /**拒绝用户进群*/

    @e
    @a.c.o(a = "/group/rejectUser")
    c_2<BaseResponse<Object>> rejectUser(@d Map<String, Object> params);

    /**
     * Returns a UsersGroup payload; its caller does not pass through applySchedulers.
     */
    @e
    @a.c.o(a = "/group/usersGroup")
    c_2<BaseResponse<UsersGroup>> usersGroup(@d Map<String, Object> params);


    /**
     * Returns a GetGroupUser payload; its caller does not pass through applySchedulers.
     */
    @e
    @a.c.o(a = "/group/getGroupUser")
    c_2<BaseResponse<GetGroupUser>> getGroupUser(@d Map<String, Object> params);


    /**
     * Returns a list of ModifyStatus entries.
     */
    @e
    @a.c.o(a = "/group/modifyStatus")
    c_2<BaseResponse<List<ModifyStatus>>> modifyStatus(@d Map<String, Object> params);


    /**删除分享项*/

    @e
    @a.c.o(a = "/group/cancelShare")
    c_2<BaseResponse<List<ShareCancel>>> cancelShare(@d Map<String, Object> params);



    /**分享给圈子文件列表*/

    @e
    @a.c.o(a = "/group/fileList")
    c_2<BaseResponse<FileList>> fileList(@d Map<String, Object> params);


    /**删除圈子信息*/

    @e
    @a.c.o(a = "/group/deleteGroup")
    c_2<BaseResponse<Object>> deleteGroup(@d Map<String, Object> params);


    /**更新圈子头像*/

    @e
    @a.c.o(a = "/group/modIcon")
    c_2<BaseResponse<ModIcon>> modIcon(@d Map<String, Object> params);


    /**修改圈子信息*/

    @e
    @a.c.o(a = "/group/modifyGroup")
    c_2<BaseResponse<Object>> modifyGroup(@d Map<String, Object> params);

    /**获取分享群总条数*/

    @e
    @a.c.o(a = "/group/usersGroupTotal")
    c_2<BaseResponse<UsersGroupTotal>> usersGroupTotal(@d Map<String, Object> params);


    /**转让群主*/

    @e
    @a.c.o(a = "/group/transCreater")
    c_2<BaseResponse<Object>> transCreater(@d Map<String, Object> params);


    /**
     * Returns a CheckGroup payload.
     */
    @e
    @a.c.o(a = "/group/checkGroup")
    c_2<BaseResponse<CheckGroup>> checkGroup(@d Map<String, Object> params);

    /**创建分享群组*/
    @e
    @a.c.o(a = "/group/createGroup")
    c_2<BaseResponse<CreateGroup>> createGroup(@d Map<String, Object> params);
}
