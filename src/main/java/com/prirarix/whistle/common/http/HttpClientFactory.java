/*
 * Lazily creates and caches two Apache HttpClient instances shared by all requests. getHttpClient
 * gives a client with 20-second connect, read and pool-wait timeouts; getHttpsClient gives one
 * with a 5-second connect timeout. Both route http to port 80 and https to port 443 through the
 * nested TLS socket factory, and HttpRequest picks between them per request. Each client uses a
 * ThreadSafeClientConnManager, so one instance can serve concurrent calls, and once built it is
 * kept for the life of the process.
 */
package com.prirarix.whistle.common.http;

import com.prirarix.whistle.common.utils.AppLogger;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public final class HttpClientFactory {

    /**
     * Set once by getHttpClient and reused after that. Access is guarded by the class lock.
     */
    private static HttpClient client;
    /**
     * Set by getHttpsClient. It stays null if building fails, so the next call tries again.
     */
    private static HttpClient httpsClient;

    /**
     * Declares checked exceptions, but createClient catches its own failures. The method is
     * synchronized so that concurrent first calls create only one client.
     */
    public static synchronized HttpClient getHttpClient() throws KeyStoreException, NoSuchAlgorithmException
            , CertificateException, IOException, KeyManagementException, UnrecoverableKeyException {

        if (client == null) {
            client = createClient();
        }
        return client;
    }

    private static HttpClient createClient() {
        TrustAllSocketFactory sslSocketFactory = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input gives an empty key store, which is what the superclass
            // constructor expects to receive.
            trustStore.load(null, null);

            sslSocketFactory = new TrustAllSocketFactory(trustStore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Browser-compatible verification lets a wildcard certificate name match subdomains at
        // more than one level.
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        HttpParams params = new BasicHttpParams();
        params.setParameter("http.connection-manager.timeout", 100000000L);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // Expect: 100-continue makes a POST wait for the server's go-ahead before it sends the
        // body.
        HttpProtocolParams.setUseExpectContinue(params, true);
        // This setting bounds the wait for a pooled connection. The next two bound connecting and
        // each socket read. All three are 20 seconds.
        ConnManagerParams.setTimeout(params, 20000);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));

        schReg.register(new Scheme("https", sslSocketFactory, 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params,
                schReg);

        return new DefaultHttpClient(conMgr, params);
    }

    /**
     * On any failure this logs and returns a fresh default client. That client is not cached and
     * has none of the settings below.
     */
    public static HttpClient getHttpsClient() {
        try {
            if (httpsClient == null) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                TrustAllSocketFactory sf = new TrustAllSocketFactory(trustStore);

                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory
                        .getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
                        registry);

                // These timeouts are set after the manager is created. The params object is
                // shared, so the client built next still sees them.
                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 20000);
                httpsClient = new DefaultHttpClient(ccm, params);
            }
            return httpsClient;
        } catch (Exception e) {
            AppLogger.debug("mq", "===================Create https client error!");
            e.printStackTrace();
            return new DefaultHttpClient();
        }
    }

    /**
     * Throwing here keeps the class from being copied.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Builds sockets from a TLS context initialised with the platform's default trust managers.
     * Sockets made by wrapping an existing connection are checked with the configured hostname
     * verifier.
     */
    public static final class TrustAllSocketFactory extends SSLSocketFactory {

        /**
         * The field initialiser runs before the constructor body, so sslContext already exists
         * when init is called. getInstance can throw, which is why the constructor declares
         * NoSuchAlgorithmException.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the system's default trust anchors, not the
            // truststore argument.
            tmf.init((KeyStore) null);

            // No key managers are passed, so no client certificate is offered.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        /**
         * Wraps an already connected socket, for example a proxy tunnel, in TLS, then checks the
         * host name against the session's certificate. verify throws an IOException on a mismatch.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket; the connection manager connects it later.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
