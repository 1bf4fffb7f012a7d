/*
 * Plain data holder that exposes the count as one public mutable field.
 */
package com.wellelia.cloud.domain.backup;

/**
 * 记录备份数的bean
 */
public class BackupCountBean {
    public int cnt;
}
