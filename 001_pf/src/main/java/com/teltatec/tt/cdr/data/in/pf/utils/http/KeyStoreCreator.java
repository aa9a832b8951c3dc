/*
 * Wraps one private key credential in an in-memory PKCS12 keystore for use as TLS client key
 * material.
 */
package com.teltatec.tt.cdr.data.in.pf.utils.http;

import com.teltatec.tt.cdr.data.in.pf.Constants;

import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.security.auth.x500.X500PrivateCredential;

public class KeyStoreCreator
{
	/**
	 * A PKCS12 keystore holding the credential's key and certificate under Constants.DEFAULT_KEYSTOREKEY.
	 */
	public static KeyStore getKeystoreFromX500(X500PrivateCredential credential) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// load(null, null) initializes an empty store; without it, setKeyEntry throws
		// KeyStoreException.
		keyStore.load(null, null);
		// Readers of this key entry must supply the same constant as the key password.
		keyStore.setKeyEntry(credential.getAlias(), credential.getPrivateKey(), Constants.DEFAULT_KEYSTOREKEY.toCharArray(), new Certificate[] { credential.getCertificate() });
		return keyStore;
	}
}
