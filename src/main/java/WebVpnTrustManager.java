import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class WebVpnTrustManager implements X509TrustManager {

    X509TrustManager sunX509TrustManager;

    public WebVpnTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            sunX509TrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
        } catch (Exception e) {
            System.out.println(this.getClass().getName() + ": " + e);
            sunX509TrustManager = null;
        }
    }

    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // server certificates are checked by the platform's default trust manager
        if (sunX509TrustManager == null) throw new CertificateException("No trust manager available");
        sunX509TrustManager.checkServerTrusted(cert, authType);
    }

    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // client certificates are checked by the platform's default trust manager
        if (sunX509TrustManager == null) throw new CertificateException("No trust manager available");
        sunX509TrustManager.checkClientTrusted(cert, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        if (sunX509TrustManager != null) return sunX509TrustManager.getAcceptedIssuers();
        return new X509Certificate[1];
    }
}
