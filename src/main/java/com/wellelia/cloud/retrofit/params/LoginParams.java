/*
 * Builds the login form fields: the account and an MD5 hash of the password.
 */
package com.wellelia.cloud.retrofit.params;

import com.wellelia.cloud.util.Md5Util;

import java.util.Map;

/**
 * 登录参数
 */

public class LoginParams extends BaseParams {

    private String account;                //登录账号

    private String password;            //登录密码

    public LoginParams(String account, String password) {
        super();
        this.account = account;
        this.password = password;
    }

    @Override
    public Map<String, Object> getParams() {

        put("account", account);
        // Only the Md5Util result is put in the map, so the plain password is never sent.
        String md5 = Md5Util.md5(password);

        put("password", md5);

        return super.getParams();
    }
}
