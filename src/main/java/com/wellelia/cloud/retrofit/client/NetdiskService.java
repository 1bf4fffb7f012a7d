package com.wellelia.cloud.retrofit.client;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.GetTimeAxis;
import com.wellelia.cloud.domain.netdisk.GetTimeAxisList;
import com.wellelia.cloud.domain.netdisk.NetdiskFileOperationBean;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.domain.sharecircle.ShareToShareCircle;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 网盘部分
 */

public interface NetdiskService {
    /**
     * description:列出文件列表
     */
    @FormUrlEncoded
    @POST(value = "/app/files.html")
    Flowable<BaseResponse<GetFileList>> listFiles(@Query(value = "dveid") String dveid,
                                                   @FieldMap Map<String, Object> parameter);

    /**
     * description:文件操作
     */
    @FormUrlEncoded
    @POST(value = "/app/files.html")
    Flowable<BaseResponse<NetdiskFileOperationBean>> operateFiles(@Header(value = "Cookie") String cookie,
                                                               @Query(value = "dveid") String dveid,
                                                               @FieldMap Map<String, Object> parameter);

    /**
     * description:获取要分享的圈子列表
     */
    @FormUrlEncoded
    @POST(value = "/app/files.html")
    Flowable<BaseResponse<List<ShareToShareCircle>>> listShareCircles(@Header(value = "Cookie") String cookie,
                                                                      @Query(value = "dveid") String dveid,
                                                                      @FieldMap Map<String, Object> parameter);

    /**
     * description:获取单个文件的信息
     */
    @FormUrlEncoded
    @POST(value = "/app/files.html")
    Flowable<BaseResponse<GetFileList.CloudFileBean>> getCloudFile(@Query(value = "dveid") String dveid,
                                                                @FieldMap Map<String, Object> parameter);

    /**
     * description:获取单个文件的信息
     */
    @FormUrlEncoded
    @POST(value = "/app/files.html")
    public Flowable<BaseResponse<GetFileList.CloudFileBean>> getCloudFileDetail(@Header(value = "Cookie") String cookie,
                                                                                @Query(value = "dveid") String dveid,
                                                                                @FieldMap Map<String, Object> parameter);

    /**
     * description:列出指定页文件列表
     */
    @FormUrlEncoded
    @POST(value = "/app/files.html")
    Flowable<BaseResponse<GetFileList>> listFilesPage(@Query(value = "dveid") String dveid,
                                                       @FieldMap Map<String, Object> parameter);

    /**
     * description:根据关键字搜索文件列表
     */
    @FormUrlEncoded
    @POST(value = "/app/files.html")
    Flowable<BaseResponse<NetdiskSearch>> searchFiles(@Query(value = "dveid") String dveid,
                                                       @FieldMap Map<String, Object> parameter);

    /**
     * description:查询所有时光轴
     */
    @FormUrlEncoded
    @POST(value = "/app/files.html")
    Flowable<BaseResponse<GetTimeAxisList>> getTimeAxisList(@Query(value = "dveid") String dveid,
                                                             @FieldMap Map<String, Object> parameter);

    /**
     * description:查询指定时光轴详情
     */
    @FormUrlEncoded
    @POST(value = "/app/files.html")
    Flowable<BaseResponse<GetTimeAxis>> getTimeAxis(@Query(value = "dveid") String dveid,
                                                    @FieldMap Map<String, Object> parameter);
}
