/*
 * One page of items plus a count of valid entries.
 */
package com.wellelia.cloud.transfer.model;

import java.util.ArrayList;
import java.util.List;

public class PagedResult<T> {
    public long total; // 有效条数
    public List<T> items = new ArrayList<>();
}
