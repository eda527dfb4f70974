/*
 * Sends JSON POST requests with Apache HttpClient on Android, after ProxyUtil has set up any proxy
 * for the context and URL. Each instance owns one client. post copies the caller's headers onto
 * the request and sends the body as UTF-8. It then appends the response text to the caller's
 * buffer and returns the HTTP status, or 1 when no response arrives. Afterwards it aborts the
 * request and shuts down the client's connection manager.
 */
package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * Util to start a http request.
 * */
public class HttpUtil
{
    private static final EXLogger logger = EXLogger.getInstance();
    private Context               context = null;
    private HttpClient            client = new DefaultHttpClient();

    public HttpUtil(Context context)
    {
        this.context = context;
        // Both values are in milliseconds: 30000 ms to connect, and 30000 ms of socket inactivity
        // while reading.
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
    }

    /**
     * 发送HTTP POST请求。
     * 
     * @param url
     *            请求的地址。
     * @param header
     *            HTTP头部信息。
     * @param jsonBody
     *            JSON内容消息体。
     * @param result
     *            存放请求响应的返回值。
     * @return 返回码
     * */
    public int post(String url, Map header, String jsonBody,
            StringBuffer result)
    {
        // 1 stands for both a missing URL and a failed exchange; it cannot be a real HTTP status,
        // so callers can tell it apart from a server reply.
        if (TextUtils.isEmpty(url)) {
            return 1;
        }

        HttpPost request = new HttpPost(url);

        // 设置代理
        ProxyUtil proxyUtil = new ProxyUtil(context);
        proxyUtil.setHttpProxy(request, client, url);

        // Keys and values are cast to String, so a map holding other types throws
        // ClassCastException here, outside the try block.
        if (header != null && header.size() > 0) { // 设置HTTP头部
            Set s = header.entrySet();
            Iterator it = s.iterator();
            Map.Entry entry = null;
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                request.setHeader((String) entry.getKey(),
                        (String) entry.getValue());
            }
        }

        String resultTemp = null;
        HttpResponse response = null;
        try {
            if (jsonBody != null) {
                // Sent as UTF-8, the charset that the content-type header names.
                HttpEntity postEntity = new StringEntity(jsonBody, "utf-8");
                request.setEntity(postEntity);
            }
            response = client.execute(request);
            // The body is read into a string before the finally block shuts the client down,
            // because the entity stream cannot be read after that.
            resultTemp = EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(request);
            closeQuietly(client);
            if (response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A non-null response means execute succeeded, so its status is returned even when reading
        // the body failed and nothing was appended; result is added to, not cleared.
        if (response == null) {
            return 1;
        } else {
        	 if (result != null && resultTemp != null) {
                 result.append(resultTemp);
             }
             return response.getStatusLine().getStatusCode();
        }
    }

    /**
     * Logs and swallows any error from aborting the request, so cleanup never throws out of post.
     */
    public static void closeQuietly(HttpPost client) {
        try {
            if (client == null)
                return;
            client.abort();
        } catch (Exception ioe) {
            logger.e("close input stream failed.", ioe);
        }
    }
    public static void closeQuietly(HttpClient client) {
        try {
            if (client == null)
                return;
            client.getConnectionManager().shutdown();
        } catch (Exception ioe) {
            logger.e("close input stream failed.", ioe);
        }
    }
}
