/*
 * Supplies the parameter map that ShareCircleApi sends as form fields.
 */
package com.wellelia.cloud.retrofit.client;

import java.util.Map;

/**
 * 通用请求参数
 */

public interface RequestParams {

    Map<String, Object> getParams();

}
