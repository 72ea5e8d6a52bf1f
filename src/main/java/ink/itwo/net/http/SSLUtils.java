/*
 * Builds the TLS socket factory and trust manager that an OkHttp client needs, from optional
 * trusted certificates and an optional BKS client key store. All three overloads reach the last
 * one. With no certificates the platform's default trust is used; with certificates, only those
 * are trusted; a key store adds a client key for servers that ask for one. Any failure surfaces as
 * an IllegalStateException that wraps the cause.
 */
package ink.itwo.net.http;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * https证书
 */
public class SSLUtils {

    /**
     * Pairs the socket factory with the trust manager behind it, since OkHttp's sslSocketFactory
     * setter takes both.
     */
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * 信任系统证书
     */
    public static SSLParams getSslSocketFactory() {
        return getSslSocketFactory(null, null, null);
    }

    /**
     * 只信任cer证书
     */
    public static SSLParams getSslSocketFactory(InputStream[] certificates) {
        return getSslSocketFactory(null, null, certificates);
    }

    /**
     * 信任cer证书，并以bks证书中的密钥作为客户端证书
     */
    public static SSLParams getSslSocketFactory(InputStream bksFile, String password, InputStream[] certificates) {
        try {
            KeyManager[] keyManagers = null;
            if (bksFile != null) {
                KeyStore clientKeyStore = KeyStore.getInstance("BKS");
                // One password both opens the store and unlocks its key, so the key entry must be
                // saved under the store's own password.
                clientKeyStore.load(bksFile, password.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(clientKeyStore, password.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            KeyStore trustStore = null;
            if (certificates != null) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null makes an empty store, so only the given certificates end up
                // trusted.
                trustStore.load(null);
                int index = 0;
                for (InputStream certificate : certificates) {
                    for (Certificate cert : certificateFactory.generateCertificates(certificate)) {
                        // The alias is a running count across all streams, so no entry replaces
                        // another; for example, two streams of two certificates each get aliases 0
                        // to 3.
                        trustStore.setCertificateEntry(Integer.toString(index++), cert);
                    }
                    // Each stream is closed here, so callers must pass fresh streams on every
                    // call.
                    certificate.close();
                }
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // With a null store, the factory falls back to the platform's trusted certificates.
            trustManagerFactory.init(trustStore);

            SSLParams sslParams = new SSLParams();
            sslParams.trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, new TrustManager[]{sslParams.trustManager}, null);
            sslParams.sSLSocketFactory = sslContext.getSocketFactory();
            return sslParams;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
