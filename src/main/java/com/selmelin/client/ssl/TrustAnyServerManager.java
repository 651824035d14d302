package com.selmelin.client.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * @description：忽略服务端证书验证
 */
public class TrustAnyServerManager implements X509TrustManager {

    private static final TrustAnyServerManager INSTANCE = new TrustAnyServerManager();

    public static TrustAnyServerManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
