/*
 * Wraps one user's profile, held as public string fields in the nested UserInfo, under the single
 * field userinfo.
 */
package com.wellelia.cloud.domain;

public class UserInfoDetailBean {

    public UserInfo userinfo;

    /**
     * Within this file, UserInfo names this nested class, not any same-named type in the package.
     */
    public static class UserInfo {

        public String id;
        public String username;
        public String email;
        public String nickname;
        public String sex;
        public String postalcode;
        public String address;
        public String birthday;
        public String my_username;
        public String my_usersession;
        public String reg_time;
        public String avatar;
        public String remarks;
    }
}
