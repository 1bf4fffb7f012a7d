/*
 * Retrofit interface that sends a command to /oapps/aria/control.php with a dveid query and parses
 * the reply as CheckAriaIsOpened.
 */
package com.wellelia.cloud.retrofit.udisk;

import retrofit2.http.GET;
import retrofit2.http.Query;

import com.wellelia.cloud.domain.desktop.CheckAriaIsOpened;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Observable;

public interface AriaControlApi {
    @GET("/oapps/aria/control.php")
    Observable<BaseResponse<CheckAriaIsOpened>> controlAria(
            @Query("command") String command,
            @Query("dveid") String username);
}
