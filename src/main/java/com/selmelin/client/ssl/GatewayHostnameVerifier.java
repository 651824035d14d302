package com.selmelin.client.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * @description：主机名验证器
 */
public class GatewayHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        Certificate[] x509Certificates = null ;
        try {
            x509Certificates = sslSession.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            e.printStackTrace();
            return false ;
        }
        if(x509Certificates == null  ||  x509Certificates.length == 0) {
            return false ;
        }
        String matchStr = "CN="+hostname;
        for(Certificate certificate:x509Certificates) {
            if(((X509Certificate) certificate).getSubjectDN().getName().indexOf(matchStr)>=0) {
                return true;
            }
        }
        return false;
    }
}
