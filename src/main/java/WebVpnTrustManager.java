/*
 * Checks client and server certificate chains by handing them to the platform's default X509 trust
 * manager, which the constructor builds once. If that build fails, the delegate stays null and
 * every check throws CertificateException instead of accepting the chain.
 */
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class WebVpnTrustManager implements X509TrustManager {

    X509TrustManager defaultTrustManager;

    public WebVpnTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            // The first trust manager the factory returns is taken as the X509 one. If the cast
            // fails, the catch leaves the delegate null.
            defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
        } catch (Exception e) {
            System.out.println(this.getClass().getName() + ": " + e);
            defaultTrustManager = null;
        }
    }

    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // server certificates are checked by the platform's default trust manager
        if (defaultTrustManager == null) throw new CertificateException("No trust manager available");
        defaultTrustManager.checkServerTrusted(cert, authType);
    }

    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // client certificates are checked by the platform's default trust manager
        if (defaultTrustManager == null) throw new CertificateException("No trust manager available");
        defaultTrustManager.checkClientTrusted(cert, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        if (defaultTrustManager != null) return defaultTrustManager.getAcceptedIssuers();
        return new X509Certificate[1];
    }
}
