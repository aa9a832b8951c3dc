/*
 * Builds a short-lived signed JWT for the given client: it parses a JSON Web Key, fills claims
 * naming the client as issuer and subject, signs them with the key's private part using RSA-PSS
 * with SHA-256, and returns the compact string.
 */
package com.teltatec.tt.cdr.pa.utils;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

public class JwtUtilities {

    public static String getClientJWTAuthentication(String clientId, String audience, String jwk) throws Exception {

        // The cast throws if the key is not RSA, and signing needs the private part of the key.
        RsaJsonWebKey rsaJsonWebKey = (RsaJsonWebKey) JsonWebKey.Factory.newJwk(jwk);

        JsonWebSignature jws = new JsonWebSignature();

        JwtClaims requestClaims = new JwtClaims();
        // Together with the not-before claim, this gives a four-minute validity window: two
        // minutes before issue to two minutes after.
        requestClaims.setExpirationTimeMinutesInTheFuture(2);
        requestClaims.setGeneratedJwtId();
        requestClaims.setIssuedAtToNow();
        requestClaims.setNotBeforeMinutesInThePast(2);
        requestClaims.setIssuer(clientId);
        requestClaims.setSubject(clientId);
        requestClaims.setAudience(audience);

        String payload = requestClaims.toJson();

        jws.setPayload(payload);
        jws.setKey(rsaJsonWebKey.getPrivateKey());
        // The key ID header lets the receiver pick the matching public key to verify the
        // signature.
        jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_PSS_USING_SHA256);

        return jws.getCompactSerialization();
    }

}
