// Stand-in for an OAuth authorization server and a backend: client_credentials with Basic
// authentication, a refresh_token grant taking only the refresh tokens it issued, introspection and
// revocation under /as/, and under /echo/ a backend that answers with the request it received.
// Access tokens are JWTs carrying client_id and the client's claims from the seed data, encrypted
// (dir, A128CBC-HS256) when the seed names an encryption key.
package com.teltatec.stubs.external;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.teltatec.stubs.Http;
import com.teltatec.stubs.Jwt;

import org.eclipse.jetty.server.Server;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.json.JSONObject;

public class OAuthServer extends HttpServlet {
    private final JSONObject seed;
    private final RsaJsonWebKey signingKey;
    private final Map<String, JSONObject> activeTokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<>();
    private String issuer;

    public OAuthServer(JSONObject seed) throws JoseException {
        this.seed = seed;
        this.signingKey = Jwt.newKey("as-");
    }

    public static Server start(int port, JSONObject seed) throws Exception {
        OAuthServer oauth = new OAuthServer(seed);
        Server server = Http.start(port, oauth);
        oauth.issuer = "http://localhost:" + Http.port(server);
        return server;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = Http.path(req);
        if (path.startsWith("/echo")) {
            echo(req, resp);
            return;
        }
        if (!"POST".equals(req.getMethod())) {
            Http.json(resp, 405, new JSONObject().put("error", "invalid_request"));
            return;
        }
        JSONObject client = authenticate(req);
        if (client == null) {
            resp.setHeader("WWW-Authenticate", "Basic");
            Http.json(resp, 401, new JSONObject().put("error", "invalid_client"));
            return;
        }
        try {
            switch (path) {
                case "/as/token.oauth2":
                    token(req, resp, client);
                    break;
                case "/as/introspect.oauth2":
                    // Tokens stay in these maps after their exp passes, so an expired access token
                    // still introspects as active, where an authorization server would report it
                    // inactive.
                    JSONObject token = activeTokens.getOrDefault(String.valueOf(req.getParameter("token")),
                            refreshTokens.get(String.valueOf(req.getParameter("token"))));
                    Http.json(resp, 200, token == null ? new JSONObject().put("active", false) : new JSONObject().put("active", true)
                            .put("client_id", token.get("client_id")).put("scope", token.get("scope")).put("token_type", token.get("token_type")));
                    break;
                case "/as/revoke_token.oauth2":
                    activeTokens.remove(String.valueOf(req.getParameter("token")));
                    refreshTokens.remove(String.valueOf(req.getParameter("token")));
                    resp.setStatus(200);
                    break;
                default:
                    Http.json(resp, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (JoseException e) {
            Http.json(resp, 500, new JSONObject().put("error", "server_error").put("error_description", e.getMessage()));
        }
    }

    private void token(HttpServletRequest req, HttpServletResponse resp, JSONObject client) throws IOException, JoseException {
        String grantType = String.valueOf(req.getParameter("grant_type"));
        String clientId = client.getString("client_id");
        if (grantType.equals("refresh_token")) {
            JSONObject issued = refreshTokens.remove(String.valueOf(req.getParameter("refresh_token")));
            if (issued == null || !clientId.equals(issued.getString("client_id"))) {
                Http.json(resp, 400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
        } else if (!grantType.equals("client_credentials")) {
            Http.json(resp, 400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        // On a refresh, the scope comes from the request or the client's seed rather than from the
        // grant being refreshed, unlike OAuth, where a refreshed token may not exceed the original
        // scope.
        JSONObject tokenInfo = new JSONObject(client.optJSONObject("claims", new JSONObject()).toString())
                .put("client_id", clientId).put("scope", req.getParameter("scope") == null ? client.optString("scope") : req.getParameter("scope"))
                .put("iss", issuer).put("token_type", "Bearer");
        String accessToken = accessToken(tokenInfo);
        activeTokens.put(accessToken, tokenInfo);
        JSONObject response = new JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 300);
        if (client.optBoolean("refreshTokens")) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, tokenInfo);
            response.put("refresh_token", refreshToken);
        }
        Http.json(resp, 200, response);
    }

    private String accessToken(JSONObject tokenInfo) throws JoseException {
        JwtClaims claims = new JwtClaims();
        tokenInfo.toMap().forEach(claims::setClaim);
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(5);
        claims.setGeneratedJwtId();
        String jwt = Jwt.sign(claims, signingKey, AlgorithmIdentifiers.RSA_USING_SHA256);
        if (!seed.has("accessTokenEncryptionKey")) {
            return jwt;
        }
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setPayload(jwt);
        jwe.setContentTypeHeaderValue("JWT");
        jwe.setAlgorithmHeaderValue("dir");
        jwe.setEncryptionMethodHeaderParameter("A128CBC-HS256");
        jwe.setKey(new SecretKeySpec(Base64.getDecoder().decode(seed.getString("accessTokenEncryptionKey")), "AES"));
        return jwe.getCompactSerialization();
    }

    private JSONObject authenticate(HttpServletRequest req) {
        String authorization = req.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        // The decoded id and secret are compared as they stand, without undoing the
        // form-urlencoding OAuth applies to Basic client credentials, so values with reserved
        // characters will not match.
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        for (Object item : seed.getJSONArray("clients")) {
            JSONObject client = (JSONObject) item;
            if (credentials.length == 2 && client.getString("client_id").equals(credentials[0]) && client.getString("client_secret").equals(credentials[1])) {
                return client;
            }
        }
        return null;
    }

    private void echo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject headers = new JSONObject();
        for (String name : Collections.list(req.getHeaderNames())) {
            headers.put(name, req.getHeader(name));
        }
        String uri = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
        Http.json(resp, 200, new JSONObject().put("method", req.getMethod()).put("uri", uri).put("headers", headers).put("body", Http.body(req)));
    }
}
