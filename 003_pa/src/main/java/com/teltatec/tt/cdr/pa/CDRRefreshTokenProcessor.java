/*
 * Rewrites OAuth traffic so clients hold encrypted wrapper tokens instead of the server's refresh
 * tokens. On token endpoint responses it encrypts the returned refresh token, together with
 * retained claims taken from the access token, into a direct-key JWE, and adds those claims to the
 * response. On requests to the token, introspection and revocation endpoints it decrypts such a
 * wrapper and substitutes the original token from its subject, and on active introspection results
 * it adds the wrapper's retained claims. The key parsed from the configured JWK and the JWT
 * consumer are cached in instance fields and shared by wrapping and unwrapping. Enrichment relies
 * on handleRequest having run first, since it reads the renamed token_old parameter from the
 * rewritten request body.
 */
package com.teltatec.tt.cdr.pa;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Request;
import com.teltatec.pa.sdk.http.Response;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AccessException;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.policy.RuleInterceptorCategory;
import com.teltatec.pa.sdk.policy.SimplePluginConfiguration;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.policy.error.RuleInterceptorErrorHandlingCallback;
import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.ui.ConfigurationType;
import com.teltatec.pa.sdk.ui.UIElement;
import com.teltatec.pa.sdk.util.TemplateRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Rule(category = RuleInterceptorCategory.Processing, type = "CDRRefreshTokenProcessor-BETA", label = "CDR AU - Refresh Token Processor (BETA)", expectedConfiguration = CDRRefreshTokenProcessor.Configuration.class)
public class CDRRefreshTokenProcessor extends AsyncRuleInterceptorBase<CDRRefreshTokenProcessor.Configuration> {

    private Logger log = LoggerFactory.getLogger(CDRRefreshTokenProcessor.class);

    /**
     * Default URI prefixes; each request URI is matched against the configured endpoint with
     * startsWith.
     */
    private static final String DEFAULT_TOKEN_ENDPOINT = "/as/token.oauth2";
    private static final String DEFAULT_INTROSPECT_ENDPOINT = "/as/introspect.oauth2";
    private static final String DEFAULT_REVOCATION_ENDPOINT = "/as/revoke_token.oauth2";

    /**
     * Injected renderer, used only to build the error callback.
     */
    @Autowired
    TemplateRenderer renderer;

    /**
     * Parsed from the configured JWK on first use by generateNewConsumer or
     * generateNewRefreshToken and never reparsed once set, so wrapping and unwrapping use the same
     * key.
     */
    private JsonWebKey jsonWebKeyRT = null;
    /**
     * Built lazily by getJWTClaims and reused for every later token.
     */
    private JwtConsumer jwtConsumer = null;

    public List<ConfigurationField> getConfigurationFields() {
        return ConfigurationBuilder.from(Configuration.class).toConfigurationFields();
    }

    @Override
    public ErrorHandlingCallback getErrorHandlingCallback() {
        log.debug("Error Writer was queried.");
        return new RuleInterceptorErrorHandlingCallback(renderer, getConfiguration().errorHandlerPolicyConfig);
    }

    @Override
    public CompletionStage<Outcome> handleRequest(Exchange exchange) {
        Request req = exchange.getRequest();
        // Revocation requests are handled here too, so a wrapped token sent for revocation is
        // unwrapped; any other URI passes through untouched.
        if (!req.getUri().startsWith(getConfiguration().getIntrospectionEndpoint()) && !req.getUri().startsWith(getConfiguration().getRevocationEndpoint()) &&
                !req.getUri().startsWith(getConfiguration().getTokenEndpoint())) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        // If we were not handed a body that was pre-loaded into memory, then try
        // to read it into memory from the stream.
        if (!req.getBody().isInMemory()) {
            // A failed read is ignored; the null-content check below then lets the request
            // continue unchanged.
            try {
                req.getBody().read();
            } catch (IOException | AccessException e) {
                // Unable to read the body from the stream.
            }
        }

        Body requestBody = req.getBody();
        if (requestBody == null || requestBody.getContent() == null) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }
        // Decoded with the platform default charset; getPostParameters parses the form without
        // URL-decoding.
        String bodyContent = new String(requestBody.getContent());
        Map<String, String> postParameters = getPostParameters(bodyContent);
        // Only refresh_token and token parameters carry wrapped tokens; when both are present,
        // refresh_token is used.
        if (!postParameters.containsKey("refresh_token") && !postParameters.containsKey("token")) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }
        String refreshTokenClaim = (postParameters.containsKey("refresh_token") ? "refresh_token" : "token");
        String refreshToken = postParameters.get(refreshTokenClaim);
        JwtClaims refreshTokenClaims = null;
        try {
            // The consumer decrypts with the configured JWK and checks issuer and subject; a token
            // not wrapped by this rule fails here, leaving claims null so the body is passed on
            // unchanged.
            refreshTokenClaims = getJWTClaims(refreshToken);
        } catch (JoseException | InvalidJwtException e) {

        }
        if (refreshTokenClaims == null) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }
        String actualRefreshToken = null;
        try {
            // The subject holds the original refresh token placed there by
            // generateNewRefreshToken.
            actualRefreshToken = refreshTokenClaims.getSubject();
        } catch (MalformedClaimException e) {

        }
        if (StringUtils.isEmpty(actualRefreshToken)) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }
        // Renames the client's parameter and appends the unwrapped one:
        // "grant_type=refresh_token&refresh_token=W" becomes
        // "grant_type=refresh_token&refresh_token_old=W&refresh_token=R", where R is the subject.
        // For introspection, "token=W" becomes "token_old=W&token=R", and token_old is read back
        // when the response is enriched.
        String newContent = bodyContent.replace(refreshTokenClaim + "=", refreshTokenClaim + "_old=") + String.format("&%s=%s", refreshTokenClaim, actualRefreshToken);
        req.setBodyContent(newContent.getBytes());
        return CompletableFuture.completedFuture(Outcome.CONTINUE);
    }

    @Override
    public CompletionStage<Void> handleResponse(Exchange exchange) {
        Request req = exchange.getRequest();
        // Only token and introspection responses are rewritten; revocation responses are left
        // alone.
        if (!req.getUri().startsWith(getConfiguration().getIntrospectionEndpoint()) && !req.getUri().startsWith(getConfiguration().getTokenEndpoint())) {
            // allOf with no arguments is an already completed future.
            return CompletableFuture.allOf();
        }
        Response resp = exchange.getResponse();
        if (resp == null) {
            return CompletableFuture.allOf();
        }

        // If we were not handed a body that was pre-loaded into memory, then try
        // to read it into memory from the stream.
        if (!resp.getBody().isInMemory()) {
            try {
                resp.getBody().read();
            } catch (IOException | AccessException e) {
                // Unable to read the body from the stream.
            }
        }

        Body responseBody = resp.getBody();
        if (responseBody == null || responseBody.getContent() == null) {
            return CompletableFuture.allOf();
        }
        String bodyContent = new String(responseBody.getContent());
        // A body that is not a JSON object gives an empty map, which both handlers treat as
        // nothing to do, since neither access_token nor active is found.
        Map<String, JsonNode> responseMap = getResponseMap(bodyContent);

        // The token endpoint is tested first, so if the two configured prefixes overlap the token
        // handler wins.
        if (req.getUri().startsWith(getConfiguration().getTokenEndpoint())) {
            return handleResponseGenerateRefreshToken(resp, bodyContent, responseMap);
        } else if (req.getUri().startsWith(getConfiguration().getIntrospectionEndpoint())) {
            return handleResponseEnrichIntrospectionResult(req, resp, responseMap);
        } else {
            return CompletableFuture.allOf();
        }
    }

    /**
     * The request body read here is the one rewritten by handleRequest, whose token_old parameter
     * still holds the wrapped token the client sent.
     */
    private CompletionStage<Void> handleResponseEnrichIntrospectionResult(Request req, Response resp, Map<String, JsonNode> responseMap) {
        // Inactive results are returned exactly as the server sent them.
        if (!responseMap.containsKey("active") || !responseMap.get("active").asBoolean()) {
            return CompletableFuture.allOf();
        }
        // If we were not handed a body that was pre-loaded into memory, then try
        // to read it into memory from the stream.
        if (!req.getBody().isInMemory()) {
            try {
                req.getBody().read();
            } catch (IOException | AccessException e) {
                // Unable to read the body from the stream.
            }
        }

        Body requestBody = req.getBody();
        if (requestBody == null || requestBody.getContent() == null) {
            return CompletableFuture.allOf();
        }
        String bodyContent = new String(requestBody.getContent());
        Map<String, String> postParameters = getPostParameters(bodyContent);

        JwtClaims refreshTokenClaims = null;
        try {
            // Decrypts the wrapped token again to recover the claims copied into it when it was
            // issued; an invalid wrapper ends enrichment.
            refreshTokenClaims = getJWTClaims(postParameters.get("token_old"));
        } catch (JoseException | InvalidJwtException e) {

        }
        if (refreshTokenClaims == null) {
            return CompletableFuture.allOf();
        }
        JwtClaims claims = new JwtClaims();
        // Retained claims are set first so any field of the same name in the introspection
        // response overwrites them.
        for (String responseClaim : getConfiguration().retainAttributeList) {
            if (refreshTokenClaims.hasClaim(responseClaim)) {
                claims.setClaim(responseClaim, refreshTokenClaims.getClaimValue(responseClaim));
            }
        }
        for (String responseKey : responseMap.keySet()) {
            // Each JSON value becomes a plain Java value so it is written back with the same type;
            // int is tested before double and long, so 5 stays an Integer and 1.5 a Double, while
            // objects and arrays are stored as the JsonNode itself.
            if (responseMap.get(responseKey).isBoolean()) {
                claims.setClaim(responseKey, responseMap.get(responseKey).asBoolean());
            } else if (responseMap.get(responseKey).isInt()) {
                claims.setClaim(responseKey, responseMap.get(responseKey).asInt());
            } else if (responseMap.get(responseKey).isDouble()) {
                claims.setClaim(responseKey, responseMap.get(responseKey).asDouble());
            } else if (responseMap.get(responseKey).isLong()) {
                claims.setClaim(responseKey, responseMap.get(responseKey).asLong());
            } else if (responseMap.get(responseKey).isTextual()) {
                claims.setClaim(responseKey, responseMap.get(responseKey).asText());
            } else {
                claims.setClaim(responseKey, responseMap.get(responseKey));
            }
        }
        // The whole response body is replaced by the rebuilt claim set.
        resp.setBodyContent(claims.toJson().getBytes());
        // The response has been managed
        return CompletableFuture.allOf();
    }

    /**
     * atTokenMap holds the access token's claims, or is empty when the token is opaque or cannot
     * be decoded, in which case no retained claims are copied.
     */
    private CompletionStage<Void> handleResponseGenerateRefreshToken(Response resp, String bodyContent, Map<String, JsonNode> responseMap) {
        if (!responseMap.containsKey("access_token")) {
            return CompletableFuture.allOf();
        }
        String atTokenJWT = responseMap.get("access_token").asText();
        Map<String, JsonNode> atTokenMap = getJWTContent(atTokenJWT);

        String newBodyStr = bodyContent;
        if (responseMap.containsKey("refresh_token")) {
            String refreshToken = responseMap.get("refresh_token").asText();
            String newRefreshToken = null;
            try {
                // A JWK that cannot be parsed or used for encryption leaves newRefreshToken null,
                // and the original token stays in the body.
                newRefreshToken = generateNewRefreshToken(refreshToken, atTokenMap);
            } catch (JoseException e) {
                log.debug("Could not generate new Refresh Token", e);
            }
            if (newRefreshToken != null) {
                // Plain text replace of every occurrence of the original token in the raw JSON
                // body.
                newBodyStr = bodyContent.replace(refreshToken, newRefreshToken);
            }
        }
        JwtClaims newResponse = null;
        try {
            // JwtClaims.parse serves here as a JSON object parser for the response body; a body it
            // cannot parse leaves the response untouched.
            newResponse = JwtClaims.parse(newBodyStr);
        } catch (InvalidJwtException e) {
            log.error("Could not parse response - expected a JSON", e);
        }
        if (newResponse == null) {
            return CompletableFuture.allOf();
        }
        // Retained access-token claims are added at the top level of the response, overwriting
        // fields of the same name; convertValue turns each JsonNode into maps, lists, strings or
        // numbers for serialization.
        for (String responseClaim : getConfiguration().retainAttributeList) {
            if (atTokenMap.containsKey(responseClaim)) {
                newResponse.setClaim(responseClaim, new ObjectMapper().convertValue(atTokenMap.get(responseClaim), Object.class));
            }
        }
        resp.setBodyContent(newResponse.toJson().getBytes());
        // The response has been managed
        return CompletableFuture.allOf();
    }

    /**
     * Decryption, issuer and subject checks are all done by processToClaims on the shared
     * consumer.
     */
    private JwtClaims getJWTClaims(String refreshToken) throws JoseException, InvalidJwtException {
        if (jwtConsumer == null) {
            jwtConsumer = generateNewConsumer();
        }
        return jwtConsumer.processToClaims(refreshToken);
    }

    private JwtConsumer generateNewConsumer() throws JoseException {
        if (jsonWebKeyRT == null) {
            jsonWebKeyRT = JsonWebKey.Factory.newJwk(getConfiguration().encryptionJWK);
        }
        // Signatures are not required because generateNewRefreshToken only encrypts; the expected
        // issuer is the same configured issuer new tokens are stamped with, and a subject must be
        // present.
        return new JwtConsumerBuilder().setRequireSubject()
                .setExpectedIssuer(getConfiguration().getIssuer())
                .setDecryptionKey(jsonWebKeyRT.getKey())
                .setDisableRequireSignature()
                .build();
    }

    /**
     * Builds the wrapper: retained claims from the access-token map, then iss, iat and sub; since
     * the fixed claims are set last, a retained claim named iss, iat or sub is overwritten.
     */
    private String generateNewRefreshToken(String refreshToken, Map<String, JsonNode> idTokenMap) throws JoseException {
        if (jsonWebKeyRT == null) {
            jsonWebKeyRT = JsonWebKey.Factory.newJwk(getConfiguration().encryptionJWK);
        }
        JwtClaims claims = new JwtClaims();
        for (String idTokenClaim : getConfiguration().retainAttributeList) {
            if (idTokenMap.containsKey(idTokenClaim)) {
                // Numbers go in via numberValue so they serialize as numbers; other nodes are
                // converted to plain Java values.
                if (idTokenMap.get(idTokenClaim).isNumber()) {
                    claims.setClaim(idTokenClaim, idTokenMap.get(idTokenClaim).numberValue());
                } else {
                    claims.setClaim(idTokenClaim, new ObjectMapper().convertValue(idTokenMap.get(idTokenClaim), Object.class));
                }
            }
        }
        claims.setIssuer(getConfiguration().getIssuer());  // set who/what issued the token
        claims.setIssuedAtToNow();  // when was it issued? (a.k.a. "iat" claim)
        claims.setSubject(refreshToken); // the original refresh token is wrapped as the subject

        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setPayload(claims.toJson());
        // With dir the JWK key itself is the content encryption key, so for A128CBC-HS256 it must
        // be 256 bits.
        jwe.setAlgorithmHeaderValue("dir");
        jwe.setEncryptionMethodHeaderParameter("A128CBC-HS256");
        jwe.setKey(jsonWebKeyRT.getKey());
        return jwe.getCompactSerialization();
    }

    /**
     * Runs the token through decryptJwt, splits the result on dots and Base64url-decodes the
     * second segment as JSON, so "h.p.s" yields the claims in p; undecodable text gives an empty
     * map.
     */
    private Map<String, JsonNode> getJWTContent(String incomingJwt) {
        String jwt = decryptJwt(incomingJwt);
        String[] jWTSplit = jwt.split("\\.");
        if (jWTSplit.length < 2) {
            // an opaque token carries no claims
            return getResponseMap(null);
        }
        String jWTBodyEncoded = jWTSplit[1];
        String jWTContentStr;
        try {
            jWTContentStr = new String(Base64.getUrlDecoder().decode(jWTBodyEncoded));
        } catch (IllegalArgumentException e) {
            return getResponseMap(null);
        }
        return getResponseMap(jWTContentStr);
    }

    /**
     * Tries each configured AES key as a JWE key and returns the payload from the first that
     * works; with no keys or no success the input comes back unchanged, and getJWTContent then
     * reads it as a plain JWT.
     */
    private String decryptJwt(String jwt) {
        if (getConfiguration().getAccessTokenEncryptionKeys() == null || getConfiguration().getAccessTokenEncryptionKeys().size() == 0) {
            return jwt;
        }
        for (String keyStr : getConfiguration().getAccessTokenEncryptionKeys()) {
            byte[] decodedKey = Base64.getDecoder().decode(keyStr);
            SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

            JsonWebEncryption jwe = new JsonWebEncryption();
            jwe.setKey(originalKey);
            try {
                jwe.setCompactSerialization(jwt);
                return jwe.getPayload();
            } catch (JoseException e) {
                log.error("Failed decryption of AT", e);
            }
        }
        return jwt;
    }

    public static class Configuration extends SimplePluginConfiguration {
        /**
         * Stamped on new wrapped tokens and also the issuer the consumer expects when unwrapping
         * them.
         */
        @UIElement(order = 40, type = ConfigurationType.TEXT, label = "JWT Issuer", required = true, defaultValue = "")
        private String issuer = null;

        /**
         * JWK text whose key wraps and unwraps refresh tokens; parsed once into jsonWebKeyRT.
         */
        @UIElement(order = 41, type = ConfigurationType.TEXTAREA, label = "Encryption JWK", required = true, defaultValue = "")
        private String encryptionJWK = null;

        /**
         * Base64 AES keys for decrypting encrypted access tokens, tried in list order.
         */
        @UIElement(order = 42, type = ConfigurationType.LIST, label = "Access Token Decryption Keys", required = true)
        private List<String> accessTokenEncryptionKeys = new ArrayList<>();

        /**
         * Claim names copied from the access token into new wrapped tokens and token responses,
         * and from wrapped tokens into introspection results.
         */
        @UIElement(order = 43, type = ConfigurationType.LIST, label = "Retain Attribute List", required = true)
        private List<String> retainAttributeList = new ArrayList<>();

        @UIElement(order = 51, type = ConfigurationType.TEXT, label = "Token Endpoint", required = true, defaultValue = DEFAULT_TOKEN_ENDPOINT, advanced = true)
        private String tokenEndpoint = DEFAULT_TOKEN_ENDPOINT;

        @UIElement(order = 52, type = ConfigurationType.TEXT, label = "Introspection Endpoint", required = true, defaultValue = DEFAULT_INTROSPECT_ENDPOINT, advanced = true)
        private String introspectionEndpoint = DEFAULT_INTROSPECT_ENDPOINT;

        @UIElement(order = 53, type = ConfigurationType.TEXT, label = "Revocation Endpoint", required = true, defaultValue = DEFAULT_REVOCATION_ENDPOINT, advanced = true)
        private String revocationEndpoint = DEFAULT_REVOCATION_ENDPOINT;

        /**
         * Unwrapped into the top level of the configuration JSON and read directly by
         * getErrorHandlingCallback.
         */
        @JsonUnwrapped
        public ErrorHandlerConfigurationImpl errorHandlerPolicyConfig;

        public Configuration() {
        }

        /**
         * Only stores the text; parsing into a key waits until first use.
         */
        public void setEncryptionJWK(String encryptionJWK) throws JoseException {
            this.encryptionJWK = encryptionJWK;
        }

        public String getEncryptionJWK() {
            return encryptionJWK;
        }

        public List<String> getRetainAttributeList() {
            return retainAttributeList;
        }

        public void setRetainAttributeList(List<String> retainAttributeList) {
            this.retainAttributeList = retainAttributeList;
        }

        public String getIssuer() {
            return issuer;
        }

        public void setIssuer(String issuer) {
            this.issuer = issuer;
        }

        public String getTokenEndpoint() {
            return this.tokenEndpoint;
        }

        public void setTokenEndpoint(String tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
        }

        public String getIntrospectionEndpoint() {
            return this.introspectionEndpoint;
        }

        public void setIntrospectionEndpoint(String introspectionEndpoint) {
            this.introspectionEndpoint = introspectionEndpoint;
        }

        public String getRevocationEndpoint() {
            return this.revocationEndpoint;
        }

        public void setRevocationEndpoint(String revocationEndpoint) {
            this.revocationEndpoint = revocationEndpoint;
        }

        public List<String> getAccessTokenEncryptionKeys() {
            return accessTokenEncryptionKeys;
        }

        public void setAccessTokenEncryptionKeys(List<String> accessTokenEncryptionKeys) {
            this.accessTokenEncryptionKeys = accessTokenEncryptionKeys;
        }
    }

    /**
     * Maps the top-level fields of a JSON object; null input, unparsable text and non-object JSON
     * such as an array all give an empty map.
     */
    private static Map<String, JsonNode> getResponseMap(String bodyStr) {
        Map<String, JsonNode> returnMap = new HashMap<>();
        if (bodyStr == null) {
            return returnMap;
        }
        ObjectMapper mapper = new ObjectMapper();
        JsonNode resultObject = null;
        try {
            resultObject = mapper.readTree(bodyStr);
        } catch (IOException e) {
            // Nothing to do here, the object is still null.
        }
        if (resultObject == null) {
            return returnMap;
        }
        Iterator<Map.Entry<String, JsonNode>> jsonFields = resultObject.fields();
        while (jsonFields != null && jsonFields.hasNext()) {
            Map.Entry<String, JsonNode> currentField = jsonFields.next();
            returnMap.put(currentField.getKey(), currentField.getValue());
        }
        return returnMap;
    }

    /**
     * Splits on & and then on =, keeping only pairs of exactly two parts, without URL-decoding.
     * For "a=1&b&c=2=3&d=" only a=1 survives, since "d=".split drops its trailing empty string. A
     * repeated name keeps its last value.
     */
    private static Map<String, String> getPostParameters(String content) {
        String[] contentSplit = content.split("\\&");
        Map<String, String> returnMap = new HashMap<>();
        for (String splitItem : contentSplit) {
            String[] splitValue = splitItem.split("=");
            if (splitValue.length == 2) {
                returnMap.put(splitValue[0], splitValue[1]);
            }
        }
        return returnMap;
    }

}
