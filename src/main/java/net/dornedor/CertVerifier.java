/*
 * Rebuilds a legacy javax.security.cert chain as java.security certificates by re-parsing each
 * one's encoded bytes. It then asks the platform's default X.509 trust manager whether that chain
 * is trusted.
 */
package net.dornedor;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Checks a server's certificate chain against the certificates the device trusts. */
public final class CertVerifier {
    private CertVerifier() {
    }

    public static X509Certificate[] toChain(javax.security.cert.X509Certificate[] certificates)
            throws GeneralSecurityException, javax.security.cert.CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate[] chain = new X509Certificate[certificates.length];
        for (int i = 0; i < certificates.length; i++)
            chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificates[i].getEncoded()));
        return chain;
    }

    /** True when the chain leads to a trusted root; the host name is not compared. */
    public static boolean isTrusted(X509Certificate[] chain) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted certificates.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                try {
                    ((X509TrustManager) manager).checkServerTrusted(chain, "UNKNOWN");
                    // The first X509TrustManager decides the answer; any later ones are not
                    // consulted.
                    return true;
                } catch (CertificateException e) {
                    // Only CertificateException counts as untrusted. An empty chain makes
                    // checkServerTrusted throw IllegalArgumentException, which is not caught here.
                    return false;
                }
            }
        }
        // Reached only when no trust manager handles X.509.
        return false;
    }
}
