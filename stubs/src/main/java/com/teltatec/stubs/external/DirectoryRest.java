// Stand-in for the directory server's REST side: SCIM v2 resources under /scim/v2/{endpoint} (search by
// filter, create, replace, PATCH replace) and the consent API under /consent/v1/consents/{id}, kept in
// memory and seeded from its seed data. Every request needs a bearer token.
package com.teltatec.stubs.external;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.teltatec.stubs.Http;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryRest extends HttpServlet {
    private final Map<String, List<JSONObject>> resources = new ConcurrentHashMap<>();
    private final JSONObject consents;

    public DirectoryRest(JSONObject seed) {
        JSONObject scim = seed.getJSONObject("scim");
        for (String endpoint : scim.keySet()) {
            List<JSONObject> list = new ArrayList<>();
            scim.getJSONArray(endpoint).forEach(item -> list.add((JSONObject) item));
            resources.put(endpoint, list);
        }
        this.consents = seed.getJSONObject("consents");
    }

    public static Server start(int port, JSONObject seed) throws Exception {
        return Http.start(port, new DirectoryRest(seed));
    }

    /** The stored resources of one SCIM endpoint. */
    public List<JSONObject> resources(String endpoint) {
        return resources.computeIfAbsent(endpoint, key -> new ArrayList<>());
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String authorization = req.getHeader("Authorization");
        // Any non-blank bearer token is accepted; none is validated.
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
            Http.json(resp, 401, new JSONObject().put("detail", "Bearer token required").put("status", "401"));
            return;
        }
        String[] path = Http.path(req).split("/");
        if (path.length == 5 && Http.path(req).startsWith("/consent/v1/consents/") && req.getMethod().equals("GET")) {
            JSONObject consent = consents.optJSONObject(path[4]);
            Http.json(resp, consent == null ? 404 : 200, consent == null ? new JSONObject().put("error", "not_found") : consent.put("id", path[4]));
        } else if (path.length >= 4 && Http.path(req).startsWith("/scim/v2/")) {
            scim(req, resp, resources(path[3]), path.length > 4 ? path[4] : null);
        } else {
            Http.json(resp, 404, new JSONObject().put("detail", "not found"));
        }
    }

    private synchronized void scim(HttpServletRequest req, HttpServletResponse resp, List<JSONObject> store, String id) throws IOException {
        String method = req.getMethod();
        JSONObject existing = id == null ? null : store.stream().filter(item -> id.equals(item.optString("id"))).findFirst().orElse(null);
        if (method.equals("GET") && id == null) {
            JSONArray found = new JSONArray();
            store.stream().filter(item -> matches(item, req.getParameter("filter"))).forEach(found::put);
            Http.json(resp, 200, new JSONObject().put("schemas", new JSONArray().put("urn:ietf:params:scim:api:messages:2.0:ListResponse"))
                    .put("totalResults", found.length()).put("Resources", found));
        } else if (method.equals("POST") && id == null) {
            JSONObject created = new JSONObject(Http.body(req)).put("id", UUID.randomUUID().toString());
            store.add(created);
            Http.json(resp, 201, created);
        } else if (existing == null) {
            Http.json(resp, 404, new JSONObject().put("detail", "not found"));
        } else if (method.equals("GET")) {
            Http.json(resp, 200, existing);
        } else if (method.equals("PUT")) {
            JSONObject replacement = new JSONObject(Http.body(req)).put("id", id);
            store.set(store.indexOf(existing), replacement);
            Http.json(resp, 200, replacement);
        } else if (method.equals("PATCH")) {
            for (Object item : new JSONObject(Http.body(req)).getJSONArray("Operations")) {
                JSONObject operation = (JSONObject) item;
                // Only replace operations are applied, with each path taken as a top-level
                // attribute name; add and remove operations are ignored without an error, unlike
                // SCIM.
                if ("replace".equalsIgnoreCase(operation.getString("op"))) {
                    existing.put(operation.getString("path"), operation.get("value"));
                }
            }
            Http.json(resp, 200, existing);
        } else {
            // DELETE on an existing resource gets 405 here, though SCIM lets clients delete
            // resources.
            Http.json(resp, 405, new JSONObject().put("detail", "method not allowed"));
        }
    }

    /** Filters of the form attribute eq "value", joined by and. */
    static boolean matches(JSONObject resource, String filter) {
        if (filter == null || filter.isBlank()) {
            return true;
        }
        for (String condition : filter.split("\\s+and\\s+")) {
            // Attribute names and the eq and and keywords are matched case-sensitively, and an
            // unsupported filter simply matches nothing; SCIM treats these names and keywords
            // case-insensitively and answers an invalid filter with 400.
            String[] parts = condition.trim().split("\\s+eq\\s+", 2);
            if (parts.length != 2) {
                return false;
            }
            String expected = parts[1].trim().replaceAll("^\"|\"$", "").replace("\\\"", "\"").replace("\\\\", "\\");
            if (!resource.has(parts[0]) || !expected.equals(String.valueOf(resource.get(parts[0])))) {
                return false;
            }
        }
        return true;
    }
}
