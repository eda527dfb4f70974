package com.huawei.deviceCloud.microKernel.manager.update;

import com.huawei.deviceCloud.microKernel.manager.update.info.AppDownloadInfo;

/**
 * 插件下载监听器，由{@link PluginDownloader}在下载线程中回调。
 */
public interface IDownloadListener
{
    /**
     * 报告下载进度。
     * 
     * @param info
     *            已下载及总字节数
     */
    public void downloading(AppDownloadInfo info);

    /**
     * 下载完成。
     * 
     * @param info
     *            已下载及总字节数
     */
    public void success(AppDownloadInfo info);

    /**
     * 下载失败。
     * 
     * @param reason
     *            失败原因，-2 表示无响应，-1 表示其他错误
     */
    public void failed(int reason);
}
