/*
 * Supplies a client certificate and private key for TLS from an in-memory PKCS12 keystore. The
 * constructor loads the store once, keeps every alias, and takes the key and certificate chain of
 * the first key entry found. The client-side X509KeyManager methods return that stored state and
 * ignore their alias, key type and issuer arguments. No server-side aliases are offered.
 */
package com.selmelin.client.ssl;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.X509KeyManager;

/**
 * @description：密钥，证书管理器
 */
public class GatewayKeyManager implements X509KeyManager {

    private X509Certificate [] x509Certificates ;
    private PrivateKey privateKey;
    private String [] alias;

    /**
     * P12密钥
     * @param clientKey
     */
    public GatewayKeyManager(byte[] clientKey,String clientKeyPassword) {
        KeyStore ks  ;
        try {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(clientKey), clientKeyPassword.toCharArray());

            Enumeration<String>   keyStoreEnum   =   ks.aliases();

            String keyAlias   =   null;
            // Sized by ks.size(), which counts the same aliases the enumeration yields, so every
            // name fits.
            alias = new String[   ks.size()  ];
            int i = 0;
            while(keyStoreEnum.hasMoreElements())   {
                String name   =   keyStoreEnum.nextElement();
                // Only the first key entry in enumeration order supplies the key, but
                // certificate-only entries still go into alias.
                if(keyAlias == null && ks.isKeyEntry(name)) {
                    keyAlias   =   name;
                }
                alias[i++] = name;
            }
            // The store password doubles as the key password. Any load or lookup failure is
            // rethrown unchecked, so construction fails as a whole.
            privateKey = (PrivateKey)  ks.getKey(keyAlias,   clientKeyPassword.toCharArray());
            Certificate[] chain = ks.getCertificateChain(keyAlias);
            x509Certificates = new X509Certificate[chain.length];

            for(int j = 0; j< chain.length; j++) {
                x509Certificates[j] = (X509Certificate)  chain[j];
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return   alias;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return   alias[0];
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[0];
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return x509Certificates;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return privateKey;
    }
}
