package com.wellelia.cloud.transfer.listener;

/**
 * [描述]	进度百分比监听器
 */
public interface PercentListener {

    // 传输/同步进度变化通知，百分比
    void onPercent(int percent);
}
