// Stand-in for the CDR register: discovery, JWKS, a client_credentials token endpoint taking a
// private_key_jwt assertion, software statements (SSA), software product status and data recipients,
// all from its seed data.
package com.teltatec.stubs.external;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.teltatec.stubs.Http;
import com.teltatec.stubs.Jwt;

import org.eclipse.jetty.server.Server;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONArray;
import org.json.JSONObject;

public class Register extends HttpServlet {
    private static final Pattern SSA_PATH = Pattern.compile("/cdr-register/v1/[^/]+/data-recipients/brands/([^/]+)/software-products/([^/]+)/ssa");

    private final JSONObject seed;
    private final RsaJsonWebKey signingKey;
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private String baseUrl;

    public Register(JSONObject seed) throws Exception {
        this.seed = seed;
        this.signingKey = Jwt.newKey("cdr-register-");
    }

    public static Server start(int port, JSONObject seed) throws Exception {
        Register register = new Register(seed);
        Server server = Http.start(port, register);
        register.baseUrl = "http://localhost:" + Http.port(server);
        return server;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = Http.path(req);
        Matcher ssa = SSA_PATH.matcher(path);
        if (path.equals("/idp/.well-known/openid-configuration")) {
            Http.json(resp, 200, new JSONObject().put("issuer", baseUrl + "/idp")
                    .put("token_endpoint", baseUrl + "/idp/connect/token")
                    .put("jwks_uri", baseUrl + "/cdr-register/v1/jwks")
                    .put("token_endpoint_auth_methods_supported", new JSONArray().put("private_key_jwt")));
        } else if (path.equals("/cdr-register/v1/jwks")) {
            Http.json(resp, 200, new JsonWebKeySet(signingKey).toJson());
        } else if (path.endsWith("/data-recipients/brands/software-products/status")) {
            JSONArray products = new JSONArray();
            for (Object product : seed.getJSONArray("softwareProducts")) {
                JSONObject item = (JSONObject) product;
                products.put(new JSONObject().put("softwareProductId", item.getString("softwareProductId"))
                        .put("softwareProductStatus", item.getString("softwareProductStatus")));
            }
            Http.json(resp, 200, new JSONObject().put("softwareProducts", products));
        } else if (path.endsWith("/data-recipients")) {
            Http.json(resp, 200, new JSONObject().put("data", seed.getJSONArray("dataRecipients")));
        } else if (ssa.matches()) {
            issueSoftwareStatement(req, resp, ssa.group(1), ssa.group(2));
        } else {
            Http.json(resp, 404, new JSONObject().put("error", "not_found"));
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!Http.path(req).equals("/idp/connect/token")) {
            Http.json(resp, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        String clientId = req.getParameter("client_id");
        JSONObject product = findProduct(clientId);
        // A token request needs no client certificate here, while the CDR register requires mutual
        // TLS on its token endpoint; this stub checks only grant_type, a seeded client_id and the
        // assertion type, then verifies the assertion against the product's jwksUri.
        if (!"client_credentials".equals(req.getParameter("grant_type")) || product == null
                || !"urn:ietf:params:oauth:client-assertion-type:jwt-bearer".equals(req.getParameter("client_assertion_type"))) {
            Http.json(resp, 400, new JSONObject().put("error", "invalid_client"));
            return;
        }
        try {
            Jwt.verifyClientAssertion(req.getParameter("client_assertion"), product.getString("jwksUri"), clientId, baseUrl + "/idp/connect/token");
        } catch (Exception e) {
            Http.json(resp, 401, new JSONObject().put("error", "invalid_client").put("error_description", e.getMessage()));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        // Issued tokens live only in this in-memory map and are never expired or removed, so a
        // token keeps working for SSA requests long after the 300 seconds the response advertises,
        // unlike the real register, whose tokens lapse.
        accessTokens.put(accessToken, clientId);
        Http.json(resp, 200, new JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
                .put("expires_in", 300).put("scope", req.getParameter("scope")));
    }

    private void issueSoftwareStatement(HttpServletRequest req, HttpServletResponse resp, String brandId, String softwareId) throws IOException {
        String authorization = req.getHeader("Authorization");
        String tokenClient = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        JSONObject product = findProduct(softwareId);
        if (tokenClient == null || !tokenClient.equals(softwareId)) {
            Http.json(resp, 401, new JSONObject().put("error", "invalid_token"));
            return;
        }
        if (product == null || !brandId.equals(product.getString("brandId"))) {
            Http.json(resp, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        // The SSA gets only the claims set below, taken from the seed product; the CDR register's
        // SSA also defines further claims such as client_uri, logo_uri and revocation_uri, which
        // this stub never sets.
        JwtClaims claims = new JwtClaims();
        claims.setIssuer("cdr-register");
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(10);
        claims.setGeneratedJwtId();
        claims.setClaim("org_id", product.getString("orgId"));
        claims.setClaim("org_name", product.getString("orgName"));
        claims.setClaim("client_name", product.getString("clientName"));
        claims.setClaim("software_id", softwareId);
        claims.setClaim("software_roles", "data-recipient-software-product");
        claims.setClaim("scope", product.getString("scope"));
        claims.setClaim("jwks_uri", product.getString("jwksUri"));
        claims.setClaim("redirect_uris", product.getJSONArray("redirectUris").toList());
        try {
            Http.send(resp, 200, "application/jwt", Jwt.sign(claims, signingKey, AlgorithmIdentifiers.RSA_PSS_USING_SHA256));
        } catch (Exception e) {
            Http.json(resp, 500, new JSONObject().put("error", e.getMessage()));
        }
    }

    private JSONObject findProduct(String softwareId) {
        for (Object product : seed.getJSONArray("softwareProducts")) {
            if (((JSONObject) product).getString("softwareProductId").equals(softwareId)) {
                return (JSONObject) product;
            }
        }
        return null;
    }
}
