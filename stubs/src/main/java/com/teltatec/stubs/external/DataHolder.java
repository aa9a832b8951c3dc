// Stand-in for a CDR data holder's authorization server: discovery, JWKS, dynamic client registration
// (checking the request JWT and its SSA), PAR where offered, authorization (parameters taken from the
// signed request object or the PAR record; the customer is signed in and consents at once) and the
// token endpoint (client assertion, PKCE, an id_token signed by the holder and encrypted to the client).
package com.teltatec.stubs.external;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.teltatec.stubs.Http;
import com.teltatec.stubs.Jwt;

import org.eclipse.jetty.server.Server;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataHolder extends HttpServlet {
    private static final String ACR = "urn:cds.au:cdr:2";

    private final boolean offersPar;
    private final String registerJwksUri;
    private final RsaJsonWebKey signingKey;
    private final Map<String, JSONObject> clients = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> pushedRequests = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private String issuer;

    public DataHolder(boolean offersPar, String registerJwksUri) throws Exception {
        this.offersPar = offersPar;
        this.registerJwksUri = registerJwksUri;
        this.signingKey = Jwt.newKey("dh-");
    }

    public static Server start(int port, boolean offersPar, String registerJwksUri) throws Exception {
        DataHolder holder = new DataHolder(offersPar, registerJwksUri);
        Server server = Http.start(port, holder);
        holder.issuer = "http://localhost:" + Http.port(server);
        return server;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = Http.path(req);
        try {
            if (path.equals("/.well-known/openid-configuration")) {
                Http.json(resp, 200, discovery());
            } else if (path.equals("/jwks")) {
                Http.json(resp, 200, new JsonWebKeySet(signingKey).toJson());
            } else if (path.equals("/register") && req.getMethod().equals("POST")) {
                register(req, resp);
            } else if (path.equals("/par") && offersPar && req.getMethod().equals("POST")) {
                JSONObject client = authenticateClient(req, issuer + "/par");
                JSONObject requestObject = verifyRequestObject(client, req.getParameter("request"));
                String requestUri = "urn:ietf:params:oauth:request_uri:" + UUID.randomUUID();
                // The pushed request stays stored until it is used, so the 90-second expires_in is
                // not enforced here, whereas a server offering PAR refuses a request_uri once it
                // has expired.
                pushedRequests.put(requestUri, requestObject);
                Http.json(resp, 201, new JSONObject().put("request_uri", requestUri).put("expires_in", 90));
            } else if (path.equals("/authorize")) {
                authorize(req, resp);
            } else if (path.equals("/token") && req.getMethod().equals("POST")) {
                token(req, resp);
            } else {
                Http.json(resp, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (Exception e) {
            // Every failure becomes a 400 JSON reply, including failures at /authorize, whereas an
            // authorization server sends authorization errors back to a valid redirect_uri.
            Http.json(resp, 400, new JSONObject().put("error", "invalid_request").put("error_description", String.valueOf(e.getMessage())));
        }
    }

    private JSONObject discovery() {
        JSONObject discovery = new JSONObject().put("issuer", issuer)
                .put("authorization_endpoint", issuer + "/authorize").put("token_endpoint", issuer + "/token")
                .put("registration_endpoint", issuer + "/register").put("jwks_uri", issuer + "/jwks")
                .put("acr_values_supported", new JSONArray().put(ACR).put("urn:cds.au:cdr:3"))
                .put("scopes_supported", new JSONArray().put("openid").put("profile").put("bank:accounts.basic:read").put("bank:transactions:read"))
                .put("response_types_supported", new JSONArray().put("code id_token"))
                .put("grant_types_supported", new JSONArray().put("authorization_code").put("client_credentials").put("refresh_token"))
                .put("id_token_encryption_alg_values_supported", new JSONArray().put("RSA-OAEP"))
                .put("id_token_encryption_enc_values_supported", new JSONArray().put("A256GCM"))
                .put("id_token_signing_alg_values_supported", new JSONArray().put("PS256"))
                .put("request_object_signing_alg_values_supported", new JSONArray().put("PS256"))
                .put("token_endpoint_auth_methods_supported", new JSONArray().put("private_key_jwt"))
                .put("claims_parameter_supported", true);
        return offersPar ? discovery.put("pushed_authorization_request_endpoint", issuer + "/par") : discovery;
    }

    private void register(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String requestJwt = Http.body(req).trim();
        JwtClaims unverified = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature().setSkipSignatureVerification()
                .build().processToClaims(requestJwt);
        JwtClaims ssa = new JwtConsumerBuilder().setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(registerJwksUri)))
                .setExpectedIssuer("cdr-register").setRequireExpirationTime().build()
                .processToClaims(unverified.getStringClaimValue("software_statement"));
        String softwareId = ssa.getStringClaimValue("software_id");
        JwtClaims registration = new JwtConsumerBuilder().setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(ssa.getStringClaimValue("jwks_uri"))))
                .setExpectedIssuer(softwareId).setExpectedAudience(issuer).setRequireExpirationTime().build().processToClaims(requestJwt);
        // Only the redirect_uris are checked, and only as a subset of those in the SSA; this stub
        // does not validate other registration metadata, such as grant types or the token endpoint
        // authentication method.
        if (!ssa.getStringListClaimValue("redirect_uris").containsAll(registration.getStringListClaimValue("redirect_uris"))) {
            Http.json(resp, 400, new JSONObject().put("error", "invalid_redirect_uri"));
            return;
        }
        String clientId = UUID.randomUUID().toString();
        JSONObject client = new JSONObject().put("client_id", clientId).put("software_id", softwareId)
                .put("jwks_uri", ssa.getStringClaimValue("jwks_uri")).put("redirect_uris", registration.getStringListClaimValue("redirect_uris"))
                .put("id_token_encrypted_response_alg", registration.getClaimValue("id_token_encrypted_response_alg"))
                .put("id_token_encrypted_response_enc", registration.getClaimValue("id_token_encrypted_response_enc"));
        clients.put(clientId, client);
        Http.json(resp, 201, new JSONObject(client.toString()).put("software_statement", unverified.getStringClaimValue("software_statement")));
    }

    private JwtConsumer consumer(JSONObject client) {
        return new JwtConsumerBuilder().setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(client.getString("jwks_uri"))))
                .setRequireExpirationTime().setExpectedIssuer(client.getString("client_id")).build();
    }

    private JSONObject authenticateClient(HttpServletRequest req, String endpoint) throws Exception {
        JSONObject client = clients.get(String.valueOf(req.getParameter("client_id")));
        if (client == null || !"urn:ietf:params:oauth:client-assertion-type:jwt-bearer".equals(req.getParameter("client_assertion_type"))) {
            throw new IllegalArgumentException("unknown client or client authentication");
        }
        Jwt.verifyClientAssertion(req.getParameter("client_assertion"), client.getString("jwks_uri"), client.getString("client_id"), endpoint);
        return client;
    }

    private JSONObject verifyRequestObject(JSONObject client, String requestJwt) throws Exception {
        JSONObject requestObject = new JSONObject(consumer(client).processToClaims(requestJwt).toJson());
        if (!client.getString("client_id").equals(requestObject.optString("client_id"))
                || !client.getJSONArray("redirect_uris").toList().contains(requestObject.optString("redirect_uri"))) {
            throw new IllegalArgumentException("request object does not match the client");
        }
        return requestObject;
    }

    private void authorize(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        JSONObject client = clients.get(String.valueOf(req.getParameter("client_id")));
        if (client == null) {
            throw new IllegalArgumentException("unknown client");
        }
        // A request_uri is accepted without comparing the client_id in its pushed request with the
        // client_id given here, which is a match a PAR server requires.
        JSONObject requestObject = req.getParameter("request_uri") != null ? pushedRequests.remove(req.getParameter("request_uri"))
                : verifyRequestObject(client, req.getParameter("request"));
        if (requestObject == null || !"S256".equals(requestObject.optString("code_challenge_method"))) {
            throw new IllegalArgumentException("unknown request_uri or missing PKCE");
        }
        JSONObject claims = requestObject.optJSONObject("claims", new JSONObject());
        JSONArray acrValues = claims.optJSONObject("id_token", new JSONObject()).optJSONObject("acr", new JSONObject()).optJSONArray("values");
        String code = UUID.randomUUID().toString();
        // The acr claim is the first requested value, or urn:cds.au:cdr:2 when none is requested,
        // and no step-up authentication is done to meet it.
        JSONObject grant = new JSONObject().put("client_id", client.getString("client_id")).put("redirect_uri", requestObject.getString("redirect_uri"))
                .put("code_challenge", requestObject.getString("code_challenge")).put("nonce", requestObject.optString("nonce"))
                .put("acr", acrValues == null ? ACR : acrValues.getString(0)).put("scope", requestObject.optString("scope"))
                .put("cdr_arrangement_id", claims.optString("cdr_arrangement_id", UUID.randomUUID().toString()));
        // Codes are single-use because token() removes them, but they never expire here, whereas a
        // real authorization server accepts a code only for a short time.
        codes.put(code, grant);
        String fragment = "code=" + code + "&id_token=" + idToken(client, grant) + "&state=" + URLEncoder.encode(requestObject.optString("state"), StandardCharsets.UTF_8);
        resp.sendRedirect(requestObject.getString("redirect_uri") + "#" + fragment);
    }

    private void token(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        JSONObject client = authenticateClient(req, issuer + "/token");
        JSONObject grant = codes.remove(String.valueOf(req.getParameter("code")));
        if (grant == null || !grant.getString("client_id").equals(client.getString("client_id"))
                || !grant.getString("redirect_uri").equals(req.getParameter("redirect_uri"))
                || !"authorization_code".equals(req.getParameter("grant_type"))) {
            Http.json(resp, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(req.getParameter("code_verifier")).getBytes(StandardCharsets.US_ASCII));
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(grant.getString("code_challenge"))) {
            Http.json(resp, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "PKCE verification failed"));
            return;
        }
        // The access and refresh tokens are random UUIDs that are not recorded anywhere, so no
        // endpoint here can later recognise them.
        Http.json(resp, 200, new JSONObject().put("access_token", UUID.randomUUID().toString()).put("refresh_token", UUID.randomUUID().toString())
                .put("token_type", "Bearer").put("expires_in", 600).put("scope", grant.getString("scope"))
                .put("cdr_arrangement_id", grant.getString("cdr_arrangement_id")).put("id_token", idToken(client, grant)));
    }

    /** An id_token signed by the holder and encrypted (RSA-OAEP, A256GCM) to the client's key. */
    private String idToken(JSONObject client, JSONObject grant) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        // Every id_token names the same subject whatever the client or arrangement, rather than an
        // identifier per customer and client.
        claims.setSubject("customer-1");
        claims.setAudience(client.getString("client_id"));
        claims.setClaim("nonce", grant.getString("nonce"));
        claims.setClaim("acr", grant.getString("acr"));
        claims.setClaim("auth_time", System.currentTimeMillis() / 1000);
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(5);
        // The key set is fetched on each call, and its first key is used for encryption whatever
        // its declared use.
        JsonWebKey clientKey = new HttpsJwks(client.getString("jwks_uri")).getJsonWebKeys().get(0);
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setPayload(Jwt.sign(claims, signingKey, AlgorithmIdentifiers.RSA_PSS_USING_SHA256));
        jwe.setAlgorithmHeaderValue(client.optString("id_token_encrypted_response_alg", "RSA-OAEP"));
        jwe.setEncryptionMethodHeaderParameter(client.optString("id_token_encrypted_response_enc", "A256GCM"));
        jwe.setKeyIdHeaderValue(clientKey.getKeyId());
        jwe.setContentTypeHeaderValue("JWT");
        jwe.setKey(clientKey.getKey());
        return jwe.getCompactSerialization();
    }
}
