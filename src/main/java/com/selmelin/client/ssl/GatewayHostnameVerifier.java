/*
 * Accepts a TLS connection only when the hostname matches, ignoring case, a CN attribute in the
 * subject of the first peer certificate. An empty chain or any error while getting or parsing the
 * certificates yields false.
 */
package com.selmelin.client.ssl;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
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
        try {
            // The subject DN string is parsed into RDNs; for example, CN=gateway,O=X yields a CN
            // of gateway, and the other attributes are skipped.
            for(Rdn rdn : new LdapName(((X509Certificate) x509Certificates[0]).getSubjectX500Principal().getName()).getRdns()) {
                if("CN".equalsIgnoreCase(rdn.getType()) && hostname.equalsIgnoreCase(String.valueOf(rdn.getValue()))) {
                    return true;
                }
            }
        } catch (InvalidNameException e) {
            e.printStackTrace();
        }
        return false;
    }
}
