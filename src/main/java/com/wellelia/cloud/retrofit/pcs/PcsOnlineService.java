package com.wellelia.cloud.retrofit.pcs;

import a.c.f;
import a.c.x;

import com.wellelia.cloud.domain.PcsIsOnLineBean;

import io.reactivex.c_2;

/**
 * Checks online status at a URL the caller passes on each call.
 */
public interface PcsOnlineService {
    @f
    c_2<PcsIsOnLineBean> isOnline(@x String url);
}
