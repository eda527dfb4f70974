package com.huawei.deviceCloud.microKernel.manager.update;

import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

/**
 * Plugin更新监听器。
 * <p>
 * 用户可以实现本接口以方便通过自己的逻辑响应Plugin更新过程
 * </p>
 */
public interface IUpdateNotifier
{
    /**
     * 服务端检测到Plugin的新版本。
     * <p>
     * 用户可通过{@link Runnable#run()}方法来启动实际的更新执行任务。
     * 
     * @param info
     *            待更新插件信息
     * @param updateRunnable
     *            执行实际更新过程的Runnable对象。
     * @param mustUpdate
     *            若<code>true</code>，则表示该插件必须更新。
     */
    public void thereAreNewVersion(ComponentInfo info, Runnable updateRunnable, boolean mustUpdate);

    /**
     * 表示插件开始下载。
     * 
     * @param info
     *            待更新插件信息
     */
    public void startDownload(ComponentInfo info);

    /**
     * 报告插件下载进度。
     * 
     * @param info
     *            待更新插件信息
     * @param currentSize
     *            当前已下载的数据字节数
     * @param totalSize
     *            总数据字节数
     */
    public void downloading(ComponentInfo info, long currentSize, long totalSize);

    /**
     * 插件下载完毕。
     * 
     * @param info
     *            待更新插件信息
     */
    public void downloaded(ComponentInfo info);

    /**
     * 该方法在本地插件版本为最新时调用。
     * 
     * @param info
     *            待更新插件信息
     */
    public void localIsRecent(ComponentInfo info);

    /**
     * 报告插件下载失败。
     * 
     * @param info
     *            待更新插件信息
     * @param canRetry
     *            指示是否还可重试
     * @param failedTimes
     *            当前累计失败次数
     */
    public void downloadFailed(ComponentInfo info, boolean canRetry, int failedTimes);
}
