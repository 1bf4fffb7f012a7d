package com.wellelia.cloud.domain.disk;

/**
 * 硬盘是否可以扩容的bean
 */
public class IncreaseCanBean {
    /**
     * 1是可以扩容,0是不可以
     */
    public short IncreaseCan;
}
