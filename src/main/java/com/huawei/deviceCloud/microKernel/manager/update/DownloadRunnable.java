/*
 * Bundles one download's URL, target file and listener so that a thread can run it; run() passes
 * them with the owning downloader to the static PluginDownloader.download.
 */
package com.huawei.deviceCloud.microKernel.manager.update;

/**
 * 供{@link PluginDownloader}使用的下载任务。
 * <p>
 * 用于在新的线程中完成实际的插件下载
 * </p>
 */
final class DownloadRunnable implements Runnable
{
    final PluginDownloader downloader;

    private final String url;

    private final String fileSaveTo;

    private final IDownloadListener listener;

    DownloadRunnable(PluginDownloader downloader, String url, String fileSaveTo, IDownloadListener listener) {
        this.downloader = downloader;
        this.url = url;
        this.fileSaveTo = fileSaveTo;
        this.listener = listener;
    }

    @Override
    public void run() {
        PluginDownloader.download(downloader, url, fileSaveTo, listener);
    }
}
