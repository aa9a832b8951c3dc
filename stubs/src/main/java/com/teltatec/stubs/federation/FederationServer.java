// Stand-in for the federation server hosting an IdP authentication adapter: it loads the adapter
// named in its settings, applies the descriptor (defaults, then validators) and configures it; it
// runs sign-ins under /as/, the adapter's handlers under /ext/, serves its signing key's public JWKS,
// and offers an admin page that shows the descriptor and runs its actions.
package com.teltatec.stubs.federation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.stubs.Http;

import org.eclipse.jetty.server.Server;
import org.jose4j.jwk.JsonWebKeySet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.adapter.Handler;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

public class FederationServer extends HttpServlet {
    private static final String IN_USER = "com.teltatec.adapter.input.parameter.userid";
    private static final String IN_CLIENT = "com.teltatec.adapter.input.parameter.oauth.client.id";
    private static final String IN_TRACKED = "com.teltatec.adapter.tracked.http.request.params";
    private static final String IN_RESUME = "com.teltatec.adapter.input.parameter.resume.path";
    private static final String[] TRACKED = {"data-holder", "cdr-ctx"};

    private final IdpAuthenticationAdapterV2 adapter;
    private final Configuration configuration;
    private final Map<String, Map<String, Object>> flows = new ConcurrentHashMap<>();

    /** Creates the adapter, applies its descriptor to the settings and configures it. */
    public FederationServer(JSONObject settings) throws Exception {
        System.setProperty("pf.data.dir", settings.getString("dataDirectory"));
        System.setProperty("pf.config.dir", settings.getString("configDirectory"));
        if (settings.has("clientKeystore")) {
            System.setProperty("pf.client.keystore", settings.getString("clientKeystore"));
            System.setProperty("pf.client.keystore.password", settings.getString("clientKeystorePassword"));
        }
        adapter = (IdpAuthenticationAdapterV2) Class.forName(settings.getString("adapterClass")).getDeclaredConstructor().newInstance();
        configuration = configuration(adapter.getAdapterDescriptor().getGuiDescriptor(), settings.getJSONObject("fields"), settings.getJSONObject("tables"));
        adapter.configure(configuration);
    }

    /** The settings with each field's default where unset, every field checked by its validators. */
    public static Configuration configuration(AdapterConfigurationGuiDescriptor gui, JSONObject fieldSettings, JSONObject tableSettings) {
        List<FieldDescriptor> fields = new ArrayList<>(gui.getFields());
        fields.addAll(gui.getAdvancedFields());
        Map<String, Table> tables = new HashMap<>();
        for (TableDescriptor table : gui.getTables()) {
            List<Row> rows = new ArrayList<>();
            JSONArray rowSettings = tableSettings.optJSONArray(table.getName(), new JSONArray());
            for (int count = 0; count < rowSettings.length(); count++) {
                rows.add(new Row(values(table.getRowFields(), rowSettings.getJSONObject(count))));
            }
            tables.put(table.getName(), new Table(rows));
        }
        return new Configuration(values(fields, fieldSettings), tables);
    }

    private static Map<String, String> values(List<FieldDescriptor> fields, JSONObject settings) {
        Map<String, String> values = new HashMap<>();
        for (FieldDescriptor field : fields) {
            String value = settings.has(field.getName()) ? settings.get(field.getName()).toString() : field.getDefaultValue();
            try {
                field.validate(value);
            } catch (ValidationException e) {
                throw new IllegalArgumentException(field.getName() + ": " + e.getMessage());
            }
            values.put(field.getName(), value);
        }
        return values;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = Http.path(req);
        if (path.startsWith("/ext/")) {
            Handler handler = HandlerRegistry.getHandler(path.substring(4));
            if (handler == null) {
                Http.json(resp, 404, new JSONObject().put("error", "no handler"));
            } else {
                handler.handle(req, resp);
            }
        } else if (path.equals("/pf/JWKS")) {
            Http.json(resp, 200, new JsonWebKeySet(MgmtFactory.getJwkFacilitator().getCurrentRsaKey()).toJson());
        } else if (path.equals("/admin/adapter")) {
            Http.json(resp, 200, describe(adapter.getAdapterDescriptor()));
        } else if (path.startsWith("/admin/actions/") && req.getMethod().equals("POST")) {
            runAction(java.net.URLDecoder.decode(path.substring("/admin/actions/".length()), java.nio.charset.StandardCharsets.UTF_8), resp);
        } else if (path.equals("/as/authorization.oauth2")) {
            String flowId = UUID.randomUUID().toString();
            flows.put(flowId, inParameters(req, "/as/" + flowId + "/resume"));
            signIn(flowId, req, resp);
        } else if (path.startsWith("/as/") && path.endsWith("/resume") && flows.containsKey(path.split("/")[2])) {
            signIn(path.split("/")[2], req, resp);
        } else {
            Http.json(resp, 404, new JSONObject().put("error", "not_found"));
        }
    }

    private static Map<String, Object> inParameters(HttpServletRequest req, String resumePath) {
        Map<String, Object> inParameters = new HashMap<>();
        if (req.getParameter("user") != null) {
            inParameters.put(IN_USER, req.getParameter("user"));
        }
        inParameters.put(IN_CLIENT, req.getParameter("client_id"));
        inParameters.put(IN_RESUME, resumePath);
        Map<String, List<String>> tracked = new HashMap<>();
        for (String name : TRACKED) {
            if (req.getParameter(name) != null) {
                tracked.put(name, List.of(req.getParameterValues(name)));
            }
        }
        inParameters.put(IN_TRACKED, tracked);
        return inParameters;
    }

    private void signIn(String flowId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            AuthnAdapterResponse result = adapter.lookupAuthN(req, resp, flows.get(flowId));
            if (result.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.SUCCESS) {
                flows.remove(flowId);
                // On success the adapter's attributes go back to the caller as a JSON body,
                // whereas an OAuth 2.0 authorization endpoint ends with a redirect to the client
                // carrying a code or an error; a failure likewise gets a 401 JSON body instead of
                // an error redirect.
                Http.json(resp, 200, new JSONObject(result.getAttributeMap()));
            } else if (result.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.FAILURE) {
                flows.remove(flowId);
                Http.json(resp, 401, new JSONObject().put("error", "authentication_failed"));
            }
        } catch (Exception e) {
            Http.json(resp, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
    }

    private void runAction(String name, HttpServletResponse resp) throws IOException {
        for (ActionDescriptor action : adapter.getAdapterDescriptor().getGuiDescriptor().getActions()) {
            if (action.getName().equals(name)) {
                String result = action.getAction().actionInvoked(configuration);
                if (action.getDownloadFilename() != null) {
                    resp.setHeader("Content-Disposition", "attachment; filename=\"" + action.getDownloadFilename() + "\"");
                }
                Http.send(resp, 200, action.getDownloadContentType() == null ? "text/plain" : action.getDownloadContentType(), result);
                return;
            }
        }
        Http.json(resp, 404, new JSONObject().put("error", "no action " + name));
    }

    private static JSONObject describe(IdpAuthnAdapterDescriptor descriptor) {
        AdapterConfigurationGuiDescriptor gui = descriptor.getGuiDescriptor();
        JSONArray tables = new JSONArray();
        for (TableDescriptor table : gui.getTables()) {
            tables.put(new JSONObject().put("name", table.getName()).put("description", table.getDescription()).put("fields", describe(table.getRowFields(), false)));
        }
        JSONArray fields = describe(gui.getFields(), false);
        describe(gui.getAdvancedFields(), true).forEach(fields::put);
        JSONArray actions = new JSONArray();
        for (ActionDescriptor action : gui.getActions()) {
            actions.put(new JSONObject().put("name", action.getName()).put("description", action.getDescription()));
        }
        return new JSONObject().put("type", descriptor.getType()).put("description", gui.getDescription()).put("tables", tables)
                .put("fields", fields).put("actions", actions).put("contract", new JSONArray(descriptor.getAttributeContract()));
    }

    private static JSONArray describe(List<FieldDescriptor> fields, boolean advanced) {
        JSONArray described = new JSONArray();
        for (FieldDescriptor field : fields) {
            described.put(new JSONObject().put("name", field.getName()).put("description", field.getDescription())
                    .put("advanced", advanced).put("default", field.getDefaultValue()));
        }
        return described;
    }

    public static Server start(JSONObject settings) throws Exception {
        return Http.start(settings.getInt("port"), new FederationServer(settings));
    }

    public static void main(String[] args) throws Exception {
        JSONObject settings = Http.readJson(args.length > 0 ? args[0] : "stubs/conf/federation.json");
        try {
            start(settings);
        } catch (IllegalArgumentException e) {
            System.err.println("Federation server not started: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("Federation server on http://localhost:" + settings.getInt("port"));
    }
}
