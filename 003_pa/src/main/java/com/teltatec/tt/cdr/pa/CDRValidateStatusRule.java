/*
 * Blocks requests from clients whose software product status, held in a shared map, is not active.
 * On configure the map is filled from a SCIM search, once or repeatedly on a one-thread scheduler,
 * using a client-credentials token that is cached until three quarters of its lifetime have
 * passed. Each request, optionally limited to configured path prefixes, yields a client id from a
 * form or query parameter, from the Authorization header JWT, or from the issuer of a JWT sent as
 * a POST body. Ids without a configured prefix pass. Other ids are stripped of the prefix and
 * looked up: unknown ids continue, and non-active ones return an error outcome.
 */
package com.teltatec.tt.cdr.pa;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Method;
import com.teltatec.pa.sdk.http.Request;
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
import com.teltatec.pa.sdk.ui.UIElement;
import com.teltatec.tt.cdr.data.in.pf.utils.http.HttpResponseObj;
import com.teltatec.tt.cdr.data.in.pf.utils.http.MASSLClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the CDR Validate Status Rule Interceptor for PingAccess.
 */

/*
 * It uses the SCIM endpoint to retrieve data and will refresh that at a schedule (if configured)
 */
@Rule(
	category = RuleInterceptorCategory.AccessControl, 
	type = "CDRValidateStatusRule-BETA",
	expectedConfiguration = CDRValidateStatusRule.Configuration.class,
	label = "CDR Validate Status Rule (BETA)"
)
public class CDRValidateStatusRule extends AsyncRuleInterceptorBase<CDRValidateStatusRule.Configuration>
{
	private static final Logger logger = LoggerFactory.getLogger(CDRValidateStatusRule.class);

	// Global objects
	private static final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * A single thread serves the whole class, so the scheduled refreshes of every instance of this
	 * rule run one after another on it.
	 */
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Maps a client id with its prefix removed to a product status. That key is the name-based
	 * UUID made by getClientIdFromSoftwareId. The map is static, so every configured instance
	 * reads and writes the same entries. Refreshes only add or overwrite keys, and nothing in this
	 * class removes one.
	 */
	private static Map<String,String> clientStatusMap = Collections.synchronizedMap(new HashMap<String,String>());
	/**
	 * Handle of this instance's repeating refresh. It is cancelled before a new schedule is made,
	 * or when the interval is set to zero.
	 */
	private ScheduledFuture<?> refreshCacheHandle = null;
		
	/**
	 * Bearer token for the SCIM call. getAccessToken reuses it, and it is cleared when SCIM
	 * answers 401.
	 */
	private String currentAccessToken = null;
	/**
	 * Epoch milliseconds after which the cached token is fetched again; null forces a fetch.
	 */
	private Long currentAccessTokenExpiresIn = null;

	// instance object
	private CDRValidateStatusRule.Configuration configuration = null;
	 
	@Override
	public void configure(CDRValidateStatusRule.Configuration configuration)
	{
		// Stored in this field as well, because getClientIdFromJwtIssuerPayload reads the prefix
		// list from here rather than from getConfiguration.
		this.configuration = configuration;
		super.configure(configuration);
		
		logger.info("Configuring CDRValidateStatusRule");
		
		// A positive interval schedules repeated refreshes on the shared scheduler. Any other
		// value cancels an earlier schedule and refreshes once, synchronously, on the thread that
		// calls configure.
		if (configuration.getRefreshInterval() > 0) {
			setupTimer(configuration);			
		} else {
			// stop an earlier timer, then just refresh cache just once
			if (refreshCacheHandle != null) {
				refreshCacheHandle.cancel(false);
			}
			refreshCache(configuration.getName(), configuration);
		}

	}
	
	// runs the timer on start and if interval changes.
	private synchronized void setupTimer(CDRValidateStatusRule.Configuration configuration) {

		if (refreshCacheHandle != null) {
			refreshCacheHandle.cancel(false);
		}
		
		Runnable refreshCacheRun = new Runnable() {
			@Override
			public void run() {
				// Each run is named with the configuration name plus a random UUID, so log lines
				// from separate runs can be told apart.
				refreshCache(configuration.getName() + UUID.randomUUID().toString(), configuration);
			}
		};
		// An initial delay of 0 starts the first refresh at once on the scheduler thread, then
		// repeats it every refreshInterval seconds. The cancel(false) above lets a run already in
		// progress finish.
		refreshCacheHandle = scheduler.scheduleAtFixedRate(refreshCacheRun, 0,configuration.getRefreshInterval(),TimeUnit.SECONDS);
	}

	@Override
	public List<ConfigurationField> getConfigurationFields()
	{
		// Appends the shared error-handler fields after this class's own fields. They bind to the
		// unwrapped errorHandlerConfiguration.
		return ConfigurationBuilder.from(Configuration.class).addAll(ErrorHandlerUtil.getConfigurationFields()).toConfigurationFields();
	}

	@Override
	public ErrorHandlingCallback getErrorHandlingCallback()
	{
		// Builds the error response for a RETURN outcome from the configured error-handler
		// settings.
		return new RuleInterceptorErrorHandlingCallback(getTemplateRenderer(), this.getConfiguration().getErrorHandlerConfiguration()
		);
	}
	
	@Override
	public CompletionStage<Outcome> handleRequest(Exchange exchange)
	{
		Request request = exchange.getRequest();
		
		// determine if we are to programmatically check if this is a managed endpoint
		if (getConfiguration().getManagedEndpoints() != null && getConfiguration().getManagedEndpoints().size() > 0) 
		{	
			// Drops the query string so that only the path is compared; for example,
			// /cdr/accounts?page=2 becomes /cdr/accounts.
			String requestPath = request.getUri().contains("?") ? request.getUri().substring(0, request.getUri().indexOf('?')) : request.getUri();
			
			if(logger.isDebugEnabled()) { logger.debug("Request Path: " + requestPath); }
			
			boolean isManaged = false;
			// Matching is a plain string prefix test, so an entry /cdr matches /cdr/accounts and
			// also /cdrx. An empty list skips this whole block, and every path is examined.
			for (String managedEndpoint : getConfiguration().getManagedEndpoints())
			{
				if (!requestPath.startsWith(managedEndpoint)) {
					continue;
				} else 
				{	
					if(logger.isDebugEnabled()) { logger.debug("Found managed endpoint: " + managedEndpoint); }
					isManaged = true;
					break;
				}
			}
			
			// Paths that are not managed are not inspected at all, so no body is read for them.
			if (!isManaged) {
				// go right to next PA Rule
				return CompletableFuture.completedFuture(Outcome.CONTINUE);
			}
		}
		
		if(logger.isDebugEnabled()) { logger.debug("Reading client_id from request parameter"); }
		// Sources are tried in order and the first non-empty value wins. First comes the client_id
		// form field for POST or the query parameter otherwise, then the client_id claim of the
		// Authorization token, then an id derived from a JWT POST body.
		String clientId = getRequestParameter(request,"client_id");
		
		if (StringUtils.isEmpty(clientId))
		{
			if(logger.isDebugEnabled()) { logger.debug("Reading client_id from access token"); }
			clientId = getClientIdFromAccessToken(request);
		}

		if (StringUtils.isEmpty(clientId))
		{
			if(logger.isDebugEnabled()) { logger.debug("Attempting to read client_id from DCR POST (if applicable)"); }
			clientId = getClientIdFromJwtIssuerPayload(request);
		}

		// With no id from any source there is nothing to check, so the request is allowed.
		if (StringUtils.isEmpty(clientId))
		{
			if(logger.isDebugEnabled()) { logger.debug("Validating client_id is empty"); }
			// We have no client ID to validate, so skip out and continue.
			return CompletableFuture.completedFuture(Outcome.CONTINUE);
		}
		
		if(logger.isDebugEnabled()) { logger.debug("Validating client_id: " + clientId); }
		
		boolean isValidPrefix = false;
		String validPrefix = "";
		// The prefix setting is comma separated, and every entry is tested without stopping, so
		// when several match the last matching one is used. Entries are not trimmed.
		for (String prefix : getConfiguration().clientIdPrefix.split(","))
		{
			if (clientId.startsWith(prefix))
			{
				isValidPrefix = true;
				validPrefix = prefix;
			}
		}

		// With prefixes dcr-,nss- and client id dcr-1234, validPrefix is dcr- and the key becomes
		// 1234. replace removes every occurrence of the prefix, not only the leading one. When
		// nothing matched, validPrefix is empty and the result is not used, because of the check
		// below.
		String clientIdStripped = clientId.replace(validPrefix, "");

		if (!isValidPrefix)
		{
			// The screen was configured with prefix choices eg dcr- or nss- or fdx-. If the client_id does not
			// start with one of them, it is not ours, so don't interfere
			return CompletableFuture.completedFuture(Outcome.CONTINUE);
		}
		
		// An empty map, as before any refresh has stored a product, skips validation, and the
		// request continues instead of being rejected.
		if(clientStatusMap != null && !clientStatusMap.isEmpty()) {

			// Ids that are not in the map are logged and allowed through.
			if(!clientStatusMap.containsKey(clientIdStripped)) {
				// assume active status if we dont have it
				logger.error("Validating not performed because client status map does not contain client_id ending: " + clientIdStripped);
			} else						
			{
				String status = clientStatusMap.get(clientIdStripped);
	
				// The comparison ignores case, so ACTIVE or Active pass. Any other value blocks
				// the request, including the INACTIVE written for locally inactive products.
				if (!status.equalsIgnoreCase("active"))
				{
					// The message is left on the exchange for the error-handling callback. RETURN,
					// unlike CONTINUE, does not pass the request on.
					exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Client status not active");
					return CompletableFuture.completedFuture(Outcome.RETURN);
				}
			}
			
		} else {
			logger.warn("Validating client_id not performed because client status map is empty: " + clientId);
		}

		return CompletableFuture.completedFuture(Outcome.CONTINUE);
	}



	/**
	 * Derives a client id for a POST whose body is a compact JWT. It hashes the iss claim into the
	 * same UUID form used as map keys, then prepends the first configured prefix so that the
	 * prefix check in handleRequest accepts the result.
	 */
	private String getClientIdFromJwtIssuerPayload(Request request)
	{
		if (request.getMethod() != Method.POST)
		{
			if(logger.isDebugEnabled()) { logger.debug("getClientIdFromJwtIssuerPayload: Not POST method: " + request.getMethod().getName()); }
			return null;
		}

		if (request.getMethod().isRequestBodyEmpty())
		{
			if(logger.isDebugEnabled()) { logger.debug("getClientIdFromJwtIssuerPayload: POST method doesn't contain payload"); }
			return null;
		}
	
		// A body not yet buffered is read into memory first so that getContent returns the full
		// payload. A read failure gives up with null.
		if (!request.getBody().isInMemory()) {
			try {
				request.getBody().read();
			} catch (AccessException | IOException e) {
				return null;
			}
		}

		// The bytes are decoded with the platform default charset.
		String payload = new String(request.getBody().getContent());
		
		// A compact JWT has exactly three dot-separated parts, as in header.claims.signature.
		// Anything else, such as a form body, is rejected here.
		String[] payloadSplit = payload.split("\\.");
		
		if (payloadSplit.length != 3) {
			if(logger.isDebugEnabled()) { logger.debug("getClientIdFromJwtIssuerPayload: Payload doesn't contain 3 components, which is a sign it is a JWT: " + payload); }
			return null;
		}

		// The payload could be a JWT, so read the issuer claim.
		String softwareId = null;
		try
		{
			// A middle part that is not base64url throws IllegalArgumentException, and one that is
			// not JSON throws IOException. Both mean no id.
			softwareId = getJWTClaim(payload, "iss");
		}
		catch (IOException | IllegalArgumentException e)
		{
			if(logger.isDebugEnabled()) { logger.debug("getClientIdFromJwtIssuerPayload: There was an error retrieving the issuer claim of the payload JWT: " + payload); }
			return null;
		}

		if (softwareId == null) {
			if(logger.isDebugEnabled()) { logger.debug("getClientIdFromJwtIssuerPayload: Software ID (iss) was not found in JWT: " + payload); }
			return null;
		}

		// Only the first prefix in the list is used. With dcr-,nss- an issuer X becomes dcr-
		// followed by the UUID of X.
		String anyPrefix = configuration.clientIdPrefix.split(",")[0];
		return anyPrefix + getClientIdFromSoftwareId(softwareId);

	}

	/**
	 * Reads client_id from the claims of the Authorization header value. The whole header, scheme
	 * included, is split on dots, so Bearer aaa.bbb.ccc still gives bbb as the claims part. A
	 * token that does not have three parts yields null.
	 */
	private String getClientIdFromAccessToken(Request request)
	{
		String authHeader = request.getHeaders().getAuthorization();

		if (authHeader == null) {
			return null;
		}
								
		try
		{
			return getJWTClaim(authHeader, "client_id");
		}
		catch (IOException | IllegalArgumentException e) //parsing error
		{
			return null;
		}

	}

	/**
	 * POST is detected by name, ignoring case, and reads form fields from the body. Every other
	 * method reads the query string.
	 */
	private String getRequestParameter(Request request, String paramName)
	{
		String paramValue = null;
		
		if (request.getMethod().getName().equalsIgnoreCase("POST")) 
		{
			paramValue = getPostParameter(request,paramName);
		} else 
		{
			paramValue = getQueryParameter(request,paramName);
		}
		
		return paramValue; 
	}
	
	private String getQueryParameter(Request request, String paramName)
	{
		Map<String, String[]> params = null;
		try
		{
			params = request.getQueryStringParams();
		}
		catch (URISyntaxException e)
		{
			return null;
		}
	
		if (params == null) {
			return null;
		}
		
		if (!params.containsKey(paramName)) {
			return null;
		}
		
		// Only the first value of a repeated parameter is used.
		return params.get(paramName)[0];
	}

	private String getPostParameter(Request request, String paramName) 
	{
		// The body must be buffered before parseFormParams can see it. A failed read yields null
		// rather than an error.
		if (!request.getBody().isInMemory()) {
			try
			{
				request.getBody().read();
			}
			catch (AccessException | IOException e)
			{
				return null;
			}
		}
		
		Map<String,String[]> params = request.getBody().parseFormParams();
		
		if (params == null) {
			return null;
		}
		
		if (!params.containsKey(paramName)) {
			return null;
		}
		
		return params.get(paramName)[0];
	}
		
	
	
	/**
	 * Returns the named claim from the second, base64url-encoded segment. It returns null when the
	 * input does not split into exactly three parts.
	 */
	private static String getJWTClaim(String jwt,String claim) throws IOException {
		// extract the body to get the requested claim
		String[] jwtSplit = jwt.split("\\.");		
		if (jwtSplit.length != 3) {
			return null;
		}
		
		String jwtBodyEncoded = jwtSplit[1];
		// The decoded bytes become text with the default charset before JSON parsing.
		String jwtBody = new String(Base64.getUrlDecoder().decode(jwtBodyEncoded));
		return getClaimValue(jwtBody, claim);
	}
	
	/**
	 * Each dot-separated step calls findPath, which searches the current node and its descendants
	 * for the first field with that name. A missing field gives a missing node, and textValue
	 * returns null for that node and for any non-text node such as a number.
	 */
	private static String getClaimValue(String responseStr, String jsonPath) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode resultObject = mapper.readTree(responseStr);

		String splitJsonPath[] = jsonPath.split("\\.");

		for (String path : splitJsonPath) {
			resultObject = resultObject.findPath(path);
		}

		return resultObject.textValue();
	}
	
	/**
	 * Performs the same lookup as getClaimValue but returns asInt. asInt gives 0 for a missing or
	 * non-numeric field, so the result is never null.
	 */
	private static Integer getClaimValueInt(String responseStr, String jsonPath) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode resultObject = mapper.readTree(responseStr);

		String splitJsonPath[] = jsonPath.split("\\.");

		for (String path : splitJsonPath) {
			resultObject = resultObject.findPath(path);
		}

		return resultObject.asInt();
	}
	
	/**
	 * Returns the cached token while its expiry time is still in the future. Otherwise it requests
	 * a new one with the client-credentials grant. Every failure is logged and returns null.
	 */
	private String getAccessToken(CDRValidateStatusRule.Configuration configuration) 
	{
		if (this.currentAccessToken != null
				&& this.currentAccessTokenExpiresIn != null
				&& this.currentAccessTokenExpiresIn > new Date().getTime())
		{
			logger.debug("Using existing accessToken");
			return this.currentAccessToken;	
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Attempting to get new AccessToken.");
		}
		
		// The rule's own credentials go in an HTTP Basic header, while the grant type and scope
		// are sent as form fields.
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Authorization", getClientAuthorization(configuration));
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("grant_type","client_credentials");
		params.put("scope",configuration.getClientScope());
		
		HttpResponseObj response;
		try {
			response = MASSLClient.executeHTTP(configuration.getOauthTokenEndpoint(), "POST", headers, params, null, null,null,null,null,configuration.isIgnoreSSL(), 30000);
		} catch (Exception e) {
			logger.error("Could not receive Access Token", e);
			return null;
		} 
		
		if (response == null) {
			logger.error("Could not receive Access Token. HTTP Response is null");
			return null;
		}
		
		// Only exactly 200 counts as success, and other codes leave the cached token unchanged.
		if(response.getStatusCode() != 200) {
			logger.error("Could not receive Access Token. HTTP Response status is: " + response.getStatusCode());
			return null;
		}
		
		try
		{
			// The new token is stored before its expiry is computed.
			this.currentAccessToken = getClaimValue(response.getResponseBody(),"access_token");
			
			Integer accessTokenExpires = getClaimValueInt(response.getResponseBody(), "expires_in");
		
			if (accessTokenExpires != null) {
				// calc the expire in future, but only by % of expiry (75)
				// so the access token is there for the next call
				// Convert expires in to MS(* 1000) and 75%  1000 * (75 / 100) = 750
				this.currentAccessTokenExpiresIn = new Date().getTime() + (accessTokenExpires * 750);
			}
			
			return this.currentAccessToken;
			
		} catch (IOException e)
		{
			logger.error("Could not receive Access Token. Unhandled exception:.",e);
			return null;
		}
	}
	
	private String getClientAuthorization(CDRValidateStatusRule.Configuration configuration)
	{
		// For example, client id a and secret b give a:b, which is encoded as UTF-8 and then
		// base64, so the header is Basic YTpi.
		String credentials = configuration.getClientId() + ":" + configuration.getClientSecret();

		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * Top-level SCIM list response. Only totalResults and the capitalised Resources array are
	 * read; other fields are ignored.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class SCIMResponse
	{
		private final int totalResults;
		private final List<SCIMResource> resources;
		
		@JsonCreator
		public SCIMResponse(@JsonProperty("totalResults") int totalResults, @JsonProperty("Resources") List<SCIMResource> resources) {
			this.totalResults = totalResults;
			this.resources = resources;
		}
	
		/**
		 * @return the totalResults
		 */
		public int getTotalResults()
		{
			return totalResults;
		}
		
		/**
		 * @return the resources
		 */
		public List<SCIMResource> getResources() {
			return resources;
		}
	}

	/**
	 * One cache entry, holding the remote product list under cached-json and a local override list
	 * under local-inactive-json. Either key may be absent, and its field is then null.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class SCIMResource
	{
		private final LocalInactiveJSONResource localInactiveJSON;
		private final CacheJSONResource cachedJSON;
		
		@JsonCreator
		public SCIMResource(@JsonProperty("cached-json") CacheJSONResource cachedJSON, @JsonProperty("local-inactive-json") LocalInactiveJSONResource localInactiveJSON) {
			this.localInactiveJSON = localInactiveJSON;
			this.cachedJSON = cachedJSON;
		}
	
		/**
		 * @return the localInactiveJSON
		 */
		public LocalInactiveJSONResource getLocalInactiveJSON()
		{
			return localInactiveJSON;
		}
		
		/**
		 * @return the cachedJSON
		 */
		public CacheJSONResource getCachedJSON() {
			return cachedJSON;
		}
	}
	
	/**
	 * Software product ids that refreshCache forces to INACTIVE after the remote statuses are
	 * applied.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class LocalInactiveJSONResource
	{
		private final List<String> inactiveProducts;
		
		public LocalInactiveJSONResource(@JsonProperty("inactiveProducts") List<String> inactiveProducts) {
			this.inactiveProducts = inactiveProducts;
		}
	
		/**
		 * @return the inactiveProducts
		 */
		public List<String> getInactiveProducts()
		{
			return inactiveProducts;
		}
	}

	/**
	 * Remote product list; each entry gives a software product id and its status.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class CacheJSONResource
	{
		private final List<ProductResource> softwareProducts;
		
		public CacheJSONResource(@JsonProperty("softwareProducts") List<ProductResource> softwareProducts) {
			this.softwareProducts = softwareProducts;
		}
	
		/**
		 * @return the softwareProducts
		 */
		public List<ProductResource> getSoftwareProducts()
		{
			return softwareProducts;
		}
	}
	
	/**
	 * One product. Its id is hashed into the map key, and its status string is stored as given.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class ProductResource
	{
		private final String softwareProductId;
		private final String softwareProductStatus;
		
		@JsonCreator
		public ProductResource(@JsonProperty("softwareProductId") String softwareProductId, @JsonProperty("softwareProductStatus") String softwareProductStatus) {
			this.softwareProductId = softwareProductId;
			this.softwareProductStatus = softwareProductStatus;
		}
	
		/**
		 * @return the softwareProductId
		 */
		public String getSoftwareProductId() {
			return softwareProductId;
		}
	
		/**
		 * @return the softwareProductStatus
		 */
		public String getSoftwareProductStatus()
		{
			return softwareProductStatus;
		}
	}
	
	public static class Configuration extends SimplePluginConfiguration
	{	
		/**
		 * Seconds between SCIM refreshes, from 0 to 1200. Zero means a single refresh during
		 * configure.
		 */
		@UIElement(
			order = 1,
			type = ConfigurationType.TEXT,
			label = "Refresh Interval Seconds",
			required = true,
			defaultValue="30"
		)
		@Min(value=0, message="Refresh Cache interval seconds must be zero or greater. Zero means we will only refresh it on instantiation.")
		@Max(value=1200, message="Refresh Cache interval seconds must be less than or equal to 1200")
		@NotNull
		private int refreshInterval;
		
		/**
		 * Comma-separated prefixes such as dcr-,nss-. A client id must start with one of them to
		 * be checked, and the first entry is the one added to ids derived from a JWT body.
		 */
		@UIElement(
			order = 9,
			type = ConfigurationType.TEXT,
			label = "Client Id Prefix",
			required = true,
			defaultValue="dcr-"
		)
		@NotNull
		private String clientIdPrefix;
		
		/**
		 * Credentials of this rule's own OAuth client for the token request, not those of the
		 * client being checked.
		 */
		@UIElement(
			order = 10,
			type = ConfigurationType.TEXT,
			label = "Client Id",
			required = true
		)
		@NotNull
		private String clientId;

		@UIElement(
			order = 20,
			type = ConfigurationType.CONCEALED,
			label = "Client Secret",
			required = true
		)
		@NotNull
		private String clientSecret;
		
		/**
		 * Scope requested with the client-credentials grant.
		 */
		@UIElement(
			order = 20,
			type = ConfigurationType.TEXT,
			label = "Client Scope",
			required = true,
			defaultValue="adh-cache-read"
		)
		@NotNull
		private String clientScope;

		/**
		 * Token endpoint that receives the client-credentials POST.
		 */
		@UIElement(
			order = 21,
			type = ConfigurationType.TEXT,
			label = "OAuth Token Endpoint",
			required = true,
			defaultValue="https://localhost:9031/as/token.oauth2"
		)
		@NotNull
		private String oauthTokenEndpoint;
		
		/**
		 * Base URL of the SCIM search; refreshCache appends ?filter= and the URL-encoded filter.
		 */
		@UIElement(
			order = 31,
			advanced = true,
			type = ConfigurationType.TEXT,
			label = "SCIM Endpoint",
			required = true,
			defaultValue="https://localhost:3443/scim/v2/adh-cache"
		)
		private String scimEndpoint = null;
		
		/**
		 * SCIM filter expression, sent after URL encoding. The search must return exactly one
		 * resource, or the refresh stores nothing.
		 */
		@UIElement(
			order = 32,
			advanced = true,
			type = ConfigurationType.TEXT,
			label = "SCIM Filter",
			required = true,
			defaultValue="endpoint-name eq \"GetSoftwareProductsStatus\""
		)
		private String scimFilter = null;
		
		/**
		 * Passed to both the token request and the SCIM request.
		 */
		@UIElement(
			order = 33,
			advanced = true,
			type = ConfigurationType.CHECKBOX,
			label = "Ignore SSL Errors"
		)
		private boolean isIgnoreSSL = false;
		
		/**
		 * Path prefixes this rule applies to. When the list is empty, every request path is
		 * checked.
		 */
		@UIElement(
				order = 42,
				type = ConfigurationType.LIST,
				label = "Managed Endpoints"
		)
		private List<String> managedEndpoints = new ArrayList<String>();
		
		/**
		 * Unwrapped, so the error-handler settings appear as top-level keys beside this class's
		 * own keys.
		 */
		@JsonUnwrapped
		@Valid
		private ErrorHandlerConfigurationImpl errorHandlerConfiguration;

		/**
		 * @return the clientId
		 */
		public String getClientId()
		{
			return clientId;
		}

		/**
		 * @param clientId the clientId to set
		 */
		public void setClientId(String clientId)
		{
			this.clientId = clientId;
		}

		/**
		 * @return the clientSecret
		 */
		public String getClientSecret()
		{
			return clientSecret;
		}

		/**
		 * @param clientSecret the clientSecret to set
		 */
		public void setClientSecret(String clientSecret)
		{
			this.clientSecret = clientSecret;
		}

		/**
		 * @return the errorHandlerConfiguration
		 */
		public ErrorHandlerConfigurationImpl getErrorHandlerConfiguration()
		{
			return errorHandlerConfiguration;
		}

		/**
		 * @param errorHandlerConfiguration the errorHandlerConfiguration to set
		 */
		public void setErrorHandlerConfiguration(ErrorHandlerConfigurationImpl errorHandlerConfiguration)
		{
			this.errorHandlerConfiguration = errorHandlerConfiguration;
		}
		
		public String getClientScope() {
			return clientScope;
		}

		public void setClientScope(String clientScope) {
			this.clientScope = clientScope;
		}

		public String getScimFilter() {
			return scimFilter;
		}

		public void setScimFilter(String scimFilter) {
			this.scimFilter = scimFilter;
		}

		public int getRefreshInterval() {
			return refreshInterval;
		}

		public void setRefreshInterval(int refreshInterval) {
			this.refreshInterval = refreshInterval;
		}

		public String getOauthTokenEndpoint() {
			return oauthTokenEndpoint;
		}

		public void setOauthTokenEndpoint(String oauthTokenEndpoint) {
			this.oauthTokenEndpoint = oauthTokenEndpoint;
		}

		public String getScimEndpoint() {
			return scimEndpoint;
		}

		public void setScimEndpoint(String scimEndpoint) {
			this.scimEndpoint = scimEndpoint;
		}

		public boolean isIgnoreSSL() {
			return isIgnoreSSL;
		}

		/**
		 * The two getter names and the two setter names all read and write the same flag, so
		 * either property name binds to it.
		 */
		public boolean getIsIgnoreSSL() {
			return isIgnoreSSL;
		}

		public void setIgnoreSSL(boolean isIgnoreSSL) {
			this.isIgnoreSSL = isIgnoreSSL;
		}

		public void setIsIgnoreSSL(boolean isIgnoreSSL) {
			this.isIgnoreSSL = isIgnoreSSL;
		}

		public String getClientIdPrefix() {
			return clientIdPrefix;
		}

		public void setClientIdPrefix(String clientIdPrefix) {
			this.clientIdPrefix = clientIdPrefix;
		}

		public List<String> getManagedEndpoints() {
			return managedEndpoints;
		}

		public void setManagedEndpoints(List<String> managedEndpoints) {
			this.managedEndpoints = managedEndpoints;
		}
	}

    /**
     * Rebuilds the status map from one SCIM search. It gets a token, calls the endpoint, parses
     * the single resource, and stores each product status under the UUID of the product id. It
     * then overwrites locally inactive products with INACTIVE. Any exception is logged and leaves
     * existing entries in place.
     */
    private void refreshCache(String name, Configuration configuration) {
    	
		String accessToken = getAccessToken(configuration);
		
		if (logger.isDebugEnabled())
		{
			logger.debug(name + ":Calling SCIM.");
		}
			
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Authorization", "Bearer " + accessToken);
		
		String filter = configuration.getScimFilter();
		
		if (logger.isDebugEnabled())
		{
			logger.debug(name + ":Search filter: " + filter);
		}
			
		try
		{
			// Encoded for use in a query string, so spaces become + and double quotes become %22.
			filter = URLEncoder.encode(filter,"UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			//Shouldn't happen
		}
		try {
			HttpResponseObj response = MASSLClient.executeGETHTTP(configuration.getScimEndpoint() + "?filter=" + filter, headers,null,null,null, null,null,configuration.isIgnoreSSL(),30000);

			// A 401 clears the cached token so that the next refresh fetches a new one. This run
			// then ends without touching the map.
			if(response.getStatusCode() == 401) { 
				logger.debug("Calling SCIM return 401");
				// Reset token
				this.currentAccessToken = null;
				this.currentAccessTokenExpiresIn = null;
				return;
			} 
			
			if (logger.isDebugEnabled())
			{
				logger.debug(name + ":Cache response: " + response.getResponseBody());
			}
				
			// Parsed with the shared static mapper; the annotated classes ignore unknown fields.
			SCIMResponse scimResponse = objectMapper.readValue(response.getResponseBody(), SCIMResponse.class);
			
			// Exactly one resource is expected. Zero or several results log an error, and the
			// previous map is kept.
			if (scimResponse.getTotalResults() != 1) {
				logger.error(name + ":Error refreshing cache - expecting 1 SCIM result");
			} else if (scimResponse == null || scimResponse.getResources() == null || scimResponse.getResources().size() == 0 || scimResponse.getResources().get(0).getCachedJSON() == null) {
				logger.error(name + ":Error refreshing cache - expecting a SCIM result");
			} else {
				// grab the software product and status to refresh the cache
				for(ProductResource resource : scimResponse.getResources().get(0).getCachedJSON().getSoftwareProducts()) {
					
					String softwareId = resource.getSoftwareProductId();
					String status = resource.getSoftwareProductStatus();
					
					// Uses the same hashing as for JWT issuers, so a product id maps to the key
					// that a prefixed client id reduces to once its prefix is removed.
					String clientId = getClientIdFromSoftwareId(softwareId);
					
					if (logger.isDebugEnabled())
					{
						logger.debug(String.format(name + ":Setting cache client_id_ending=%s, status=%s", clientId,status));
					}
						
					// Entries are overwritten and never removed, so a product dropped from the
					// SCIM result keeps its last status.
					clientStatusMap.put(clientId, status);
				}
				// now override with the local inactive list
				if (scimResponse.getResources().get(0).getLocalInactiveJSON() != null) {
					// Applied after the remote list, so a product that appears in both ends up
					// INACTIVE.
					for(String softwareId : scimResponse.getResources().get(0).getLocalInactiveJSON().getInactiveProducts()) {
						String clientId = getClientIdFromSoftwareId(softwareId);
						if (logger.isDebugEnabled())
						{
							logger.debug(String.format(name + ":Overriding cache client_id_ending=%s, status=%s", clientId,"INACTIVE"));
						}
							
						clientStatusMap.put(clientId, "INACTIVE");				
					}
				}
			}
		} catch (Exception e) {
			logger.error(name + ":Error refreshing cache",e);
		}
    }

	/**
	 * Builds a name-based version 3 UUID from the id's default-charset bytes, so the same software
	 * id always gives the same string on both the refresh path and the request path.
	 */
	private String getClientIdFromSoftwareId(String softwareId) {
		return UUID.nameUUIDFromBytes(softwareId.getBytes()).toString();
	}
}
