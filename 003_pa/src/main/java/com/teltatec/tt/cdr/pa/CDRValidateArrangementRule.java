/*
 * Gates requests on an Australian Consumer Data Right (CDR) arrangement: it reads the form
 * parameter "request" as a JWT and takes its client_id and nested claims.cdr_arrangement_id. It
 * then looks up that consent on the configured consent service and lets the request through only
 * if the consent's status is "accepted" and its audience equals the JWT client_id. Calls to the
 * consent service carry a bearer token obtained by a client-credentials grant against the injected
 * OAuth server. That token is cached in instance fields shared by all requests: it is cleared on a
 * 401 and reused until 75% of its lifetime has passed. A request with no JWT or missing claims is
 * passed on unchanged.
 */
package com.teltatec.tt.cdr.pa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.pa.sdk.accessor.tps.OAuthAuthorizationServer;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceAccessor;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.CommonMediaTypes;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.HttpStatus;
import com.teltatec.pa.sdk.http.Method;
import com.teltatec.pa.sdk.http.Request;
import com.teltatec.pa.sdk.http.client.ClientRequest;
import com.teltatec.pa.sdk.http.client.ClientResponse;
import com.teltatec.pa.sdk.http.client.HttpClientException;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AccessException;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.policy.RuleInterceptorCategory;
import com.teltatec.pa.sdk.policy.SimplePluginConfiguration;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerUtil;
import com.teltatec.pa.sdk.policy.error.RuleInterceptorErrorHandlingCallback;
import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.ui.ConfigurationType;
import com.teltatec.pa.sdk.ui.Help;
import com.teltatec.pa.sdk.ui.UIElement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Any consent that is missing, unreadable or not matching ends in Outcome.RETURN, and the error
 * handler renders the response from the POLICY_ERROR_INFO text set on the exchange.
 */
@Rule(category = RuleInterceptorCategory.AccessControl,
        type = "CDRValidateArrangementRule-BETA",
        expectedConfiguration = CDRValidateArrangementRule.Configuration.class,
        label = "CDR Validate Arrangement Rule (BETA)")
public class CDRValidateArrangementRule extends AsyncRuleInterceptorBase<CDRValidateArrangementRule.Configuration>  {

    private static final Logger logger = LoggerFactory.getLogger(CDRValidateArrangementRule.class);
    /**
     * Shared mapper used only when parsing the token response; getClaimValue builds its own mapper
     * on each call.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Cached bearer token, written by parseAccessToken and set to null on a 401 from the consent
     * service; handleRequest reuses it only together with a non-null expiry still in the future.
     */
    private String currentAccessToken = null;
    /**
     * Epoch milliseconds after which the cached token is no longer reused, not the raw expires_in
     * seconds.
     */
    private Long currentAccessTokenExpiresIn = null;

    /**
     * Appends the shared error-handler fields so the UI shows them next to this rule's own fields,
     * matching the unwrapped errorHandlerConfiguration in Configuration.
     */
    @Override
    public List<ConfigurationField> getConfigurationFields() {
        return ConfigurationBuilder
                .from(Configuration.class)
                .addAll(ErrorHandlerUtil.getConfigurationFields())
                .toConfigurationFields();
    }

    /**
     * Builds the callback that renders rejected requests, using the error-handler settings and the
     * POLICY_ERROR_INFO message that verifyArrangementStatus stores on the exchange.
     */
    @Override
    public ErrorHandlingCallback getErrorHandlingCallback() {
        return new RuleInterceptorErrorHandlingCallback(getTemplateRenderer(), getConfiguration().getErrorHandlerConfiguration());
    }

    /**
     * Returns CONTINUE whenever the form parameter or either claim cannot be read, so only
     * requests that actually carry an arrangement id are checked against the consent service.
     */
    public CompletionStage<Outcome> handleRequest(Exchange exchange) {
        // Look for POST request paramater "request"
        String requestObject = getPostParameter(exchange.getRequest(), "request");
        if (requestObject == null) {
            // CRD JWT not presented so next rule
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }
        // Understand Client ID presented in CDR request
        String clientId;
        try {
            // A malformed base64url body raises IllegalArgumentException and malformed JSON raises
            // IOException; both are logged and the request continues.
            clientId = getJWTClaim(requestObject, "client_id");
        } catch (IOException | IllegalArgumentException e) {
            logger.error("Issue receiving client_id from request Object", e);
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }
        if (clientId == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Client ID not specified");
            }
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        // Understand arrangement ID requested in CDR request
        String cdrArrangementId;
        try {
            // The dotted path first finds the "claims" object, then cdr_arrangement_id inside it.
            cdrArrangementId = getJWTClaim(requestObject, "claims.cdr_arrangement_id");
        } catch (IOException | IllegalArgumentException e) {
            logger.error("Issue receiving cdr_arrangement_id from request Object", e);
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        if (cdrArrangementId == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("CDR Arrangement ID not specified");
            }
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        // use existing access token if not expired, read once as another request may clear it
        String existingAccessToken = currentAccessToken;
        Long existingAccessTokenExpiresIn = currentAccessTokenExpiresIn;
        // Both values are copied into locals first, so a concurrent 401 that clears the fields
        // cannot leave a token checked here with a null expiry. Otherwise a new token is fetched
        // and then used for the consent lookup; failures in either step end in handleFailure.
        if ((existingAccessToken != null)
                && (existingAccessTokenExpiresIn != null)
                && (existingAccessTokenExpiresIn > new Date().getTime())) {
            logger.debug("Using existing accessToken");
            return validateCDRArrangement(exchange, clientId, cdrArrangementId, existingAccessToken)
                    .exceptionally(this::handleFailure);
        }

        // retrieve an access token to PingDirectory
        return getAccessToken()
                .thenCompose(accessToken ->
                        // attempt to retrieve CDR Arrangement from PingDirectory
                        validateCDRArrangement(exchange, clientId, cdrArrangementId, accessToken))
                .exceptionally(this::handleFailure);
    }

    // read JWT claim providing the jsonpath values within each nested claim such as "claims.cdr_arrangement_id"
    private static String getJWTClaim(String jwt, String claim) throws IOException {
        // verify jwt has three sections
        String[] jwtSplit = jwt.split("\\.");
        // String.split drops trailing empty strings, so an input such as "a.b." yields two parts
        // and is treated as not a JWT.
        if (jwtSplit.length != 3) {
            // not a JWT
            return null;
        }
        String jwtBodyEncoded = jwtSplit[1];
        // JWT sections are base64url encoded
        String jwtBody = new String(Base64.getUrlDecoder().decode(jwtBodyEncoded));
        // Only the middle (payload) segment is decoded. The header and signature segments are not
        // read here.
        return getClaimValue(jwtBody, claim);
    }

    /**
     * Each dotted segment is resolved with findPath, which returns the first field of that name
     * found in the node or any descendant, or a missing node if none. textValue returns null for
     * missing or non-text values, so a numeric client_id yields null. Example:
     * "claims.cdr_arrangement_id" finds the "claims" object, then the field inside it.
     */
    private static String getClaimValue(String responseStr, String jsonPath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode resultObject = mapper.readTree(responseStr);
        String[] splitJsonPath = jsonPath.split("\\.");
        // this is a simple jsonpath reader with "." notation.
        for (String path : splitJsonPath) {
            resultObject = resultObject.findPath(path);
        }
        return resultObject.textValue();
    }

    /**
     * A streamed body must be read into memory before form parameters can be parsed; a read
     * failure is reported as an absent parameter.
     */
    private String getPostParameter(Request request, String paramName) {
        if (!request.getBody().isInMemory()) {
            try {
                request.getBody().read();
            } catch (AccessException | IOException e) {
                return null;
            }
        }
        Map<String, String[]> params = request.getBody().parseFormParams();
        if (params == null) {
            return null;
        }
        if (!params.containsKey(paramName)) {
            return null;
        }
        // When the parameter repeats, only its first value is used.
        return params.get(paramName)[0];
    }

    /**
     * Dependent stages wrap errors in CompletionException, so the cause is inspected. Connection
     * errors and the IllegalStateExceptions thrown by the response parsers reject the request with
     * RETURN, while any other failure is rethrown to the framework.
     */
    private Outcome handleFailure(Throwable cause) {

        if (cause instanceof CompletionException) {
            Throwable completionCause = cause.getCause();

            if (completionCause instanceof HttpClientException) {
                logger.warn("Failed to retrieve CDR Access Token due to HTTP connection issues", cause);
                return Outcome.RETURN;
            } else if (completionCause instanceof IllegalStateException) {
                logger.error("Unexpected failure retrieving CDR Access Token", cause);
                return Outcome.RETURN;
            }
        }
        throw new IllegalStateException("Unexpected exception while trying to retrieve a CDR Access Token", cause);
    }



    /**
     * Posts a client-credentials grant with the configured scope to "/as/token.oauth2" on the
     * injected OAuth server, authenticating with HTTP Basic; the response is turned into the token
     * string by parseAccessToken.
     */
    private CompletionStage<String> getAccessToken() {
        if (logger.isDebugEnabled()) {
            logger.debug("Attempting to get new AccessToken.");
        }
        Headers headers = ClientRequest.createHeaders();
        headers.setAuthorization(getClientAuthorization());
        headers.setContentType(CommonMediaTypes.APPLICATION_FORM_URL);
        byte[] body = ("grant_type=client_credentials&scope="+ getConfiguration().getClientScope()).getBytes(StandardCharsets.UTF_8);

        ClientRequest accessTokenRequest = new ClientRequest(Method.POST
                , "/as/token.oauth2", headers, body);

        return getHttpClient()
                .send(accessTokenRequest, getConfiguration().getOAuthAuthorizationServer())
                .thenApply(this::parseAccessToken);
    }

    /**
     * Runs as a completion callback; any exception thrown here reaches handleFailure wrapped in a
     * CompletionException.
     */
    private String parseAccessToken(ClientResponse clientResponse) {
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing Access Token Response.");
        }

        // Any status other than 200 is treated as a failed token request rather than a missing
        // token.
        if (!clientResponse.getStatus().equals(HttpStatus.OK)) {
            throw new IllegalStateException("Access token response was " + clientResponse.getStatus());
        }

        if (logger.isTraceEnabled()) {
            // the response body holds the access token, so it is not logged
            logger.trace("Access token response received with status {}", clientResponse.getStatus());
        }

        try {
            JsonNode accessTokenResponse = objectMapper.readTree(clientResponse.getBody());

            JsonNode accessTokenNode = accessTokenResponse.get("access_token");
            if (accessTokenNode == null) {
                throw new IllegalStateException("Access token response does not contain access_token");
            }
            // Stored before the expiry is computed; if expires_in is absent the expiry field is
            // left untouched by this call.
            currentAccessToken = accessTokenNode.asText();
            // if expires_in is provided then only reuse the token for that time less 25%
            JsonNode accessTokenExpires = accessTokenResponse.get("expires_in");
            if (accessTokenExpires != null) {
                // Expiry is expires_in seconds times 750 ms, which is 75% of the lifetime.
                // Example: expires_in 3600 gives now + 2,700,000 ms, so the token is reused for 45
                // minutes.
                Integer expiresIn = accessTokenExpires.asInt();
                // Set expiry 25% sooner than actual expiry to allow for latency
                currentAccessTokenExpiresIn = new Date().getTime() + expiresIn * 750;
            }
            return currentAccessToken;

        } catch (IOException e) {
            throw new IllegalStateException("Invalid access token response", e);
        }
    }

    /**
     * Builds the Basic credential as base64 of "clientId:clientSecret" encoded in UTF-8.
     */
    private String getClientAuthorization() {
        String credentials = getConfiguration().getClientId() + ":" + getConfiguration().getClientSecret();

        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a GET with the bearer token to the consent service. The response is reduced to a
     * status/audience map or null, and verifyArrangementStatus then turns it into CONTINUE or
     * RETURN.
     */
    private CompletionStage<Outcome> validateCDRArrangement(Exchange exchange, String clientId, String cdrArrangementId, String accessToken) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Validating Client ID %s and CDR Arrangement ID %s", clientId, cdrArrangementId));
        }
        // create a request to query the PingDirectory consents
        // /consent/v1/consents/{cdrACR}
        Headers headers = ClientRequest.createHeaders();
        headers.setAuthorization(getAccessTokenAuthorization(accessToken));
        headers.setContentType(CommonMediaTypes.JSON);

        // The arrangement id comes from the caller's JWT, so it is encoded to stay a single path
        // segment under /consent/v1/consents/.
        String endpoint = String.format("/consent/v1/consents/%s", encodePathSegment(cdrArrangementId));
        ClientRequest scimRequest = new ClientRequest(Method.GET, endpoint, headers);

        return getHttpClient()
                .send(scimRequest, getConfiguration().getThirdPartySCIMService())
                .thenApply(this::getResponseConsentRequest)
                .thenApply(responseArrangementStatus -> verifyArrangementStatus(exchange, clientId, responseArrangementStatus));

    }

    private String getAccessTokenAuthorization(String accessToken) {
        return "Bearer " + accessToken;
    }

    /**
     * URLEncoder applies form encoding, so "/" becomes %2F and spaces become "+". That "+" is
     * changed to %20, and dots are encoded so "." or ".." cannot act as relative segments.
     * Example: "a b.c" becomes "a%20b%2Ec", while a literal "+" was already turned into "%2B" and
     * is not affected.
     */
    private static String encodePathSegment(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
                    .replace("+", "%20")
                    .replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this branch only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 404 yields null, which verifyArrangementStatus reports as a missing consent. Any other
     * non-200 status throws and ends in RETURN through handleFailure.
     */
    private Map<String, String> getResponseConsentRequest(ClientResponse clientResponse) {
        if (clientResponse.getStatus().equals(HttpStatus.NOT_FOUND)) {
            // requested consent id not found
            logger.debug("Consent not found");
            return null;
        }
        if (!clientResponse.getStatus().equals(HttpStatus.OK)) {
            // A 401 means the cached token was rejected, so the cache is cleared and the next
            // request fetches a new token; this request is still rejected.
            if (clientResponse.getStatus().equals(HttpStatus.UNAUTHORIZED)) {
                currentAccessToken = null;
                currentAccessTokenExpiresIn = null;
            }
            throw new IllegalStateException("Consent response was " + clientResponse.getStatus());
        }
        // The body is decoded with the platform default charset.
        String responseBody = new String(clientResponse.getBody());
        Map<String, String> responseConsent = new HashMap<>();
        try {
            responseConsent.put("status", getClaimValue(responseBody, "status"));
            // The consent's "audience" is stored under the key "client_id" so it can be compared
            // with the JWT client_id; both keys are always present, though their values may be
            // null.
            responseConsent.put("client_id", getClaimValue(responseBody, "audience"));
        } catch (IOException e) {
            throw new IllegalStateException("Could not receive status from consent", e);
        }

        return responseConsent;
    }

    /**
     * Checks are applied in order and the first failure sets the error message and returns RETURN.
     * The status must equal "accepted" exactly, case-sensitively, and the audience must equal the
     * JWT client_id exactly.
     */
    private Outcome verifyArrangementStatus(Exchange exchange, String expectedClientId, Map<String, String> responseConsent) {
        if (responseConsent == null) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not local Consent record for CDR Arrangment");
            return Outcome.RETURN;
        }

        // Line up client id with access token with client id in consent record
        String responseStatus = responseConsent.containsKey("status") ? responseConsent.get("status") : null;

        if (StringUtils.isEmpty(responseStatus)) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine Arrangement Status for request");
            return Outcome.RETURN;
        }

        if (!"accepted".equals(responseStatus)) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine Arrangement Status for request was accepted");
            return Outcome.RETURN;
        }

        String responseClientId = responseConsent.containsKey("client_id") ? responseConsent.get("client_id") : null;
        if (StringUtils.isEmpty(responseClientId)) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine Arrangement Client for request");
            return Outcome.RETURN;
        }

        if (!expectedClientId.equals(responseClientId)) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine Arrangement Client for request was accepted");
            return Outcome.RETURN;
        }

        return Outcome.CONTINUE;
    }

    /**
     * Fields edited in the admin UI and bound from JSON, plus the OAuth server model injected by
     * the framework.
     */
    public static class Configuration extends SimplePluginConfiguration {

        @UIElement(order = 10,
                type = ConfigurationType.TEXT,
                label = "Client Id",
                required = true)
        @NotNull
        private String clientId;

        @UIElement(order = 20,
                type = ConfigurationType.CONCEALED,
                label = "Client Secret",
                required = true)
        @NotNull
        private String clientSecret;

        /**
         * Sent as the scope of the client-credentials grant; it shares order 20 with the client
         * secret.
         */
        @UIElement(order = 20,
                type = ConfigurationType.TEXT,
                label = "Client Scope",
                required = true)
        @NotNull
        private String clientScope;

        /**
         * Target for the consent GET requests; its base address is combined with the
         * /consent/v1/consents path.
         */
        @UIElement(order = 30,
                type = ConfigurationType.SELECT,
                modelAccessor = ThirdPartyServiceAccessor.class,
                label = "PingDirectory Consent Service",
                required = true,
                help = @Help(title = "PingDirectory Consent Service",
                content = "Configure third party http service to PingDirectory."))
        private ThirdPartyServiceModel thirdPartySCIMService;

        /**
         * Unwrapped so the error-handler settings sit at the same JSON level as this rule's
         * fields, matching the fields added in getConfigurationFields.
         */
        @JsonUnwrapped
        @Valid
        private ErrorHandlerConfigurationImpl errorHandlerConfiguration;

        /**
         * Set by injection, not from saved configuration; getAccessToken sends the token request
         * to this service.
         */
        private ThirdPartyServiceModel oAuthAuthorizationServer;


        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public ErrorHandlerConfigurationImpl getErrorHandlerConfiguration() {
            return errorHandlerConfiguration;
        }

        public void setErrorHandlerConfiguration(ErrorHandlerConfigurationImpl errorHandlerConfiguration) {
            this.errorHandlerConfiguration = errorHandlerConfiguration;
        }

        @JsonIgnore
        public ThirdPartyServiceModel getOAuthAuthorizationServer() {
            return oAuthAuthorizationServer;
        }

        /**
         * JsonIgnore keeps the injected server out of the serialized configuration; the
         * OAuthAuthorizationServer qualifier selects which service model is injected.
         */
        @JsonIgnore
        @Inject
        @OAuthAuthorizationServer
        public void setOAuthAuthorizationServer(ThirdPartyServiceModel oAuthAuthorizationServer) {
            this.oAuthAuthorizationServer = oAuthAuthorizationServer;
        }

        public String getClientScope() {
            return clientScope;
        }

        public void setClientScope(String clientScope) {
            this.clientScope = clientScope;
        }

        public ThirdPartyServiceModel getThirdPartySCIMService() {
            return thirdPartySCIMService;
        }

        public void setThirdPartySCIMService(ThirdPartyServiceModel thirdPartySCIMService) {
            this.thirdPartySCIMService = thirdPartySCIMService;
        }
    }

}
