/*
 * One instance caches the key set of one JWKS URL. The synchronized method keeps concurrent
 * callers from fetching or replacing that list at the same time. The signature itself is not
 * checked here: callers verify with the returned resolver.
 */
package com.teltatec.tt.cdr.data.in.pf.utils.http;

import com.teltatec.tt.cdr.data.in.pf.utils.DCRConfigException;

import java.util.List;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;

/**
 * Fetches a JWKS and resolves the key that signed a JWT, fetching again when the key is not known yet.
 */
public class JwksHandler
{
	private final String jwksUrl;
	private final AlgorithmConstraints algorithmConstraints;
	private final boolean ignoreSSL;
	private List<JsonWebKey> keys = null;

	public JwksHandler(String jwksUrl, AlgorithmConstraints algorithmConstraints, boolean ignoreSSL)
	{
		this.jwksUrl = jwksUrl;
		this.algorithmConstraints = algorithmConstraints;
		this.ignoreSSL = ignoreSSL;
	}

	/**
	 * Refetches when nothing is cached, when forceRefresh is set, or when the header's kid matches
	 * no cached key. Once keys are cached, a JWT without a kid always uses the cached set.
	 */
	public synchronized VerificationKeyResolver createVerificationKeyResolver(String jwt, String[] allowedProtocols, boolean forceRefresh) throws DCRConfigException
	{
		String keyId;
		try
		{
			JsonWebStructure jws = JsonWebStructure.fromCompactSerialization(jwt);
			// A disallowed algorithm throws InvalidAlgorithmException, a JoseException, so it is
			// reported as an unreadable header.
			algorithmConstraints.checkConstraint(jws.getAlgorithmHeaderValue());
			keyId = jws.getKeyIdHeaderValue();
		}
		catch(JoseException e)
		{
			throw new DCRConfigException("Unable to read the JWT header", e);
		}
		if(keys == null || forceRefresh || (keyId != null && keys.stream().noneMatch(key -> keyId.equals(key.getKeyId()))))
			keys = fetchKeys(allowedProtocols);
		return new JwksVerificationKeyResolver(keys);
	}

	private List<JsonWebKey> fetchKeys(String[] allowedProtocols) throws DCRConfigException
	{
		try
		{
			// Fetched without a client certificate; the 30000 ms value bounds the connect, the
			// pool wait and each read.
			HttpResponseObj response = MASSLClient.executeHTTP(jwksUrl, "GET", null, null, allowedProtocols, ignoreSSL, 30000);
			if(response.getStatusCode() != 200)
				throw new DCRConfigException(String.format("JWKS endpoint %s returned status code %s", jwksUrl, response.getStatusCode()));
			return new JsonWebKeySet(response.getResponseBody()).getJsonWebKeys();
		}
		catch(DCRConfigException e)
		{
			// Rethrown as is so the status-code message is not wrapped a second time by the catch
			// below.
			throw e;
		}
		catch(Exception e)
		{
			throw new DCRConfigException("Unable to load JWKS from " + jwksUrl, e);
		}
	}
}
