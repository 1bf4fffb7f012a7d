/*
 * GETs the caller-given URL, absolute or relative to the base URL, and parses a PcsIsOnLineBean.
 */
package com.wellelia.cloud.retrofit.pcs;

import retrofit2.http.GET;
import retrofit2.http.Url;

import com.wellelia.cloud.domain.PcsIsOnLineBean;

import io.reactivex.Flowable;

public interface PcsOnlineService {
    @GET
    Flowable<PcsIsOnLineBean> isOnline(@Url String url);
}
