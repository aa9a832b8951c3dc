/*
 * Starts a stub CDR register, two stub data holders (one of them using pushed authorization), a
 * SCIM directory and a federation server running the adapter, each on a free port, then drives the
 * adapter over HTTP. The numbered tests depend on each other and share the data directory, the
 * SCIM store and the cookie-keeping client. Registration writes the file, download and persist
 * read it, refresh activates the persisted holders, and the sign-in tests need those active
 * holders. The unnumbered validator test gets JUnit's default order and so runs after the numbered
 * ones.
 */
package com.teltatec.tt.cdr.data.in.pf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.teltatec.stubs.Http;
import com.teltatec.stubs.external.DataHolder;
import com.teltatec.stubs.external.DirectoryRest;
import com.teltatec.stubs.external.Register;
import com.teltatec.stubs.federation.FederationServer;
import com.teltatec.tt.cdr.data.in.pf.utils.SimpleStateEncryption;

import org.eclipse.jetty.server.Server;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/** The adapter through the federation stand-in, against the register, two data holders and the SCIM store. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataHolderSelectorTest {
    /**
     * Java's HttpClient does not follow redirects by default, which location() relies on. The
     * cookie manager carries the federation session across requests.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static final List<Server> SERVERS = new java.util.ArrayList<>();
    private static DirectoryRest scim;
    private static Server rest;
    private static JSONObject settings;
    private static Path dataDirectory;
    private static String federation;
    private static String holderWithPar;
    private static String holderWithoutPar;
    private static String inactiveHolder;

    /**
     * Binds port 0, reads the port the OS chose and releases it, so the port is known to be free
     * only at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int federationPort = freePort();
        int registerPort = freePort();
        federation = "http://localhost:" + federationPort;
        // The register's seed refers to the federation at a fixed port, so the chosen federation
        // port is put in before the register starts.
        String registerSeed = Http.readJson("stubs/conf/register.json").toString().replace("localhost:9031", "localhost:" + federationPort);
        SERVERS.add(Register.start(registerPort, new JSONObject(registerSeed)));
        String registerJwks = "http://localhost:" + registerPort + "/cdr-register/v1/jwks";
        // Port 0 lets each holder bind any free port, which is read back through Http.port to form
        // the issuer URLs.
        Server par = DataHolder.start(0, true, registerJwks);
        Server standard = DataHolder.start(0, false, registerJwks);
        scim = new DirectoryRest(Http.readJson("stubs/conf/directory-rest.json"));
        rest = Http.start(0, scim);
        SERVERS.addAll(List.of(par, standard, rest));
        holderWithPar = "http://localhost:" + Http.port(par);
        holderWithoutPar = "http://localhost:" + Http.port(standard);
        // Nothing listens on this port, so loading this holder's discovery document fails. It
        // serves as the holder that never registers and stays inactive.
        inactiveHolder = "http://localhost:" + freePort();
        dataDirectory = Files.createTempDirectory("federation-data");
        // Each fixed address in the settings file is swapped for a running server's address: the
        // federation, the register, the two holders and the SCIM directory.
        settings = new JSONObject(Http.readJson("stubs/conf/federation.json").toString()
                .replace("localhost:9031", "localhost:" + federationPort).replace("localhost:8101", "localhost:" + registerPort)
                .replace("http://localhost:8102", holderWithPar).replace("http://localhost:8103", holderWithoutPar)
                .replace("localhost:8104", "localhost:" + Http.port(rest)));
        settings.put("port", federationPort).put("dataDirectory", dataDirectory.toString());
        // A one-second list refresh lets the refresh test see changes within its polling window.
        settings.getJSONObject("fields").put("Data Holder List Refresh Seconds", "1");
        // Adds the unreachable holder to the adapter's Data Holder List table.
        settings.getJSONObject("tables").getJSONArray("Data Holder List").put(new JSONObject().put("Issuer", inactiveHolder));
        SERVERS.add(FederationServer.start(settings));
    }

    @AfterAll
    static void stop() throws Exception {
        for (Server server : SERVERS) {
            server.stop();
        }
    }

    private static HttpResponse<String> send(String method, String url, String form) throws Exception {
        // Paths without a scheme go to the federation server; full URLs, such as a holder's
        // authorize redirect, are sent as given.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : federation + url));
        builder.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (form != null) {
            builder.header("Content-Type", "application/x-www-form-urlencoded");
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return send("GET", url, null);
    }

    private static String location(HttpResponse<String> response) {
        // Fails the test, with the body as the message, unless the response is a 302.
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    /**
     * Splits on '&' and on the first '=', decoding only the values; a pair without '=' maps to an
     * empty string. For example, 'a=x%2By&b' gives a='x+y' and b=''.
     */
    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] split = pair.split("=", 2);
            parameters.put(split[0], split.length > 1 ? URLDecoder.decode(split[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static String start(String holder) throws Exception {
        // Starts a sign-in for user alice, client app1 and context ctx1 with the holder
        // preselected, and returns the adapter's redirect to that holder.
        return location(get("/as/authorization.oauth2?user=alice&client_id=app1&cdr-ctx=ctx1&data-holder=" + URLEncoder.encode(holder, StandardCharsets.UTF_8)));
    }

    /** The browser's part after the holder redirects back: the fragment relayed as a query, then the resume path. */
    private static HttpResponse<String> relayAndResume(String holderRedirect) throws Exception {
        // Takes the text after '#', or the whole string when there is none, because indexOf then
        // gives -1. For example, 'X/cb#code=c1&state=s' sends 'code=c1&state=s' to the callback.
        String resume = location(get("/ext/cdr/data-in/callback?" + holderRedirect.substring(holderRedirect.indexOf('#') + 1)));
        return get(resume);
    }

    private static JSONObject signIn(String holder) throws Exception {
        // Follows the adapter's redirect to the holder, whose own redirect carries the fragment
        // back. The final resume must answer 200 with the attributes as JSON.
        HttpResponse<String> result = relayAndResume(location(get(start(holder))));
        assertEquals(200, result.statusCode(), result.body());
        return new JSONObject(result.body());
    }

    private static String action(String name) throws Exception {
        // URLEncoder turns spaces into '+', which a path does not read as a space, so they become
        // %20. For example, 'Persist Configuration' becomes 'Persist%20Configuration'.
        return send("POST", "/admin/actions/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"), "").body();
    }

    @Test
    @Order(1)
    void adminShowsTheDescriptor() throws Exception {
        // Checks the descriptor's shape: the table name, three actions, four contract attributes
        // and a field whose default is 60.
        JSONObject descriptor = new JSONObject(get("/admin/adapter").body());
        assertEquals("Data Holder List", descriptor.getJSONArray("tables").getJSONObject(0).getString("name"));
        assertEquals(3, descriptor.getJSONArray("actions").length());
        assertEquals(4, descriptor.getJSONArray("contract").length());
        assertTrue(descriptor.getJSONArray("fields").toString().contains("\"default\":\"60\""));
    }

    @Test
    void settingsAreCheckedByTheValidators() {
        AdapterConfigurationGuiDescriptor gui = new DataHolderSelector().getAdapterDescriptor().getGuiDescriptor();
        // Works on a copy so the shared settings stay intact for the other tests.
        JSONObject fields = new JSONObject(settings.getJSONObject("fields").toString());
        fields.put("CDR Brand ID", "");
        IllegalArgumentException empty = assertThrows(IllegalArgumentException.class, () -> FederationServer.configuration(gui, fields, settings.getJSONObject("tables")));
        assertTrue(empty.getMessage().startsWith("CDR Brand ID:"), empty.getMessage());

        // A refresh value of 3601 is rejected, and the message is prefixed with the field name.
        fields.put("CDR Brand ID", "brand-1").put("Data Holder List Refresh Seconds", "3601");
        IllegalArgumentException range = assertThrows(IllegalArgumentException.class, () -> FederationServer.configuration(gui, fields, settings.getJSONObject("tables")));
        assertTrue(range.getMessage().startsWith("Data Holder List Refresh Seconds:"), range.getMessage());
    }

    @Test
    @Order(2)
    void dynamicClientRegistrationWritesTheConfiguration() throws Exception {
        // Replaces the data directory with a plain file so that writing the configuration fails.
        // The directory is put back before asserting, so later tests are unaffected even if the
        // assertion fails.
        Files.delete(dataDirectory);
        Files.writeString(dataDirectory, "");
        String unwritable = action("Execute Dynamic Client Registration");
        Files.delete(dataDirectory);
        Files.createDirectory(dataDirectory);
        assertTrue(unwritable.startsWith("Unable to configure data holders, "), unwritable);

        // With the directory back, the unreachable holder fails while the two running ones
        // register, and the file is still written with their client IDs.
        String partly = action("Execute Dynamic Client Registration");
        assertEquals("Unable to configure data holders, Dynamic client registration failed for: " + inactiveHolder, partly);
        JSONArray holders = new JSONObject(Files.readString(dataDirectory.resolve("data-holder-config.json"))).getJSONArray("data_holders");
        int registered = 0;
        for (Object holder : holders) {
            registered += ((JSONObject) holder).has("client_id") ? 1 : 0;
        }
        assertEquals(2, registered);
    }

    @Test
    @Order(3)
    void downloadReturnsTheConfiguration() throws Exception {
        // The download body must equal the file written by registration, and the attachment must
        // carry the file's name.
        HttpResponse<String> download = send("POST", "/admin/actions/Download%20Updated%20Client%20Configuration", "");
        assertEquals(Files.readString(dataDirectory.resolve("data-holder-config.json")).trim(), download.body().trim());
        assertTrue(download.headers().firstValue("Content-Disposition").orElseThrow().contains("data-holder-config.json"));
    }

    @Test
    @Order(4)
    void persistStoresSoftwareAndDataHolders() throws Exception {
        assertEquals("Successfully persisted the configuration", action("Persist Configuration"));
        // Two data holder records, not three: persisting skips the entry that never got a
        // client_id.
        assertEquals("sp-active-1", scim.resources("adr-software").get(0).getString("software_id"));
        assertEquals(2, scim.resources("adr-dataholder").size());
    }

    @Test
    @Order(5)
    void refreshActivatesPersistedHoldersOnly() throws Exception {
        String page = "";
        // Polls up to 50 times with 200 ms pauses, about 10 seconds in all, until the login page
        // lists both persisted holders.
        for (int attempt = 0; attempt < 50 && !(page.contains(holderWithPar) && page.contains(holderWithoutPar)); attempt++) {
            Thread.sleep(200);
            page = get("/as/authorization.oauth2?user=alice&client_id=app1").body();
        }
        assertTrue(page.contains("value=\"" + holderWithPar + "\""), page);
        assertTrue(page.contains("value=\"" + holderWithoutPar + "\""), page);
        assertTrue(!page.contains(inactiveHolder), page);
    }

    @Test
    @Order(6)
    void signInStartAnswersNoneAtOnceAndNeedsAUser() throws Exception {
        // Choosing 'none' returns the attributes at once, with no redirect to a holder.
        JSONObject none = new JSONObject(get("/as/authorization.oauth2?user=alice&client_id=app1&data-holder=none&cdr-ctx=ctx9").body());
        assertEquals("sp-active-1", none.getString("software_id"));
        assertEquals("ctx9", none.getString("context"));

        HttpResponse<String> noUser = get("/as/authorization.oauth2?client_id=app1");
        assertEquals(400, noUser.statusCode());
        assertTrue(noUser.body().contains("Missing user ID"), noUser.body());
    }

    @Test
    @Order(7)
    void selectingRedirectsWithSignedRequestObjectOrThroughPar() throws Exception {
        String standard = start(holderWithoutPar);
        assertTrue(standard.startsWith(holderWithoutPar + "/authorize?"), standard);
        // The request parameter is a JWT. Its second dot-separated part is the base64url payload,
        // decoded here without checking the signature.
        JwtClaims requestObject = JwtClaims.parse(new String(java.util.Base64.getUrlDecoder().decode(parameters(standard.split("\\?")[1]).get("request").split("\\.")[1])));
        assertEquals("S256", requestObject.getStringClaimValue("code_challenge_method"));

        // A selection posted from the chooser form for the pushed-authorization holder must
        // redirect with a request_uri instead of a request object.
        String selected = location(send("POST", "/as/authorization.oauth2?user=alice&client_id=app1", "selected_dataholder=" + URLEncoder.encode(holderWithPar, StandardCharsets.UTF_8)));
        assertTrue(selected.contains("request_uri=urn:ietf:params:oauth:request_uri:"), selected);
    }

    @Test
    @Order(8)
    void callbackRelaysToTheResumePathOnly() throws Exception {
        // Without a query, the callback serves a page whose script reads the fragment.
        assertTrue(get("/ext/cdr/data-in/callback").body().contains("window.location.hash"));
        URI relayed = URI.create(location(get("/ext/cdr/data-in/callback?code=c1&state=" + SimpleStateEncryption.encrypt("/as/flow/resume"))));
        assertEquals("/as/flow/resume", relayed.getPath());
        assertEquals("c1", parameters(relayed.getQuery()).get("code"));
        // A missing state, or one that decrypts to an address outside the federation's resume
        // path, is refused with 400.
        assertEquals(400, get("/ext/cdr/data-in/callback?code=c1").statusCode());
        assertEquals(400, get("/ext/cdr/data-in/callback?code=c1&state=" + SimpleStateEncryption.encrypt("https://elsewhere.example/as/")).statusCode());
    }

    @Test
    @Order(9)
    void codeExchangeStoresTheArrangementAndReturnsTheAttributes() throws Exception {
        JSONObject standard = signIn(holderWithoutPar);
        assertEquals(holderWithoutPar, standard.getString("dataholder_id"));
        assertEquals("ctx1", standard.getString("context"));
        assertEquals("sp-active-1", standard.getString("software_id"));
        assertTrue(scim.resources("adr-token").stream().anyMatch(token -> token.getString("cdr_arrangement_id").equals(standard.getString("dataholder_arrangement_key"))));

        JSONObject first = signIn(holderWithPar);
        JSONObject again = signIn(holderWithPar);
        // Signing in twice at the same holder must reuse the arrangement key, while different
        // holders get different keys.
        assertEquals(first.getString("dataholder_arrangement_key"), again.getString("dataholder_arrangement_key"));
        assertNotEquals(standard.getString("dataholder_arrangement_key"), first.getString("dataholder_arrangement_key"));
    }

    @Test
    @Order(10)
    void unknownOrInactiveHoldersAreRefused() throws Exception {
        // An issuer absent from the list is reported as unknown; the listed but unregistered one
        // is reported as inactive with 400.
        HttpResponse<String> unknown = get("/as/authorization.oauth2?user=alice&client_id=app1&data-holder=http://localhost:1");
        assertTrue(unknown.body().contains("Selected data holder does not exist"), unknown.body());
        HttpResponse<String> inactive = get("/as/authorization.oauth2?user=alice&client_id=app1&data-holder=" + inactiveHolder);
        assertEquals(400, inactive.statusCode());
        assertTrue(inactive.body().contains("Selected data holder is not active"), inactive.body());
    }

    @Test
    @Order(11)
    void holderErrorReturnShowsTheErrorPage() throws Exception {
        String holderRedirect = location(get(start(holderWithPar)));
        String state = parameters(holderRedirect.substring(holderRedirect.indexOf('#') + 1)).get("state");
        // Reuses the real state from the holder's redirect, so the adapter accepts the return and
        // reaches its handling of access_denied.
        HttpResponse<String> result = relayAndResume("#error=access_denied&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
        assertEquals(400, result.statusCode());
        assertTrue(result.body().contains("access_denied"), result.body());
    }

    @Test
    @Order(12)
    void wrongNonceIsRefused() throws Exception {
        String authorize = start(holderWithoutPar);
        Map<String, String> query = parameters(authorize.split("\\?")[1]);
        // Rebuilds the request object with a different nonce and signs it with the federation's
        // current RSA key under PS256. The sign-in then completes, but the nonce no longer matches
        // the one the adapter kept.
        JwtClaims claims = JwtClaims.parse(new String(java.util.Base64.getUrlDecoder().decode(query.get("request").split("\\.")[1])));
        claims.setClaim("nonce", "another-nonce");
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getPrivateKey());
        jws.setKeyIdHeaderValue(MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getKeyId());
        jws.setAlgorithmHeaderValue("PS256");
        String forged = holderWithoutPar + "/authorize?client_id=" + query.get("client_id") + "&request=" + jws.getCompactSerialization();

        HttpResponse<String> result = relayAndResume(location(get(forged)));
        assertEquals(400, result.statusCode());
        assertTrue(result.body().contains("Invalid nonce value in id_token"), result.body());
    }

    @Test
    @Order(13)
    void arrangementThatCannotBeStoredFailsTheSignIn() throws Exception {
        String holderRedirect = location(get(start(holderWithoutPar)));
        // The SCIM server stops after the redirect and before the return, so storing the
        // arrangement fails. This test must stay last among the numbered ones because the server
        // is not restarted.
        rest.stop();
        HttpResponse<String> result = relayAndResume(holderRedirect);
        assertEquals(400, result.statusCode());
        assertTrue(result.body().contains("Unable to store the arrangement"), result.body());
    }
}
