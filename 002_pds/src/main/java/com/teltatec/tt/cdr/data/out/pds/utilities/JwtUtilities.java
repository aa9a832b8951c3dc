package com.teltatec.tt.cdr.data.out.pds.utilities;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

/**
 * Utilities to process JWTs.
 */
public class JwtUtilities {

  /**
   * Generates and returns the client JWT authentication header.
   *
   * @param clientId The ID of the client to authenticate with.
   * @param audience The audience of the client.
   * @param jwk      The JWK in JSON understandable format.
   * @return The JWT to use in the OAuth client request.
   */
  public static String getClientJWTAuthentication(final String clientId,
                                                  final String audience,
                                                  final String jwk) throws Exception {

    // The cast requires an RSA key that includes its private part; any other key type throws
    // ClassCastException.
    final RsaJsonWebKey rsaJsonWebKey = (RsaJsonWebKey) JsonWebKey.Factory.newJwk(jwk);
    final JsonWebSignature jws        = new JsonWebSignature();
    final JwtClaims requestClaims     = new JwtClaims();

    // The assertion is valid for two minutes, so it must be sent right after it is built.
    requestClaims.setExpirationTimeMinutesInTheFuture(2.0f);  // time in minutes in the future
    requestClaims.setGeneratedJwtId();           // will set the jti claim
    requestClaims.setIssuedAtToNow();            // will set the iat claim
    // Backdating not-before by two minutes allows for clock skew at the receiving server.
    requestClaims.setNotBeforeMinutesInThePast(2.0f);

    // Issuer and subject are both the client ID, the form a client-authentication assertion takes.
    requestClaims.setIssuer(clientId);
    requestClaims.setSubject(clientId);
    requestClaims.setAudience(audience);

    final String payload = requestClaims.toJson();
    jws.setPayload(payload);
    jws.setKey(rsaJsonWebKey.getPrivateKey());
    jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
    // PS256 is RSA-PSS with SHA-256, so the key must be RSA, which the cast above enforces.
    jws.setAlgorithmHeaderValue("PS256");

    final String jwt = jws.getCompactSerialization();
    return jwt;
  }
}
