/*
 * Holds a list of UserInfo entries in a public field, which is null until assigned.
 */
package com.wellelia.cloud.domain;

import java.util.List;

public class AgreeListBean {
    public List<UserInfo> agreeList;
}
