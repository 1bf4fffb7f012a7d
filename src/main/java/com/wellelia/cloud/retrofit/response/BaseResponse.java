/*
 * Holds the decoded reply that every request's stream carries. It has no setters, and both
 * isSuccess and BaseRequest's login-error check read its code.
 */
package com.wellelia.cloud.retrofit.response;

/**
 * Every reply of the cloud and the box: {@code {"code":0,"description":"...","data":{...}}}.
 * Code 0 is success; any other code is a failure that description explains.
 */
public class BaseResponse<T> {

    private int code;
    private String description;
    private T data;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
