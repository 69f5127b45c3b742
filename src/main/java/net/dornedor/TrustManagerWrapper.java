package net.dornedor;

import android.net.http.X509TrustManagerExtensions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

// Put in place of the WebView's trust manager extensions (MainActivity.onCreate): a chain passes
// when the WebView's own check or the wrapped trust manager accepts it, or when it is the local
// proxy's own certificate, which its TLS server presents for the hosts it opens.
public class TrustManagerWrapper extends X509TrustManagerExtensions {
    /** The local proxy's certificate, set by App's start-up. */
    public static volatile X509Certificate proxyCertificate;
    private final X509TrustManagerExtensions original;

    public TrustManagerWrapper(X509TrustManager trustManager, X509TrustManagerExtensions original) {
        super(trustManager);
        this.original = original;
    }

    @Override
    public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host)
            throws CertificateException {
        try {
            return original.checkServerTrusted(chain, authType, host);
        } catch (CertificateException e) {
            if (chain.length > 0 && chain[0].equals(proxyCertificate))
                return Arrays.asList(chain);
            return super.checkServerTrusted(chain, authType, host);
        }
    }
}
