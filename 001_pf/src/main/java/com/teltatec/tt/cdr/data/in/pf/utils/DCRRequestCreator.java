/*
 * Builds signed request JWTs from claims and verifies software statement JWTs against keys fetched
 * from a JWKS URL. One JwksHandler per JWKS URL is cached in a static map shared by all callers,
 * created on first use with the constraint and SSL flag of that first call. Verification accepts
 * only the ES and PS signature families and requires an expiration claim.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.teltatec.tt.cdr.data.in.pf.Constants;
import com.teltatec.tt.cdr.data.in.pf.utils.http.JwksHandler;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.json.JSONException;

public class DCRRequestCreator
{
	/**
	 * Entries are never removed, and a later call with a different SSL flag reuses the handler
	 * built by the first call for that URL.
	 */
	private static Map<String, JwksHandler> jwksHandlerList = new ConcurrentHashMap<String, JwksHandler>();

	/**
	 * Mutates requestClaims: exp becomes now plus 2 minutes, nbf now minus 2 minutes, iat now, and
	 * a fresh jti is generated, replacing any values the caller set. The kid header is added only
	 * for a non-empty keyId, and the key must suit Constants.DEFAULT_SIGNING_ALGORITHM.
	 */
	public static String createRequestJWT(JwtClaims requestClaims, String keyId, PrivateKey privateKey) throws JSONException, JoseException, JsonParseException, JsonMappingException, IOException
	{
		JsonWebSignature jws = new JsonWebSignature();
		requestClaims.setExpirationTimeMinutesInTheFuture(2.0F);
		requestClaims.setGeneratedJwtId();
		requestClaims.setIssuedAtToNow();
		requestClaims.setNotBeforeMinutesInThePast(2.0F);

		String payload = requestClaims.toJson();
		jws.setPayload(payload);
		jws.setKey(privateKey);
		if(!StringUtils.isEmpty(keyId))
			jws.setKeyIdHeaderValue(keyId);
		jws.setAlgorithmHeaderValue(Constants.DEFAULT_SIGNING_ALGORITHM);

		return jws.getCompactSerialization();
	}

	/**
	 * The payload is parsed as JWT claims JSON; unparseable input raises InvalidJwtException.
	 */
	public static String createRequestJWT(String payload, String keyId, PrivateKey privateKey) throws JSONException, JoseException, JsonParseException, JsonMappingException, IOException, InvalidJwtException
	{
		JwtClaims jwtClaims = JwtClaims.parse(payload);
		return createRequestJWT(jwtClaims, keyId, privateKey);
	}

	public static JwtClaims verifySoftwareStatement(String jwt, String jwksUrl, String issuer, String audience, boolean isIgnoreSSL) throws DCRConfigException
	{
		AlgorithmConstraints signatureConstraint = getSignatureConstraint();
		// Check-then-put runs under the lock so two threads seeing a new URL at once do not build
		// two handlers.
		synchronized(jwksHandlerList)
		{
			if(!jwksHandlerList.containsKey(jwksUrl))
				jwksHandlerList.put(jwksUrl, new JwksHandler(jwksUrl, signatureConstraint, isIgnoreSSL));
		}
		JwksHandler jwksHandler = jwksHandlerList.get(jwksUrl);

		JwtClaims jwtClaims = null;
		try
		{
			VerificationKeyResolver resolver = jwksHandler.createVerificationKeyResolver(jwt, null, false);
			JwtConsumer jwtConsumer = validateSoftwareStatement(resolver, signatureConstraint, issuer, audience);

			// Checks the signature, the algorithm whitelist, the exp claim, and aud and iss when
			// configured; any failure becomes a DCRConfigException.
			JwtContext jwtContext = jwtConsumer.process(jwt);
			jwtClaims = jwtContext.getJwtClaims();
		}
		catch(InvalidJwtException e)
		{
			throw new DCRConfigException("Failed verifying software statement", e);
		}

		return jwtClaims;
	}

	private static JwtConsumer validateSoftwareStatement(VerificationKeyResolver resolver, AlgorithmConstraints signatureConstraint, String issuer, String audience)
	{
		JwtConsumerBuilder consumerBuilder = new JwtConsumerBuilder().setVerificationKeyResolver(resolver).setRequireExpirationTime().setJwsAlgorithmConstraints(signatureConstraint);

		// The audience is split on commas, so "a,b" accepts a token whose aud holds either value;
		// an empty string makes the aud claim optional.
		if(audience != null)
			consumerBuilder.setExpectedAudience(audience != null && (!audience.isEmpty()), audience.split(","));

		// A null issuer skips the issuer check.
		if(issuer != null)
			consumerBuilder.setExpectedIssuer(issuer);

		return consumerBuilder.build();
	}

	private static AlgorithmConstraints getSignatureConstraint()
	{
		String[] algorithms = new String[0];
		algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[] { "ES256", "ES384", "ES512" });
		algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[] { "PS256", "PS384", "PS512" });

		// Whitelisting six algorithms means tokens signed with RS256, HS256 or none are rejected.
		return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithms);
	}
}
