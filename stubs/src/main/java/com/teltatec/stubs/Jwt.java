// Signing keys and signed JWTs for the outside-world stand-ins.
package com.teltatec.stubs;

import java.util.UUID;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

public final class Jwt {
    private Jwt() {
    }

    public static RsaJsonWebKey newKey(String keyIdPrefix) throws JoseException {
        RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId(keyIdPrefix + UUID.randomUUID());
        return key;
    }

    public static String sign(JwtClaims claims, RsaJsonWebKey key, String algorithm) throws JoseException {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(algorithm);
        return jws.getCompactSerialization();
    }

    /** Verifies a private_key_jwt client assertion: signed with a key the client publishes, by and about the client, for the endpoint. */
    public static void verifyClientAssertion(String assertion, String jwksUri, String clientId, String endpoint) throws InvalidJwtException {
        // Only the signature, issuer, subject, audience and the presence of exp are checked, and
        // no jti is required.
        new JwtConsumerBuilder().setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(jwksUri)))
                .setRequireExpirationTime().setExpectedIssuer(clientId).setExpectedSubject(clientId)
                .setExpectedAudience(endpoint).build().processToClaims(assertion);
    }
}
