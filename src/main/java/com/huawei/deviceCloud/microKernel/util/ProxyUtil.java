/*
 * Prepares and runs Apache HttpClient requests on Android. getHttpResponce sets timeouts and
 * redirect handling on the client's parameters, calls setHttpProxy to route through the system
 * proxy when on mobile data, then executes the request and turns every failure into a null result.
 * The nested socket factory builds its own TLS context whose certificate checks are handed to the
 * platform trust manager for a given key store. A ProxyUtil keeps only the Context it was built
 * with, used to reach the connectivity service and the proxy settings.
 */
package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ProxyUtil {
	private Context context;

	public ProxyUtil(Context context) {
		this.context = context;
	}

	/**
	 * Routes the request through the system proxy only when the active network is mobile and both
	 * a host and a port are configured; on Wi-Fi, with no active network, or with no proxy, the
	 * request is left to connect directly.
	 */
	public void setHttpProxy(HttpRequest httpRequest, HttpClient httpClient,
			String url) {
		HttpParams params = null;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An empty Accept-Encoding value replaces whatever encoding header the request already
		// carried.
		httpRequest.setHeader("Accept-Encoding", "");

		String proxy = getProxyHost();
		int port = getProxyPort();

		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

		// android.net.Proxy reports -1 as the port when no proxy is set, so this test and the
		// non-empty host test together mean a proxy is actually configured.
		if ((null != activeNetworkInfo)
				&& (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				&& (proxy != null) && (proxy.length() > 0) && (port != -1)) {
			// These are the client's own parameters, so the default proxy stays set on the client
			// for any later request it runs, not just this one.
			params = httpClient.getParams();
			HttpHost proxy1 = new HttpHost(getProxyHost(), getProxyPort());
			ConnRouteParams.setDefaultProxy(params, proxy1);
			httpRequest.setParams(params);
		}

	}

	public String getProxyHost() {
		return Proxy.getHost(context);
	}

	public int getProxyPort() {
		return Proxy.getPort(context);
	}

	/**
	 * Always returns either the response or null: timeouts, protocol errors, I/O errors and any
	 * other exception are printed and swallowed, so callers must check for null.
	 */
	public HttpResponse getHttpResponce(String url, HttpClient httpclient,
			HttpGet httpRequest) {
		HttpResponse httpResponse = null;
		try {
			HttpParams params = httpclient.getParams();
			// Both the connect timeout and the read timeout are 30 * 1000 = 30000 ms.
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			HttpClientParams.setRedirecting(params, true);
			HttpProtocolParams.setUseExpectContinue(params, false);
			// Runs after the timeouts are set, so the proxy route is added to the same parameter
			// set just before execution.
			setHttpProxy(httpRequest, httpclient, url);
			httpResponse = httpclient.execute(httpRequest);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return httpResponse;
	}

	/**
	 * Socket factory whose sockets come from its own TLS context rather than the parent's, while
	 * keeping the parent's hostname verifier.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext;

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException

		{
			super(truststore);

			sslContext = SSLContext.getInstance("TLS");

			// certificates are checked against the given trust store, or the system one if it is null
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);
			// Only the first trust manager the factory returns is used, and it must be an
			// X509TrustManager for this cast to succeed.
			final X509TrustManager defaultTrustManager = (X509TrustManager) tmf
					.getTrustManagers()[0];

			// Passes client checks, server checks and accepted issuers straight to the platform
			// trust manager, so certificate validation follows the given key store.
			TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					defaultTrustManager.checkClientTrusted(chain, authType);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					defaultTrustManager.checkServerTrusted(chain, authType);
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return defaultTrustManager.getAcceptedIssuers();
				}
			};

			// No key managers are given, so these sockets present no client certificate.
			sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());

		}

		/**
		 * Wraps an existing, already-connected socket (such as a proxy tunnel) in TLS. As in the
		 * parent class, the server's certificate must be for the given host.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException

		{

			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket(socket, host, port, autoClose);
			// Throws an IOException when the certificate does not match host, so a mismatched
			// socket is never returned.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException

		{

			// Returns an unconnected socket from the same TLS context; the caller connects it
			// later.
			return sslContext.getSocketFactory().createSocket();
		}

	}
}
