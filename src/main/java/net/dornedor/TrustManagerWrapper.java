package net.dornedor;

import android.net.http.X509TrustManagerExtensions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

// Put in place of the WebView's trust manager extensions (MainActivity.onCreate): a chain passes
// when the WebView's own check or the wrapped trust manager accepts it.
public class TrustManagerWrapper extends X509TrustManagerExtensions {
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
            return super.checkServerTrusted(chain, authType, host);
        }
    }
}
