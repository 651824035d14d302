package com.selmelin.client.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * @description：服务端证书验证，使用JDK默认信任库（javax.net.ssl.trustStore）
 */
public class GatewayTrustManager {

    public static X509TrustManager getInstance() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
