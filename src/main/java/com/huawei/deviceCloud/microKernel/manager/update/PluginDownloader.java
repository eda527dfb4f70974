/*
 * Downloads a plugin package over HTTP into a local file and reports progress and outcome to an
 * IDownloadListener. downloadPlugin checks its arguments, clears the shared cancelled flag and
 * starts a thread running a DownloadRunnable built from the same arguments. download does the
 * transfer: it reads the response in buffer-sized chunks and checks the volatile cancelled flag
 * before each read, so cancel() from another thread stops the loop. The catch and finally blocks
 * are arranged so that a failure is never reported to the listener twice.
 */
package com.huawei.deviceCloud.microKernel.manager.update;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.config.UpdateConstant;
import com.huawei.deviceCloud.microKernel.manager.update.info.AppDownloadInfo;
import com.huawei.deviceCloud.microKernel.util.EXLogger;
import com.huawei.deviceCloud.microKernel.util.ProxyUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Plugin下载器。
 * <p>
 * 本类是一个单例类，用户可通过{@link PluginDownloader#getInstance(Context)}
 * 获取对象，并通过{@link #downloadPlugin(String, String, IDownloadListener)} 方法来下载实际的插件包。
 * 详细参数说明参见 {@link #downloadPlugin(String, String, IDownloadListener)}
 * </p>
 */
public final class PluginDownloader
{

    /**
     * 打印运行日志。
     */
    static final EXLogger logger        = EXLogger.getInstance();

    /**
     * 表示任务已被取消。
     * <p>
     * <code>true</code>表示任务已被取消
     * </p>
     */
    volatile boolean      cancelled     = false;

    /**
     * 从上下文传入的Android环境对象，用于创建ProxyUtil对象。
     */
    public Context        context       = null;

    /**
     * 本类的单例对象。
     */
    private static PluginDownloader instance      = null;

    /**
     * 该对象是实现线程安全的单例模式使用的同步锁。
     */
    private static Object           lock          = new Object();

    /**
     * 创建并返回本类的单例对象。
     * <p>
     * 
     * @param contextIn
     *            上下文，<code>此参数不可为<code>null</code></code>
     * @return 本类的单例对象
     */
    public static PluginDownloader getInstance(Context contextIn) {
        // The lock makes the null check and the creation one atomic step, so concurrent first
        // callers share one instance; the context from the first call is kept and contexts passed
        // later are ignored.
        synchronized (lock)
        {
            if (instance == null)
            {
                instance = new PluginDownloader(contextIn);
            }

            return instance;
        }
    }

    /**
     * 构造器
     * 
     * @param contextIn
     *            Android上下文对象。
     */
    private PluginDownloader(Context contextIn) {
        context = contextIn;
    }

    /**
     * 下载指定插件。
     * <p>
     * 本方法会创建一个单独的子线程来完成实际的下载任务。
     * </p>
     * 
     * @param urlIn
     *            插件下载地址。 <code>此参数不可为null</code>
     * 
     * @param fileSaveTo
     *            函数执行完毕后的插件全名，应包括插件名和扩展名。 <code>此参数不可为null</code>
     * @param listener
     *            下载监听器。 <code>此参数不可为null</code>
     */
    public final void downloadPlugin(String urlIn, String fileSaveTo, IDownloadListener listener) {
        logger.i("Download from ", urlIn, ", save to ", fileSaveTo);
        // 参数有效性校验
        if (null == urlIn || null == fileSaveTo || null == listener)
        {
            // Any null argument turns the call into a no-op apart from this warning, so the
            // listener gets no callback at all.
            logger.w("downloadPlugin, Invalid parameters");
            return;
        }

        // 创建子线程执行实际的下载任务，此前的取消不影响本次下载。
        cancelled = false;
        // cancelled belongs to the singleton, not to this thread, so cancel() stops whichever
        // download loops are reading at that moment.
        Thread th = new Thread(new DownloadRunnable(this, urlIn, fileSaveTo, listener));
        th.start();
    }

    /**
     * 取消当前下载任务。
     */
    public final void cancel() {
        // Only sets the flag; the loop sees it before its next read, the streams are still closed,
        // and the listener gets failed(-1) instead of success.
        cancelled = true;
    }

    /**
     * 执行实际的下载任务，在子线程中调用。
     * 
     * @param downloader
     *            下载器对象。
     * @param urlIn
     *            插件下载地址。
     * @param fileSaveTo
     *            插件保存路径。
     * @param listener
     *            下载监听器。
     */
    static void download(PluginDownloader downloader, String urlIn, String fileSaveTo, IDownloadListener listener) {
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        boolean success = false;
        AppDownloadInfo downloadInfo = null;
        DefaultHttpClient client = new DefaultHttpClient();

        try
        {
            HttpGet get = new HttpGet(urlIn);
            HttpResponse response = new ProxyUtil(downloader.context).getHttpResponce(urlIn, client, get);
            // A null response from ProxyUtil is the only path reported as failed(-2); every other
            // failure uses -1.
            if (null == response)
            {
                listener.failed(-2);
                return;
            }

            if (response.getStatusLine().getStatusCode() != 200)
            {
                listener.failed(-1);
                return;
            }

            // A missing or non-numeric Content-Length header throws a RuntimeException, which the
            // catch below turns into failed(-1) because downloadInfo is still null.
            int totalSize = Integer.parseInt(response.getFirstHeader("Content-Length").getValue());
            if (totalSize == 0)
            {
                listener.failed(-1);
                return;
            }

            File file = new File(fileSaveTo);
            // FileOutputStream below writes from the start of the file, so an existing file at
            // this path is overwritten, not appended to.
            if (!file.exists() && file.createNewFile())
            {
                logger.d("apkFile create success!");
            }

            // From here on downloadInfo is non-null, and the catch and finally blocks use that to
            // tell a failure during the transfer from one before it.
            downloadInfo = new AppDownloadInfo(totalSize);
            bis = new BufferedInputStream(response.getEntity().getContent());
            bos = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[UpdateConstant.DOWNLOAD_BUFFER];
            int read;

            // 每读取一段数据即通知监听器下载进度，任务被取消时停止读取。
            while (!downloader.cancelled && (read = bis.read(buffer)) > 0)
            {
                // Example: with Content-Length 1000 and reads of 400, 400 and 200 bytes,
                // downloadedSize goes 400, 800, 1000 and downloading() is called three times with
                // the same object; the loop ends when read returns -1.
                downloadInfo.downloadedSize += read;
                bos.write(buffer, 0, read);
                listener.downloading(downloadInfo);
            }
            // A loop ended by cancellation counts as a failure even if every byte had arrived;
            // reaching end of stream without a cancel counts as success whether or not
            // downloadedSize equals totalSize.
            success = !downloader.cancelled;
        }
        catch (RuntimeException | IOException e)
        {
            logger.e("Fail to download plugin into ", fileSaveTo, e);
            // 已开始接收数据时由finally通知失败
            if (null == downloadInfo)
            {
                listener.failed(-1);
            }
        }
        finally
        {
            try
            {
                if (null != bos)
                {
                    bos.close();
                }
            }
            catch (IOException e)
            {
                logger.e("Fail to close bos", e);
            }

            try
            {
                if (null != bis)
                {
                    bis.close();
                }
            }
            catch (IOException e)
            {
                logger.e("Fail to close bis", e);
            }
            // Runs on every path, including the early returns, and releases the client's
            // connections.
            client.getConnectionManager().shutdown();

            // The outcome is reported only after both streams have been closed or their close
            // attempted.
            if (success)
            {
                logger.d("Success to download plugin from ", urlIn, " into ", fileSaveTo);
                listener.success(downloadInfo);
            }
            else if (null != downloadInfo)
            {
                logger.d("Fail to download plugin from ", urlIn, " into ", fileSaveTo);
                listener.failed(-1);
            }
        }
    }

}
