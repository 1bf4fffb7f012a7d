/*
 * Plain holder that keeps progress as text and the remaining time as a long.
 */
package com.wellelia.cloud.domain.disk;

/**
 * 硬盘扩容进度的bean
 */
public class HardDiskIncreaseProgressBean {
    public String progress;
    public long leftTime;
}
