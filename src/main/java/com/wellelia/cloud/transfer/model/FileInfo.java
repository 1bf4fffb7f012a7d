package com.wellelia.cloud.transfer.model;

/**
 * [描述]	文件信息公用数据结构
 */
public class FileInfo {
    public String path; // 文件路径
    public String mimeType; // 文件类型
    public String md5; // 文件 MD5
    /**
     * A numeric type code, kept separately from the mimeType string.
     */
    public int type; // 文件类型编号
    public String thumbPath; // 文件缩略图路径
    public String name; // 分享 ID
}
