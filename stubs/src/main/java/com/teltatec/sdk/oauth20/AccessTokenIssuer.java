// Stand-in for the federation server's SDK: only the members the adapter calls.
// Issues a JWT access token signed with the server's current RSA signing key.
package com.teltatec.sdk.oauth20;

import java.util.Map;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class AccessTokenIssuer {
    public static String issueToken(Map<String, Object> attributes, String scope, String clientId, String accessTokenManagerId) {
        JwtClaims claims = new JwtClaims();
        attributes.forEach(claims::setClaim);
        claims.setClaim("scope", scope);
        if (clientId != null) {
            claims.setClaim("client_id", clientId);
        }
        claims.setClaim("atm_id", accessTokenManagerId);
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(60);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getPrivateKey());
        jws.setKeyIdHeaderValue(MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        try {
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new IllegalStateException("Unable to sign access token", e);
        }
    }
}
