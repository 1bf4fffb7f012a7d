/*
 * Holds a single public list of UserInfo entries named unAgreeList.
 */
package com.wellelia.cloud.domain;

import java.util.List;

public class UnAgreeListBean {

    public List<UserInfo> unAgreeList;
}
