/*
 * Builds an SSL socket factory whose TLS context trusts servers through SystemTrustManager. For
 * each server chain, that manager looks up the platform's default TrustManagerFactory again and
 * hands the chain to its first X509TrustManager. A failure to build the context comes back as an
 * unchecked exception. A trust store error during a check comes back as a CertificateException, so
 * handshake code sees one exception type.
 */
package com.talbera.network.okhttp.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS helpers; server certificates are checked against the platform's default trust store.
 */
public class HttpsUtil {

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The null key managers and the null random source make the installed providers supply
            // their defaults, so only the trust side is replaced here.
            sslContext.init(null, new TrustManager[]{new SystemTrustManager()}, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure, such as an unknown protocol name or an init error, is wrapped
            // unchecked, so callers need no checked exception handling.
            throw new RuntimeException(e);
        }
    }

    public static class SystemTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // The default manager is built again on every call, and nothing is cached between
                // handshakes.
                defaultTrustManager().checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                // A rejected chain keeps its own exception. Only other security errors are
                // wrapped, such as a missing algorithm or the KeyStoreException below.
                throw e;
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }

        private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust anchors.
            factory.init((KeyStore) null);
            // The first X509TrustManager found is used. If there is none, the KeyStoreException
            // below reaches checkServerTrusted, which wraps it as a CertificateException.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            throw new KeyStoreException("No X509TrustManager available");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }
}
