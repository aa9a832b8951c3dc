/*
 * Starts one gateway from gateway.json for the whole class and checks its rules through real HTTP
 * calls. The gateway is wired to a local OAuth server, a directory REST service, and an echo path
 * on the OAuth server that stands in for the backend. While the gateway starts, start() captures
 * standard output, which configurationFieldsAreListedAtStart inspects afterwards. Most tests share
 * this gateway. Tests that need a changed rule configuration start a second gateway holding just
 * one route and stop it in a finally block. All requests go through send, which adds Authorization
 * and form headers only when they are given.
 */
package com.teltatec.tt.cdr.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import com.teltatec.stubs.Http;
import com.teltatec.stubs.external.DirectoryRest;
import com.teltatec.stubs.external.OAuthServer;
import com.teltatec.stubs.gateway.Gateway;

import org.eclipse.jetty.server.Server;
import org.jose4j.jwe.JsonWebEncryption;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GatewayRulesTest {
    private static final String ACTIVE_CLIENT = "dcr-988b5f28-28c1-3c1f-8828-29b938b5edce";
    private static final String INACTIVE_CLIENT = "dcr-32052b71-4f78-343b-9671-26e7dbce1e82";
    private static final String LOCALLY_INACTIVE_CLIENT = "dcr-c39f9861-c834-3e39-8db2-a12e5d5c1bf5";
    /**
     * One JDK client for all requests; it does not follow redirects by default, so tests see the
     * gateway's own status codes.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static Server oauth;
    private static Server directoryRest;
    /**
     * Kept apart from its server so statusCacheIsRefreshedOnItsTimer can change the served
     * resources in place.
     */
    private static DirectoryRest directoryRestServlet;
    private static Server gateway;
    /**
     * Everything the gateway printed to System.out while starting.
     */
    private static String startOutput;

    @BeforeAll
    static void start() throws Exception {
        oauth = OAuthServer.start(0, Http.readJson("stubs/conf/oauth.json"));
        directoryRestServlet = new DirectoryRest(Http.readJson("stubs/conf/directory-rest.json"));
        directoryRest = Http.start(0, directoryRestServlet);
        JSONObject settings = settings(directoryRest);
        // Sets refreshInterval to 1 on the second rule of the second route;
        // statusCacheIsRefreshedOnItsTimer needs a refresh within the roughly five seconds that
        // sendUntil waits.
        settings.getJSONArray("routes").getJSONObject(1).getJSONArray("rules").getJSONObject(1).getJSONObject("configuration").put("refreshInterval", 1);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffer before it is read.
        System.setOut(new PrintStream(captured, true));
        try {
            gateway = Gateway.start(settings);
        } finally {
            System.setOut(out);
        }
        startOutput = captured.toString();
    }

    /** stubs/conf/gateway.json on a free port, against this test's servers, the echo backend standing in for the data holder. */
    private static JSONObject settings(Server directory) throws Exception {
        String oauthAddress = "localhost:" + Http.port(oauth);
        // Rewrites each fixed address: 8105 becomes the OAuth server, 8104 the given directory
        // REST server, and the backend at 8102 the OAuth server's /echo path. Port 0 gives the
        // gateway a free port.
        return new JSONObject(Http.readJson("stubs/conf/gateway.json").toString()
                .replace("localhost:8105", oauthAddress).replace("localhost:8104", "localhost:" + Http.port(directory))
                .replace("http://localhost:8102", "http://" + oauthAddress + "/echo")).put("port", 0);
    }

    /** A second gateway with only the given route of the settings. */
    private static Server gateway(JSONObject settings, JSONObject route) throws Exception {
        // Replaces routes in the settings passed in, so each extra gateway is built from fresh
        // settings.
        return Gateway.start(settings.put("routes", new org.json.JSONArray().put(route)));
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.stop();
        oauth.stop();
        directoryRest.stop();
    }

    private static HttpResponse<String> send(String method, String path, String authorization, String form) throws Exception {
        return send(gateway, method, path, authorization, form);
    }

    private static HttpResponse<String> send(Server server, String method, String path, String authorization, String form) throws Exception {
        // With no form the request has no body; a form is sent exactly as given, so callers must
        // URL-encode its values themselves.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + Http.port(server) + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        if (form != null) {
            builder.header("Content-Type", "application/x-www-form-urlencoded");
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String basic(String clientId, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject tokens(String clientId, String secret) throws Exception {
        // Client credentials grant through the gateway's token path; the parsed body holds
        // access_token and, for some clients, refresh_token and cdr_arrangement_id.
        return new JSONObject(send("POST", "/as/token.oauth2", basic(clientId, secret), "grant_type=client_credentials").body());
    }

    private static JSONObject payload(String jwt) {
        // Decodes the middle part of a dot-separated token as JSON, which suits a three-part
        // signed JWT such as the one the gateway forwards.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    private static String requestObject(String clientId, String arrangementId) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String body = new JSONObject().put("client_id", clientId).put("claims", new JSONObject().put("cdr_arrangement_id", arrangementId)).toString();
        // Joins a header declaring alg none, the claims and a literal sig part, URL-encoded as the
        // form field request, from which the arrangement rule reads client_id and
        // claims.cdr_arrangement_id.
        return "request=" + URLEncoder.encode(encoder.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + encoder.encodeToString(body.getBytes()) + ".sig", StandardCharsets.UTF_8);
    }

    @Test
    void decryptedAccessTokenReachesTheBackend() throws Exception {
        String accessToken = tokens(ACTIVE_CLIENT, "active-secret").getString("access_token");
        // Five dot-separated parts mark a compact JWE, so the client receives an encrypted access
        // token.
        assertEquals(5, accessToken.split("\\.").length);

        HttpResponse<String> response = send("GET", "/api/accounts", "Bearer " + accessToken, null);
        assertEquals(200, response.statusCode());
        // The echo path answers with the headers it received, so this is the Authorization header
        // after the gateway's rule; substring(7) drops "Bearer " with its space.
        String forwarded = new JSONObject(response.body()).getJSONObject("headers").getString("Authorization");
        // The forwarded token is a readable JWT whose payload names the client, so the gateway
        // decrypted it on the way.
        assertEquals(ACTIVE_CLIENT, payload(forwarded.substring(7)).getString("client_id"));
        // A request with no Authorization header also passes this route.
        assertEquals(200, send("GET", "/api/accounts", null, null).statusCode());
    }

    @Test
    void tokenNoKeyDecryptsIsForwardedUnchanged() throws Exception {
        // Builds a directly encrypted JWE with a key made here, not taken from the gateway's
        // configuration.
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setPayload("not for this gateway");
        jwe.setAlgorithmHeaderValue("dir");
        jwe.setEncryptionMethodHeaderParameter("A128CBC-HS256");
        jwe.setKey(new SecretKeySpec(new byte[32], "AES"));
        String foreign = jwe.getCompactSerialization();

        HttpResponse<String> response = send("GET", "/api/accounts", "Bearer " + foreign, null);
        // The header must arrive exactly as sent when the rule cannot decrypt it.
        assertEquals("Bearer " + foreign, new JSONObject(response.body()).getJSONObject("headers").getString("Authorization"));
    }

    @Test
    void refreshTokensAreWrappedUnwrappedAndIntrospected() throws Exception {
        JSONObject issued = tokens("cdr-client", "cdr-secret");
        String wrapped = issued.getString("refresh_token");
        // The refresh token comes back wrapped as a five-part JWE, and the response still carries
        // the arrangement id.
        assertEquals(5, wrapped.split("\\.").length);
        assertEquals("arr-accepted", issued.getString("cdr_arrangement_id"));

        // Introspecting the wrapped token must report it active with its arrangement and software
        // ids, which needs the gateway to unwrap it first.
        JSONObject introspection = new JSONObject(send("POST", "/as/introspect.oauth2", basic("cdr-client", "cdr-secret"), "token=" + wrapped).body());
        assertTrue(introspection.getBoolean("active"));
        assertEquals("arr-accepted", introspection.getString("cdr_arrangement_id"));
        assertEquals("sp-active-1", introspection.getString("software_id"));

        // A refresh grant with the wrapped token must succeed as well.
        HttpResponse<String> refreshed = send("POST", "/as/token.oauth2", basic("cdr-client", "cdr-secret"), "grant_type=refresh_token&refresh_token=" + wrapped);
        assertEquals(200, refreshed.statusCode(), refreshed.body());
        assertTrue(new JSONObject(refreshed.body()).has("access_token"));
    }

    @Test
    void refreshTokenThatCannotBeWrappedPassesAsIssued() throws Exception {
        JSONObject settings = settings(directoryRest);
        JSONObject route = settings.getJSONArray("routes").getJSONObject(0);
        // An empty JWK on the first rule of the first route leaves nothing to wrap with; the token
        // response must still succeed, with a one-part refresh token as issued and the arrangement
        // id intact.
        route.getJSONArray("rules").getJSONObject(0).getJSONObject("configuration").put("encryptionJWK", "{}");
        Server unwrapping = gateway(settings, route);
        try {
            HttpResponse<String> issued = send(unwrapping, "POST", "/as/token.oauth2", basic("cdr-client", "cdr-secret"), "grant_type=client_credentials");
            assertEquals(200, issued.statusCode(), issued.body());
            assertEquals(1, new JSONObject(issued.body()).getString("refresh_token").split("\\.").length);
            assertEquals("arr-accepted", new JSONObject(issued.body()).getString("cdr_arrangement_id"));
        } finally {
            unwrapping.stop();
        }
    }

    @Test
    void failingTokenEndpointAnswerPassesUnchanged() throws Exception {
        // A wrong secret draws 401 invalid_client, and the gateway passes both status and body
        // through unchanged.
        HttpResponse<String> response = send("POST", "/as/token.oauth2", basic("cdr-client", "wrong"), "grant_type=client_credentials");
        assertEquals(401, response.statusCode());
        assertEquals("invalid_client", new JSONObject(response.body()).getString("error"));
    }

    @Test
    void arrangementPassesOnlyWhenAcceptedForThatClient() throws Exception {
        HttpResponse<String> accepted = send("POST", "/dh/par", null, requestObject(ACTIVE_CLIENT, "arr-accepted"));
        assertEquals(200, accepted.statusCode());
        // The echo reports the forwarded path as /echo/par, so the request reached the backend
        // base in place of /dh.
        assertEquals("/echo/par", new JSONObject(accepted.body()).getString("uri"));

        // Each refusal is a 403 whose body is compared exactly with the rule's message for that
        // case: revoked status, another client's arrangement, or no consent record.
        HttpResponse<String> revoked = send("POST", "/dh/par", null, requestObject(ACTIVE_CLIENT, "arr-revoked"));
        assertEquals(403, revoked.statusCode());
        assertEquals("Could not determine Arrangement Status for request was accepted", revoked.body());

        HttpResponse<String> otherClient = send("POST", "/dh/par", null, requestObject(ACTIVE_CLIENT, "arr-other-client"));
        assertEquals("Could not determine Arrangement Client for request was accepted", otherClient.body());

        HttpResponse<String> missing = send("POST", "/dh/par", null, requestObject(ACTIVE_CLIENT, "arr-missing"));
        assertEquals(403, missing.statusCode());
        assertEquals("Could not local Consent record for CDR Arrangment", missing.body());
    }

    @Test
    void arrangementIsRefusedWhenNoConsentTokenCanBeHad() throws Exception {
        JSONObject settings = settings(directoryRest);
        JSONObject route = settings.getJSONArray("routes").getJSONObject(2);
        // A wrong client secret on the first rule of the third route stops it getting a token for
        // the consent service, so it refuses with a plain Forbidden.
        route.getJSONArray("rules").getJSONObject(0).getJSONObject("configuration").put("clientSecret", "wrong");
        Server refusing = gateway(settings, route);
        try {
            HttpResponse<String> response = send(refusing, "POST", "/dh/par", null, requestObject(ACTIVE_CLIENT, "arr-accepted"));
            assertEquals(403, response.statusCode());
            assertEquals("Forbidden", response.body());
        } finally {
            refusing.stop();
        }
    }

    @Test
    void arrangementIsRefusedWhenTheConsentServiceFailsWithACachedToken() throws Exception {
        // A separate directory REST server, so stopping it leaves the shared gateway's service
        // running.
        Server consents = Http.start(0, new DirectoryRest(Http.readJson("stubs/conf/directory-rest.json")));
        JSONObject settings = settings(consents);
        Server checking = gateway(settings, settings.getJSONArray("routes").getJSONObject(2));
        try {
            // The first request succeeds and leaves the rule with a token; after the consent
            // service stops, the second lookup fails even with that token cached.
            assertEquals(200, send(checking, "POST", "/dh/par", null, requestObject(ACTIVE_CLIENT, "arr-accepted")).statusCode());
            consents.stop();
            HttpResponse<String> response = send(checking, "POST", "/dh/par", null, requestObject(ACTIVE_CLIENT, "arr-accepted"));
            assertEquals(403, response.statusCode());
            assertEquals("Forbidden", response.body());
        } finally {
            checking.stop();
            // Stopped again here so it is down even when the first assertion fails before the
            // earlier stop.
            consents.stop();
        }
    }

    /** Waits for the status cache, which the rule fills from SCIM on its own thread. */
    private static HttpResponse<String> sendUntil(int status, String path, String authorization) throws Exception {
        HttpResponse<String> response = null;
        // Up to 50 tries, 100 ms apart after the first, so about 4.9 seconds; returns the last
        // response even if the wanted status never came, leaving the assertion to fail.
        for (int attempt = 0; attempt < 50 && (response == null || response.statusCode() != status); attempt++) {
            Thread.sleep(attempt == 0 ? 0 : 100);
            response = send("GET", path, authorization, null);
        }
        return response;
    }

    @Test
    void clientsOfInactiveProductsAreRefused() throws Exception {
        String inactiveToken = "Bearer " + tokens(INACTIVE_CLIENT, "inactive-secret").getString("access_token");
        // The inactive client is refused only once the status cache has loaded, hence the retries
        // until 403.
        HttpResponse<String> refused = sendUntil(403, "/api/accounts", inactiveToken);
        assertEquals(403, refused.statusCode());
        assertEquals("Client status not active", refused.body());

        String activeToken = "Bearer " + tokens(ACTIVE_CLIENT, "active-secret").getString("access_token");
        assertEquals(200, send("GET", "/api/accounts", activeToken, null).statusCode());
        // A client_id query parameter is checked too: the locally inactive id is refused even with
        // an active token, while an unknown id passes.
        assertEquals(403, send("GET", "/api/accounts?client_id=" + LOCALLY_INACTIVE_CLIENT, activeToken, null).statusCode());
        assertEquals(200, send("GET", "/api/accounts?client_id=dcr-00000000-0000-0000-0000-000000000000", activeToken, null).statusCode());
        // The unmanaged path gives 200 even to the inactive client's token.
        assertEquals(200, send("GET", "/api-unmanaged/accounts", inactiveToken, null).statusCode());
        // A POST with no token and dotted form values still gets 200.
        assertEquals(200, send("POST", "/api/accounts", null, "scope=a.b&state=c.d").statusCode());
    }

    @Test
    void statusCacheIsRefreshedOnItsTimer() throws Exception {
        String activeToken = "Bearer " + tokens(ACTIVE_CLIENT, "active-secret").getString("access_token");
        // Changes the directory REST data in place; the rule sees it only after its next timed
        // refresh, hence sendUntil.
        JSONObject cache = directoryRestServlet.resources("adh-cache").get(0);
        cache.getJSONObject("local-inactive-json").getJSONArray("inactiveProducts").put("sp-active-1");
        try {
            assertEquals(403, sendUntil(403, "/api/accounts", activeToken).statusCode());
        } finally {
            // Removes index 1, where the entry added above lands when inactiveProducts held one
            // item, then waits for 200 so later tests see the original status again.
            cache.getJSONObject("local-inactive-json").getJSONArray("inactiveProducts").remove(1);
            sendUntil(200, "/api/accounts", activeToken);
        }
    }

    @Test
    void configurationFieldsAreListedAtStart() {
        // Each rule lists its name and path, then every configuration field with its type, whether
        // it is required and any default; no field may print null.
        assertTrue(startOutput.contains("CDRRefreshTokenProcessor on /as:"), startOutput);
        assertTrue(startOutput.contains("Retain Attribute List (LIST, required)"), startOutput);
        assertTrue(startOutput.contains("Access Token Decryption Keys (LIST, required)"), startOutput);
        assertTrue(startOutput.contains("Refresh Interval Seconds (TEXT, required, default 30)"), startOutput);
        assertTrue(startOutput.contains("PingDirectory Consent Service (SELECT, required)"), startOutput);
        assertFalse(startOutput.contains("null"), startOutput);
    }
}
