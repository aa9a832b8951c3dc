// Stand-in for the federation server's SDK: only the members the adapter calls.
// Reads client key pairs from the PKCS12 file named by the system property pf.client.keystore
// (password in pf.client.keystore.password).
package com.teltatec.access;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500PrivateCredential;

public class KeyAccessor {
    public X500PrivateCredential getClientSslKeypair(String alias) {
        char[] password = System.getProperty("pf.client.keystore.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("pf.client.keystore"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            return key == null ? null : new X500PrivateCredential(certificate, key, alias);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read client key pair " + alias, e);
        }
    }
}
