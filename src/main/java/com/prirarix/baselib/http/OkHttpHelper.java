/*
 * Builds the OkHttp client shared by the networking layer: each request passes through
 * RequestInterceptor, which appends common query parameters, then through a network-level logging
 * interceptor. TLS uses an SSLContext initialised with a trust manager that delegates to the
 * platform's default X509TrustManager, and host names are checked by the default
 * HttpsURLConnection verifier. getHttpClient() builds the client on its first call and returns the
 * same instance afterwards, so timeouts and interceptors are fixed at that point.
 */
package com.prirarix.baselib.http;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import com.prirarix.baselib.util.FileLogger;

public class OkHttpHelper {
    /**
     * Cached client reused by every getHttpClient() call after the first.
     */
    private static OkHttpClient httpClient;
    private static HttpLoggingInterceptor.Logger logger;
    private static final String TAG = OkHttpHelper.class.getSimpleName();

    private OkHttpHelper() {
    }

    /**
     * Lazily creates the client once; RetrofitHelper obtains it here.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = getHttpClient(false);
        }
        return httpClient;
    }

    public static OkHttpClient getHttpClient(boolean is4Junit) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Added as an application interceptor, so it runs once per call, before redirects and
        // retries.
        builder.addInterceptor(new RequestInterceptor());
        // Connect and write allow 30 seconds, while a read may stall for only 10 seconds between
        // bytes.
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(10L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);
        SSLSocketFactory sslSocketFactory = getSslFactory();
        // The same delegating trust manager type is given to the builder and to the SSLContext
        // behind the factory, so OkHttp's checks and the socket's handshake agree.
        builder.sslSocketFactory(sslSocketFactory, new MyTrustManager());
        builder.hostnameVerifier(new MyHostnameVerifier());
        // As a network interceptor it sees the final request, including the query parameters
        // RequestInterceptor added, and at BODY level it logs headers and full bodies.
        builder.addNetworkInterceptor(getLoggerInterceptor(false));
        return builder.build();
    }

    private static Interceptor getLoggerInterceptor(boolean is4Junit) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(getLogger(is4Junit));
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        return interceptor;
    }

    /**
     * Returns the static logger when one is set; otherwise a new logger that prints to standard
     * output when is4Junit is true and writes debug lines to FileLogger under this class's tag
     * otherwise.
     */
    private static HttpLoggingInterceptor.Logger getLogger(final boolean is4Junit) {
        return logger != null ? logger : new HttpLoggingInterceptor.Logger() {
            @Override // okhttp3.logging.HttpLoggingInterceptor.Logger
            public final void log(String message) {
                if (is4Junit) {
                    System.out.println(message);
                } else {
                    FileLogger.debug(OkHttpHelper.TAG, message);
                }
            }
        };
    }

    /**
     * Returns null when a TLS context cannot be obtained or initialised, since both exceptions are
     * only printed.
     */
    private static SSLSocketFactory getSslFactory() {
        SSLSocketFactory sSLSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; the SecureRandom seeds the
            // handshake.
            sslContext.init(null, new TrustManager[]{new MyTrustManager()}, new SecureRandom());
            sSLSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e2) {
            e2.printStackTrace();
        }
        return sSLSocketFactory;
    }

    private static class MyHostnameVerifier implements HostnameVerifier {
        MyHostnameVerifier() {
        }

        @Override // javax.net.ssl.HostnameVerifier
        public boolean verify(String s, SSLSession sslSession) {
            // Delegates to the platform default verifier, which matches the requested host against
            // the certificate's names.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    }

    /**
     * Delegates all checks to the platform's default trust store.
     */
    private static class MyTrustManager implements X509TrustManager {
        private final X509TrustManager delegate;

        MyTrustManager() {
            delegate = getDefaultTrustManager();
        }

        @Override // javax.net.ssl.X509TrustManager
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            delegate.checkClientTrusted(x509Certificates, s);
        }

        @Override // javax.net.ssl.X509TrustManager
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            delegate.checkServerTrusted(x509Certificates, s);
        }

        @Override // javax.net.ssl.X509TrustManager
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

        /**
         * Initialising the factory with a null KeyStore loads the system's default trusted CA
         * certificates.
         */
        private static X509TrustManager getDefaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                // Takes the first X509TrustManager the factory returns.
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        return (X509TrustManager) trustManager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            // Thrown when the factory yields no X509 trust manager, so construction fails instead
            // of leaving delegate null.
            throw new IllegalStateException("No default X509TrustManager");
        }
    }
}
