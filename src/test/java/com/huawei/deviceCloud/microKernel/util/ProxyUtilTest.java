/*
 * Checks that ProxyUtil.MySSLSocketFactory, built from a KeyStore, can layer TLS over an already
 * connected plain socket, as through a proxy tunnel. It must accept the server's certificate only
 * for the host name that certificate was issued for. A loopback TLS server presents the key and
 * certificate from tls.p12, and the factory gets the same KeyStore. So between the two connections
 * only the host name passed to createSocket differs.
 */
package com.huawei.deviceCloud.microKernel.util;

import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyUtilTest {

    /** The password of tls.p12: a key and a certificate of its own for query.update.example. */
    private static final char[] PASSWORD = "update-server".toCharArray();

    @Test
    public void aSocketLayeredOnATunnelTakesOnlyTheCertificateOfTheHostAskedFor() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/tls.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only the server's own key managers matter here; null trust managers and a null random
        // source take the platform defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // Serves connections one at a time: it completes the handshake, then blocks on read until
        // the client's byte arrives or the client closes. A failed handshake only ends that
        // connection, and the loop stops once server.close makes accept throw.
        new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket accepted = (SSLSocket) server.accept()) {
                    accepted.startHandshake();
                    accepted.getInputStream().read();
                } catch (IOException e) {
                    // the client gave up on this connection, or the server closed
                }
            }
        }).start();
        final int port = server.getLocalPort();
        final ProxyUtil.MySSLSocketFactory factory = new ProxyUtil.MySSLSocketFactory(keys);
        try {
            // The plain socket is connected first, and the factory layers TLS over it. autoClose
            // true means closing the layered socket also closes the plain one.
            try (Socket socket = factory.createSocket(new Socket(server.getInetAddress(), port),
                    "query.update.example", port, true)) {
                // Writing forces the handshake. With the certificate's host name it must succeed.
                socket.getOutputStream().write(1);
            }
            final Socket tunnel = new Socket(server.getInetAddress(), port);
            // The certificate is the same, but "localhost" is not the name it was issued for, so
            // the handshake triggered by the write must fail with SSLException.
            assertThrows(SSLException.class,
                    () -> factory.createSocket(tunnel, "localhost", port, true).getOutputStream().write(1));
            // This plain socket is outside any try-with-resources, so it is closed by hand after
            // the expected failure.
            tunnel.close();
        } finally {
            // Closing the server also ends the accept thread's loop.
            server.close();
        }
    }
}
