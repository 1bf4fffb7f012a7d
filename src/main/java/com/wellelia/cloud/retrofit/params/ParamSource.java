/*
 * Defines anything that can produce a map of request parameters.
 */
package com.wellelia.cloud.retrofit.params;

import java.util.Map;

public interface ParamSource {

    /** 获取参数 */
    Map<String, Object> toParams();
}
