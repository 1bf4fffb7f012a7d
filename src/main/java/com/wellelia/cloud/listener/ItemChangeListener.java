package com.wellelia.cloud.listener;

import com.wellelia.cloud.transfer.model.LocalFileItem;

/**
 * 数据状态变更监听
 */
public interface ItemChangeListener {
    /**
     * 任务状态改变通知
     *
     * @param item 数据
     */
    public void onItemChanged(LocalFileItem item);
}
