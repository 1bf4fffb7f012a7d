/*
 * Plain data holder that exposes the time as one public long field.
 */
package com.wellelia.cloud.domain.backup;

/**
 * 记录备份时间的bean
 */
public class BackupTimeBean {
    public long time;
}
