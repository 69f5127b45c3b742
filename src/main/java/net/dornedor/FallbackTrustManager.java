/*
 * Wraps the first X509TrustManager that the default TrustManagerFactory gives for the system key
 * store, and hands every check to it. If the lookup throws or yields no X509 manager, delegate
 * stays null: each client or server check then throws CertificateException, and the accepted
 * issuer list is empty.
 */
package net.dornedor;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// The platform's default trust manager, for when the WebView's own one can't be read.
public class FallbackTrustManager implements X509TrustManager {
    /**
     * Null when the factory failed or offered no X509 manager.
     */
    private final X509TrustManager delegate;

    public FallbackTrustManager() {
        X509TrustManager tm = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager m : factory.getTrustManagers())
                if (m instanceof X509TrustManager) {
                    tm = (X509TrustManager) m;
                    break;
                }
        } catch (Exception ignored) {
        }
        this.delegate = tm;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Rejects the chain outright instead of failing with a NullPointerException.
        if (delegate == null)
            throw new CertificateException("no trust manager");
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (delegate == null)
            throw new CertificateException("no trust manager");
        delegate.checkServerTrusted(chain, authType);
    }

    // The form X509TrustManagerExtensions calls on a trust manager it wraps.
    public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host)
            throws CertificateException {
        // The host is not checked. On success the chain comes back in the order given, as a list
        // view backed by the same array.
        checkServerTrusted(chain, authType);
        return Arrays.asList(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh empty array when there is no delegate, so callers never get null.
        return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
    }
}
