/*
 * Serializable record of one download's progress: bytes received so far against the total size
 * fixed at construction, plus checksum, version and storage path.
 */
package com.huawei.deviceCloud.microKernel.manager.update.info;

import java.io.Serializable;

public class AppDownloadInfo implements Serializable
{
    public long downloadedSize;

    /***
     * 文件大小 文件MD5值 文件存储路径
     * */
    public String MD5 = null;

    public String VERSION_CODE = null;

    public String STORAGEPATH = null;

    public long totalSize;

    public AppDownloadInfo(long totalSize)
    {
        this.totalSize = totalSize;
    }
}
