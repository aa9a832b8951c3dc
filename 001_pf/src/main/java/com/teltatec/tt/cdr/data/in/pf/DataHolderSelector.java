/*
 * Implements an identity-provider authentication adapter that lets a signed-in user pick a data
 * holder and sends them there with a signed OIDC request object, either by plain redirect or
 * through a pushed authorization request. On return, it exchanges the code for tokens and stores
 * the resulting arrangement through SCIM. configure reads the admin settings, builds the network
 * keystore and fills the shared issuer-keyed data holder map, which a Timer task then refreshes in
 * the background. lookupAuthN dispatches on what each request carries: a returned code, an error,
 * a preselected data holder, a form choice, or none of these. The outbound leg leaves the selected
 * data holder, the nonce and the PKCE verifier in session state, and the return leg reads each one
 * once and deletes it, so the two legs must run in that order within one browser session.
 */
package com.teltatec.tt.cdr.data.in.pf;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.teltatec.access.KeyAccessor;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;
import com.teltatec.tt.cdr.data.in.pf.action.ActionDownloadClientConfiguration;
import com.teltatec.tt.cdr.data.in.pf.action.ActionExecuteClientConfiguration;
import com.teltatec.tt.cdr.data.in.pf.action.ActionSCIMConfigurationStorage;
import com.teltatec.tt.cdr.data.in.pf.model.DataHolder;
import com.teltatec.tt.cdr.data.in.pf.utils.DCRConfigUtils;
import com.teltatec.tt.cdr.data.in.pf.utils.DCRRequestCreator;
import com.teltatec.tt.cdr.data.in.pf.utils.DataHolderSelectorUtils;
import com.teltatec.tt.cdr.data.in.pf.utils.PkceUtil;
import com.teltatec.tt.cdr.data.in.pf.utils.SCIMHelper;
import com.teltatec.tt.cdr.data.in.pf.utils.SimpleStateEncryption;
import com.teltatec.tt.cdr.data.in.pf.utils.http.HttpResponseObj;
import com.teltatec.tt.cdr.data.in.pf.utils.http.KeyStoreCreator;
import com.teltatec.tt.cdr.data.in.pf.utils.http.MASSLClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500PrivateCredential;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.BearerAccessTokenFieldDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.ClientCertKeypairFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.TextAreaFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

public class DataHolderSelector implements IdpAuthenticationAdapterV2
{
	private final Log LOGGER = LogFactory.getLog(this.getClass());
	// Timers
	private Timer timer = new Timer("RefreshDataHolderListTimer");
	// Descriptor
	private final IdpAuthnAdapterDescriptor descriptor;
	// Configuration
	private String requestObjectTemplate = null;
	/**
	 * Brand id is passed to SCIMHelper whenever a SCIM access token is fetched; the software id is
	 * also passed to the SCIM calls and is returned as an attribute on every successful response.
	 */
	private String brandId = null;
	private String softwareId = null;
	private String scimBaseURL = null;
	private String scimATM = null;
	private String scimScope = null;
	private String scimTokenInstanceEndpoint = null;
	private String scimTokenInstanceSchema = null;
	private String scimDataHolderEndpoint = null;
	/**
	 * Rows of the data holder table from the last configure call; refreshDataHolders walks them on
	 * every refresh, including the runs fired on the timer thread.
	 */
	private List<Row> dataHolderRows = null;
	/**
	 * When true, passed to the SCIM lookups and MASSLClient HTTP calls made here.
	 */
	private boolean isIgnoreSSL = false;
	private String cdrDRIssuer = null;
	/**
	 * Stays null until a network certificate alias is configured and converted; whatever value it
	 * holds is handed to MASSLClient for token and PAR calls.
	 */
	private KeyStore masslNetworkKeystore = null;
	// Data holder list
	private final Map<String, DataHolder> dataHolderList;
	// Handler to process DH callback
	private static DataHolderCallbackHandler callbackHandler = null;
	/**
	 * Static so that callback handler registration in initHandlers happens once per loaded class,
	 * however many adapter instances are built.
	 */
	private static boolean initialized = false;
	/**
	 * Wraps the platform's per-browser session store: the outbound leg writes the selected data
	 * holder, nonce and PKCE verifier, and the return leg reads them back.
	 */
	private SessionStateSupport session;

	/**
	 * Builds the admin form, the three admin actions and the adapter descriptor; no configuration
	 * values are read here, so the settings fields stay null until configure runs.
	 */
	public DataHolderSelector()
	{
		this.session = new SessionStateSupport();
		// Registers the shared callback handler first, under the same constant that getRedirectUri
		// uses for the callback path.
		initHandlers();
		// A concurrent map because the refresh timer thread writes it while request threads read
		// it; keys are data holder issuers.
		this.dataHolderList = new ConcurrentHashMap<>();

		// ADAPTER GUI DESCRIPTOR
		AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("CDR Data-In DataHolder Selector Configuration");

		// Configure Data Recipient details
		RequiredFieldValidator requiredField = new RequiredFieldValidator();

		// Issuer of this data recipient; configure stores it and getRedirectUri prefixes the
		// callback path with it.
		TextFieldDescriptor cfgDataRecipientIssuer = new TextFieldDescriptor(Constants.CONFIG_DATARECIPIENT_ISSUER, "Data Recipient issuer / base url");
		cfgDataRecipientIssuer.addValidator(requiredField);

		TextFieldDescriptor cfgDataHolderIssuer = new TextFieldDescriptor(Constants.CONFIG_DATAHOLDER_ISSUER, "Data Holder issuer / base url");
		cfgDataHolderIssuer.addValidator(requiredField);

		// Optional; when set, token and PAR endpoint URLs have the issuer text replaced by this
		// value before the HTTP call.
		TextFieldDescriptor cfgDataHolderLocalBaseUrl = new TextFieldDescriptor(Constants.CONFIG_DATAHOLDER_LOCALBASEURL, "Local base url when communicating indirectly to the data holders.");

		// Optional; when left empty, refreshDataHolders tries to find the client id in the SCIM
		// data holder store.
		TextFieldDescriptor cfgDataHolderClientId = new TextFieldDescriptor(Constants.CONFIG_DATAHOLDER_CLIENTID, "Known client ID value for the data holder");
		// Each row of this table becomes one DataHolder keyed by its issuer value.
		TableDescriptor tdDataHolderConfig = new TableDescriptor(Constants.CONFIG_TABLE_DATAHOLDERS, "Data Holder discovery configuration");
		tdDataHolderConfig.addRowField(cfgDataHolderIssuer);
		tdDataHolderConfig.addRowField(cfgDataHolderLocalBaseUrl);
		tdDataHolderConfig.addRowField(cfgDataHolderClientId);

		TextFieldDescriptor cdrRegisterBaseUrlConf = new TextFieldDescriptor(Constants.CONFIG_CDR_REGISTER_BASEURL, "CDR Register Base URL for client registration");
		cdrRegisterBaseUrlConf.setDefaultValue(Constants.DEFAULT_CDR_REGISTER_BASEURL);
		cdrRegisterBaseUrlConf.addValidator(requiredField);

		TextFieldDescriptor cdrSoftwareBrandIdConf = new TextFieldDescriptor(Constants.CONFIG_CDR_SOFTWARE_BRANDID, "Brand ID of the Data Recipient Software");
		cdrSoftwareBrandIdConf.addValidator(requiredField);

		TextFieldDescriptor cdrSoftwareIdConf = new TextFieldDescriptor(Constants.CONFIG_CDR_SOFTWARE_ID, "Software ID of the Data Recipient Software");
		cdrSoftwareIdConf.addValidator(requiredField);

		// This JSON is reparsed on every selection and every code exchange: claims are filled into
		// it for the request object, and compareACR reads the allowed acr values from
		// claims.id_token.acr.values.
		TextAreaFieldDescriptor cdrJwtRequestObjectTemplate = new TextAreaFieldDescriptor(Constants.CONFIG_CDR_REQUESTOBJECT_TEMPLATE, "CDR Request Object template", 25, 15);
		cdrJwtRequestObjectTemplate.setDefaultValue(Constants.DEFAULT_CDR_REQUESTOBJECT_TEMPLATE);
		cdrJwtRequestObjectTemplate.addValidator(requiredField);

		// configure resolves the chosen alias into the keystore used for token and PAR calls to
		// the data holders.
		ClientCertKeypairFieldDescriptor networkCertConf = new ClientCertKeypairFieldDescriptor(Constants.CONFIG_CDR_NETWORK_CERTIFICATENAME, "CDR Network Certificate. Required if communicating directly to data holders.");
		// Advanced properties
		CheckBoxFieldDescriptor cfgIsIgnoreSSL = new CheckBoxFieldDescriptor(Constants.CONFIG_IGNORESSL, "Ignore SSL errors (Dev only).");
		cfgIsIgnoreSSL.setDefaultValue(false);

		CheckBoxFieldDescriptor cfgIsIgnoreSSAValidation = new CheckBoxFieldDescriptor(Constants.CONFIG_IGNORESSAVALIDATION, "Ignore SSA errors (Dev only).");
		cfgIsIgnoreSSAValidation.setDefaultValue(false);

		BearerAccessTokenFieldDescriptor storageSCIMAtm = new BearerAccessTokenFieldDescriptor(Constants.CONFIG_SCIM_STORAGE_ACCESS_TOKEN_ISSUER, "Access Token Manager instance to issue SCIM access tokens.");
		storageSCIMAtm.addValidator(requiredField);

		TextFieldDescriptor storageSCIMBaseUrl = new TextFieldDescriptor(Constants.CONFIG_SCIM_STORAGE_BASEURL, "SCIMv2 Base URL e.g. https://pingdirectory/scim/v2/."); // http(s)://pingdirectory/scim/v2
		storageSCIMBaseUrl.setDefaultValue(Constants.DEFAULT_SCIM_BASEURL);
		storageSCIMBaseUrl.addValidator(requiredField);

		TextFieldDescriptor storageSCIMTokenSchema = new TextFieldDescriptor(Constants.CONFIG_SCIM_STORAGE_TOKEN_SCHEMA, "SCIMv2 software schema e.g. urn:teltatec:adr:token:instance");
		storageSCIMTokenSchema.setDefaultValue(Constants.DEFAULT_SCIM_TOKEN_SCHEMA);
		storageSCIMTokenSchema.addValidator(requiredField);

		TextFieldDescriptor storageSCIMTokenEndpoint = new TextFieldDescriptor(Constants.CONFIG_SCIM_STORAGE_TOKEN_ENDPOINT, "SCIMv2 software endpoint e.g. adr-token");
		storageSCIMTokenEndpoint.setDefaultValue(Constants.DEFAULT_SCIM_TOKEN_ENDPOINT);
		storageSCIMTokenEndpoint.addValidator(requiredField);

		TextFieldDescriptor storageSCIMSoftwareSchema = new TextFieldDescriptor(Constants.CONFIG_SCIM_STORAGE_SOFTWARE_SCHEMA, "SCIMv2 software schema e.g. urn:teltatec:adr:software");
		storageSCIMSoftwareSchema.setDefaultValue(Constants.DEFAULT_SCIM_SOFTWARE_SCHEMA);
		storageSCIMSoftwareSchema.addValidator(requiredField);

		TextFieldDescriptor storageSCIMSoftwareEndpoint = new TextFieldDescriptor(Constants.CONFIG_SCIM_STORAGE_SOFTWARE_ENDPOINT, "SCIMv2 software endpoint e.g. adr-software");
		storageSCIMSoftwareEndpoint.setDefaultValue(Constants.DEFAULT_SCIM_SOFTWARE_ENDPOINT);
		storageSCIMSoftwareEndpoint.addValidator(requiredField);

		TextFieldDescriptor storageSCIMClientSchema = new TextFieldDescriptor(Constants.CONFIG_SCIM_STORAGE_DATAHOLDER_SCHEMA, "SCIMv2 client endpoint e.g. urn:teltatec:adr:client");
		storageSCIMClientSchema.setDefaultValue(Constants.DEFAULT_SCIM_DATAHOLDER_SCHEMA);
		storageSCIMClientSchema.addValidator(requiredField);

		TextFieldDescriptor storageSCIMClientEndpoint = new TextFieldDescriptor(Constants.CONFIG_SCIM_STORAGE_DATAHOLDER_ENDPOINT, "SCIMv2 client endpoint e.g. adr-client");
		storageSCIMClientEndpoint.setDefaultValue(Constants.DEFAULT_SCIM_DATAHOLDER_ENDPOINT);
		storageSCIMClientEndpoint.addValidator(requiredField);

		TextFieldDescriptor storageSCIMScope = new TextFieldDescriptor(Constants.CONFIG_SCIM_STORAGE_ACCESS_TOKEN_SCOPE, "Required admin SCIM scope.");
		storageSCIMScope.setDefaultValue(Constants.DEFAULT_SCIM_SCOPE);
		storageSCIMScope.addValidator(requiredField);

		// Period of the background refresh; zero turns the timer off, and the validator caps the
		// value at 3600 seconds.
		TextFieldDescriptor refreshDataHolderIntervalSecs = new TextFieldDescriptor(Constants.CONFIG_REFRESHDATAHOLDER_SECONDS, "Refresh data holder interval seconds.");
		refreshDataHolderIntervalSecs.setDefaultValue(Constants.DEFAULT_REFRESHSECONDS);
		refreshDataHolderIntervalSecs.addValidator(requiredField);
		refreshDataHolderIntervalSecs.addValidator(new IntegerValidator(0, 3600));

		guiDescriptor.addTable(tdDataHolderConfig);
		guiDescriptor.addField(cfgDataRecipientIssuer);
		guiDescriptor.addField(cdrRegisterBaseUrlConf);
		guiDescriptor.addField(cdrSoftwareBrandIdConf);
		guiDescriptor.addField(cdrSoftwareIdConf);
		guiDescriptor.addField(storageSCIMBaseUrl);
		guiDescriptor.addAdvancedField(networkCertConf);
		guiDescriptor.addAdvancedField(cdrJwtRequestObjectTemplate);
		guiDescriptor.addAdvancedField(cfgIsIgnoreSSL);
		guiDescriptor.addAdvancedField(cfgIsIgnoreSSAValidation);
		guiDescriptor.addAdvancedField(storageSCIMAtm);
		guiDescriptor.addAdvancedField(storageSCIMScope);
		guiDescriptor.addAdvancedField(storageSCIMTokenEndpoint);
		guiDescriptor.addAdvancedField(storageSCIMTokenSchema);
		guiDescriptor.addAdvancedField(storageSCIMSoftwareEndpoint);
		guiDescriptor.addAdvancedField(storageSCIMSoftwareSchema);
		guiDescriptor.addAdvancedField(storageSCIMClientEndpoint);
		guiDescriptor.addAdvancedField(storageSCIMClientSchema);
		guiDescriptor.addAdvancedField(refreshDataHolderIntervalSecs);

		// Run dynamic client registration against the data holders
		guiDescriptor.addAction(new ActionDescriptor(
				"Execute Dynamic Client Registration",
				"Run Dynamic Client Configuration against all the data holders",
				new ActionExecuteClientConfiguration()));

		// Download the data holder client configuration
		guiDescriptor.addAction(new ActionDescriptor(
				"Download Updated Client Configuration",
				"Download configuration json containing all the data holder client details",
				"application/json",
				Constants.FILENAME_DATA_HOLDER_CONFIG_JSON,
				new ActionDownloadClientConfiguration()));

		// Persist the configuration using SCIM
		guiDescriptor.addAction(new ActionDescriptor(
				"Persist Configuration",
				"Persist configuration into PingDirectory using SCIMv2",
				new ActionSCIMConfigurationStorage()));

		// Attribute names this adapter may return: software id and context on every success, plus
		// data holder id and arrangement key after a code exchange.
		Set<String> contract = new HashSet<>();
		contract.add(Constants.RETURNATTR_KEY);
		contract.add(Constants.RETURNATTR_DATAHOLDERID);
		contract.add(Constants.RETURNATTR_SOFTWARE_ID);
		contract.add(Constants.RETURNATTR_CONTEXT);
		this.descriptor = new IdpAuthnAdapterDescriptor(this, "CDR Data-In DataHolder Selector", contract, true, guiDescriptor, false);
	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor()
	{
		return this.descriptor;
	}

	/**
	 * Nothing is held to clean up at logout here, so it reports success straight away.
	 */
	@Override
	public boolean logoutAuthN(Map inParameters, HttpServletRequest request, HttpServletResponse response, String resumePath) throws AuthnAdapterException, IOException
	{
		return true;
	}

	/**
	 * Reads every setting into fields, loads the data holder map once synchronously and then
	 * starts the periodic refresh. Running again on reconfiguration replaces the previous timer,
	 * so only one refresh schedule is ever active for this instance.
	 */
	@Override
	public void configure(final Configuration configuration)
	{
		// Configure ADR
		this.isIgnoreSSL = configuration.getBooleanFieldValue(Constants.CONFIG_IGNORESSL);
		this.brandId = configuration.getFieldValue(Constants.CONFIG_CDR_SOFTWARE_BRANDID);
		this.softwareId = configuration.getFieldValue(Constants.CONFIG_CDR_SOFTWARE_ID);
		this.scimBaseURL = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_BASEURL);
		this.scimATM = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_ACCESS_TOKEN_ISSUER);
		this.scimScope = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_ACCESS_TOKEN_SCOPE);
		this.scimTokenInstanceEndpoint = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_TOKEN_ENDPOINT);
		this.scimTokenInstanceSchema = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_TOKEN_SCHEMA);
		this.scimDataHolderEndpoint = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_DATAHOLDER_ENDPOINT);
		this.cdrDRIssuer = configuration.getFieldValue(Constants.CONFIG_DATARECIPIENT_ISSUER);
		this.requestObjectTemplate = configuration.getFieldValue(Constants.CONFIG_CDR_REQUESTOBJECT_TEMPLATE);
		// Validated to 0..3600 by the form, so refreshSeconds * 1000 below stays within int range,
		// at most 3,600,000 ms.
		int refreshSeconds = configuration.getIntFieldValue(Constants.CONFIG_REFRESHDATAHOLDER_SECONDS);

		String clientCertificateAlias = configuration.getFieldValue(Constants.CONFIG_CDR_NETWORK_CERTIFICATENAME);
		// An empty alias leaves masslNetworkKeystore as it was; a conversion failure is only
		// logged, so configure still completes.
		if (!StringUtils.isEmpty(clientCertificateAlias)) {
			KeyAccessor keyAccessor = new KeyAccessor();
	    	X500PrivateCredential masslPrivateCredential = keyAccessor.getClientSslKeypair(clientCertificateAlias);
	    	try {
	    		this.masslNetworkKeystore = KeyStoreCreator.getKeystoreFromX500(masslPrivateCredential);
	    	} catch (Exception e) {
	    		String msg = "Could not transform network MTLS certificate into a Keystore object";
	    		this.LOGGER.fatal(msg, e);
	    	}
		}

		// Data holder list
		Table dataHolderTable = configuration.getTable(Constants.CONFIG_TABLE_DATAHOLDERS);
		// Must be set before refreshDataHolders, which iterates these rows.
		this.dataHolderRows = dataHolderTable.getRows();

		// This load runs before configure returns, so requests do not depend on the timer having
		// fired.
		refreshDataHolders();

		LoopRefreshDataHolderTask task = new LoopRefreshDataHolderTask();
		// Cancelling drops any schedule from a previous configure; a cancelled Timer cannot accept
		// new tasks, which is why a fresh instance follows.
		timer.cancel();
		timer = new Timer("RefreshDataHolderListTask");
		if (refreshSeconds > 0)
		{
			Date executionDate = new Date(); // no params uses the current date and time
			// The first run is due immediately and then repeats every refreshSeconds; for example,
			// 300 gives a period of 300,000 ms.
			timer.scheduleAtFixedRate(task, executionDate, refreshSeconds * 1000);
		}
	}

	/**
	 * Runs on the Timer's own thread and only calls refreshDataHolders, so that method and
	 * dataHolderList are shared between this thread and request threads.
	 */
	private class LoopRefreshDataHolderTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Refreshing dataholder cache");
			refreshDataHolders();
		}
	}

	/**
	 * Builds one DataHolder per configured row and puts it under its issuer, replacing any entry
	 * already there. A row without a client id is looked up in the SCIM data holder store; if that
	 * lookup throws, the error is logged and the DataHolder is still built with the id it had. The
	 * configObject, starting as an object with an empty data_holders array, goes to each SCIM
	 * lookup and then, with the map, to DCRConfigUtils.updateDataHolderList.
	 */
	private void refreshDataHolders()
	{
		JSONObject configObject = new JSONObject();
		try
		{
			configObject.put("data_holders", new JSONArray());
		}
		catch (JSONException e)
		{
			this.LOGGER.error("Could not generate new data holders array");
		}
		for (Row dataHolder : this.dataHolderRows)
		{
			String issuer = dataHolder.getFieldValue(Constants.CONFIG_DATAHOLDER_ISSUER);
			String clientId = dataHolder.getFieldValue(Constants.CONFIG_DATAHOLDER_CLIENTID);
			String baseUriOverride = dataHolder.getFieldValue(Constants.CONFIG_DATAHOLDER_LOCALBASEURL);
			if (StringUtils.isEmpty(clientId))
			{
				// Try obtaining client_id from the stored configuration
				try
				{
					// A fresh SCIM access token is requested for each row that lacks a client id.
					String accessToken = SCIMHelper.getAccessToken(brandId, scimATM, scimScope);
					// Attempt looking up the data holder client_id from SCIM
					clientId = DataHolderSelectorUtils.getDataHolderClientIdFromSCIM(issuer, baseUriOverride, configObject, this.scimBaseURL + this.scimDataHolderEndpoint, accessToken, softwareId, this.isIgnoreSSL);
				}
				catch (Exception e)
				{
					this.LOGGER.error("Error getting client_id from disk config", e);
				}
			}
			DataHolder dh = new DataHolder(issuer, clientId, baseUriOverride);
			this.dataHolderList.put(issuer, dh);
		}
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug(this.dataHolderList.size() + " data holder config items loaded");
		DCRConfigUtils.updateDataHolderList(this.dataHolderList, configObject);
	}

	@Override
	public Map<String, Object> getAdapterInfo()
	{
		return null;
	}

	/**
	 * Each call handles one step, tested in this order: the none shortcut, a returned code, a
	 * returned error, a data holder preselected through tracked parameters, a data holder chosen
	 * on the selection page, and otherwise the selection page itself.
	 */
	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters)
			throws AuthnAdapterException, IOException
	{
		// Checked before anything else, so even the none shortcut fails without a user id; the
		// code exchange later stores the arrangement under this id.
		if (!inParameters.containsKey("com.teltatec.adapter.input.parameter.userid"))
			return errorResponse(request, response, "invalid_configuration", "Missing user ID");

		// When the context is still empty after the tracked parameters, it falls back to the OAuth
		// client id or, if that input key is absent, the partner entity id; String.valueOf turns a
		// missing value into the text null.
		String trackedRequestedDataHolder = null;
		String trackedRequestedContext = null;
		if (inParameters.containsKey("com.teltatec.adapter.tracked.http.request.params"))
		{
			// The platform supplies tracked HTTP parameters as a map from name to a collection of
			// values; only the first value of each is used.
			Map<String, Collection<String>> trackedParameters = (Map<String, Collection<String>>) inParameters.get("com.teltatec.adapter.tracked.http.request.params");
			if (trackedParameters.containsKey(Constants.PARAM_REQUESTED_DATA_HOLDER))
			{
				Iterator<String> requestedDataHolders = trackedParameters.get(Constants.PARAM_REQUESTED_DATA_HOLDER).iterator();
				trackedRequestedDataHolder = requestedDataHolders.hasNext() ? requestedDataHolders.next() : null;
				// prompt means no preselection, so the user gets the selection page unless a form
				// choice is present.
				if ("prompt".equals(trackedRequestedDataHolder))
					trackedRequestedDataHolder = null;
			}
			if (trackedParameters.containsKey(Constants.PARAM_REQUESTED_CONTEXT))
			{
				Iterator<String> requestedContext = trackedParameters.get(Constants.PARAM_REQUESTED_CONTEXT).iterator();
				trackedRequestedContext = requestedContext.hasNext() ? requestedContext.next() : null;
			}

			// Process none
			if ("none".equals(trackedRequestedDataHolder))
			{
				// none skips data holders entirely: it returns success with only the software id
				// and the tracked context, which may be null here because the client id fallback
				// runs later.
				AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
				Map<String, Object> responseMap = new HashMap<String, Object>();
				// Add attributes if specified
				responseMap.put(Constants.RETURNATTR_SOFTWARE_ID, softwareId);
				responseMap.put(Constants.RETURNATTR_CONTEXT, trackedRequestedContext);
				authnAdapterResponse.setAttributeMap(responseMap);
				return authnAdapterResponse;
			}
		}

		// The context is firstly assumed to be client_id, otherwise maybe impeded from SAML2 entity id
		if (StringUtils.isEmpty(trackedRequestedContext))
			trackedRequestedContext = inParameters.containsKey("com.teltatec.adapter.input.parameter.oauth.client.id") ? String.valueOf(inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id")) : String.valueOf(inParameters.get("com.teltatec.adapter.input.parameter.partner.entityid"));

		// Exchange the code
		if (!StringUtils.isEmpty(request.getParameter("code")))
			return processDHCodeExchange(request, response, inParameters, trackedRequestedContext);

		// Process error
		if (!StringUtils.isEmpty(request.getParameter("error")))
			return processDHError(request, response, inParameters);

		// Process data holder selection
		if (!StringUtils.isEmpty(trackedRequestedDataHolder))
			return processSelectedDataHolder(request, response, inParameters, trackedRequestedDataHolder, trackedRequestedContext);

		// Present the selection page unless a data holder has been selected
		if (StringUtils.isEmpty(request.getParameter(Constants.PARAM_SELECTED_DATAHOLDER))) {
			// Reached when no code, no error and no usable tracked data holder came in; the else
			// branch passes an empty tracked value, so processSelectedDataHolder reads the form
			// parameter instead.
			return presentDataHolderSelection(request, response, inParameters);
		} else {
			return processSelectedDataHolder(request, response, inParameters, trackedRequestedDataHolder, trackedRequestedContext);
		}
	}

	/**
	 * Shows the data holder's error and errorDescription request parameters on the error page.
	 */
	private AuthnAdapterResponse processDHError(HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters)
			throws AuthnAdapterException
	{
		return errorResponse(request, response, request.getParameter("error"), request.getParameter("errorDescription"));
	}

	/**
	 * Completes the return leg. It checks the one-shot session values set on the outbound leg and
	 * swaps the code for tokens at the token endpoint, using a signed client assertion and the
	 * PKCE verifier. It then decrypts the id_token, checks its nonce and acr, and stores the
	 * arrangement in SCIM. Success returns the software id, data holder issuer, arrangement id and
	 * context as attributes.
	 */
	private AuthnAdapterResponse processDHCodeExchange(HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters, String trackedRequestedContext)
			throws AuthnAdapterException
	{
		String code = request.getParameter("code");
		if (this.LOGGER.isDebugEnabled()) {
			this.LOGGER.debug("OIDC Code Returned");
		}

		// Get code verifier
		Object codeVerifier = getSessionAttribute(Constants.SESSION_PKCE_CODEVERIFIER, request, response);
		// Get dataholder
		Object selectedDataHolder = getSessionAttribute(Constants.SESSION_SELECTED_DATAHOLDER, request, response);

		// Check code_verifier
		if (codeVerifier == null) {
			// Both session values were read, and so deleted, before either check, so a second
			// callback for the same leg fails here.
			return errorResponse(request, response, "invalid_request", "Could not determine code_verifier value");
		}

		// Check selected dataholder
		if (selectedDataHolder == null || !(selectedDataHolder instanceof DataHolder)) {
			// The stored value must be the DataHolder that processSelectedDataHolder put in
			// session.
			return errorResponse(request, response, "invalid_request", "Could not determine selected data holder");
		}
		DataHolder selectedDataHolderObj = (DataHolder) selectedDataHolder;

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		headers.put("Accept", "application/json");
		// Assertion claims are aud set to the advertised token endpoint (not the local override)
		// and iss and sub set to the client id; it is signed with the platform's current RSA key
		// under its key id.
		String clientAssertionJwt = null;
		JSONObject clientAssertion = new JSONObject();
		try
		{
			// Client assertion
			clientAssertion.put("aud", selectedDataHolderObj.getTokenEndpoint());
			clientAssertion.put("iss", selectedDataHolderObj.getClientId());
			clientAssertion.put("sub", selectedDataHolderObj.getClientId());
			// Fetch a signing key
			PrivateKey signingPrivateKey = MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getPrivateKey();
			// Fetch the key id
			String signingKid = MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getKeyId();
			// Create JWS Token
			clientAssertionJwt = DCRRequestCreator.createRequestJWT(clientAssertion.toString(), signingKid, signingPrivateKey);
		}
		catch (JSONException | JoseException | IOException | InvalidJwtException e)
		{
			// Assertion failures abort the login with an exception rather than an error page.
			throw new AuthnAdapterException("Unable to create client assertion JWT", e);
		}

		Map<String, String> requestParameters = new HashMap<String, String>();
		requestParameters.put("code", code);
		requestParameters.put("client_id", selectedDataHolderObj.getClientId());
		requestParameters.put("grant_type", "authorization_code");
		// Must equal the redirect_uri sent in the authorization request; both come from
		// getRedirectUri.
		requestParameters.put("redirect_uri", getRedirectUri());
		requestParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
		requestParameters.put("client_assertion", clientAssertionJwt);
		// This is the verifier whose S256 challenge went out in the request object.
		requestParameters.put("code_verifier", (String)codeVerifier);

		HttpResponseObj tokenRespObj;
        try {
        	// Override endpoint if Local base URL is set
			String tokenEndpoint = (StringUtils.isEmpty(selectedDataHolderObj.getLocalBaseUrl()) ? selectedDataHolderObj.getTokenEndpoint() : selectedDataHolderObj.getTokenEndpoint().replace(selectedDataHolderObj.getIssuer(), selectedDataHolderObj.getLocalBaseUrl()));
    		// Network or client errors end in an error page, not an exception.
    		tokenRespObj = MASSLClient.executeHTTP(tokenEndpoint, "POST", null, requestParameters, new String[] { "TLSv1.2", "TLSv1.1" }, this.masslNetworkKeystore, Constants.DEFAULT_KEYSTOREKEY, this.isIgnoreSSL, 30 * 1000);
		} catch (Exception e) {
			String msg = "Unable to exchange auth code";
			this.LOGGER.error(msg, e);
			return errorResponse(request, response, "unknown_error", msg);
		}
		// Any status other than 200, including other 2xx codes, is treated as failure.
		if (tokenRespObj.getStatusCode() != 200) {
			return errorResponse(request, response, "unknown_error", "Could not exchange code for access token - invalid status code: " + tokenRespObj.getStatusCode());
		}
		String refToken = tokenRespObj.getResponseBody();
		if (refToken == null || refToken.trim().equals("")) {
			return errorResponse(request, response, "unknown_error", "Could not exchange code for access token - empty response");
		}
		JSONObject jsonRespObj;
		try
		{
			jsonRespObj = new JSONObject(refToken);
		}
		catch (JSONException e)
		{
			return errorResponse(request, response, "invalid_request", "Unable to parse json response");
		}
		// Missing or non-string fields become null and are stored that way.
		String accessToken = getString(jsonRespObj, "access_token", null);
		String refreshToken = getString(jsonRespObj, "refresh_token", null);
		String idToken = getString(jsonRespObj, "id_token", null);
		String arrangementId = getString(jsonRespObj, "cdr_arrangement_id", null);
		Long accessTokenExpires = getLong(jsonRespObj, "expires_in", null);
		// Absolute expiry in epoch seconds: with now at 1000 s and expires_in 600, the result is
		// 1600; without expires_in it is just now.
		Long accessTokenExpiresSeconds = Instant.now().toEpochMilli() / 1000;
		if (accessTokenExpires != null)
			accessTokenExpiresSeconds += accessTokenExpires;

		// Verify ID Token //
		String idtokenJwsJwt = getIdTokenJwsFromJWE(idToken);
		// ID Token claims
		JSONObject idTokenObject = getJSONObjectFromJWT(idtokenJwsJwt);
		// compareNonce consumes the stored nonce, so a retry cannot reuse it; a null claims
		// object, from a failed decryption or parse, also fails here.
		if (!compareNonce(idTokenObject, request, response))
			return errorResponse(request, response, "invalid_request", "Invalid nonce value in id_token");

		// The acr must be one of the values the request object template asked for.
		if (!compareACR(idTokenObject))
			return errorResponse(request, response, "invalid_request", "Invalid acr value in id_token");

		// Initialisation process within the adapter would be to store the selected data holder and arrangement key
		String userRef = (String) inParameters.get("com.teltatec.adapter.input.parameter.userid");

		// Persist the arrangement details in SCIM
		if (!manageArrangement(selectedDataHolderObj, userRef, arrangementId, accessToken, accessTokenExpiresSeconds, refreshToken, idtokenJwsJwt, trackedRequestedContext))
			return errorResponse(request, response, "unknown_error", "Unable to store the arrangement");

		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);

		Map<String, Object> responseMap = new HashMap<String, Object>();
		// Add attributes if specified
		responseMap.put(Constants.RETURNATTR_SOFTWARE_ID, softwareId);
		// The issuer key from dataHolderList doubles as the data holder id returned to the
		// platform.
		responseMap.put(Constants.RETURNATTR_DATAHOLDERID, selectedDataHolderObj.getIssuer());
		responseMap.put(Constants.RETURNATTR_KEY, arrangementId);
		responseMap.put(Constants.RETURNATTR_CONTEXT, trackedRequestedContext);

		authnAdapterResponse.setAttributeMap(responseMap);
		return authnAdapterResponse;
	}

	/**
	 * Writes one token-instance record to SCIM through SCIMHelper.createOrModify, passing
	 * cdr_arrangement_id and its value as the match attribute. JSON and SCIM failures are logged
	 * and reported as false so the caller can show an error page.
	 */
	private boolean manageArrangement(DataHolder selectedDataHolderObj, String userRef, String cdrArrangementId, String cdrAccessToken, Long accessTokenExpiresAt, String cdrRefreshToken, String cdrIDTokenJwsJwt, String trackedRequestedContext)
	{
		// Persist ADR
		String accessToken = SCIMHelper.getAccessToken(this.brandId, this.scimATM, this.scimScope);

		JSONObject newObject = new JSONObject();
		try
		{
			newObject.put("data_holder_issuer", selectedDataHolderObj.getIssuer());
			newObject.put("cdr_arrangement_id", cdrArrangementId);
			newObject.put("client_id", selectedDataHolderObj.getClientId());
			newObject.put("redirect_uri", getRedirectUri());
			newObject.put("access_token", cdrAccessToken);
			// Stored as a string of epoch seconds, for example "1600".
			newObject.put("expires_at", String.valueOf(accessTokenExpiresAt));
			newObject.put("id_token", cdrIDTokenJwsJwt);
			// When parsing fails the value is null, which org.json's put treats as removing the
			// key.
			newObject.put("id_token_json", getJSONObjectFromJWT(cdrIDTokenJwsJwt));
			newObject.put("software_id", softwareId);
			newObject.put("brand_id", this.brandId);
			newObject.put("user_ref", userRef);
			newObject.put("context", trackedRequestedContext);

			// refresh_token is stored as a one-element array.
			JSONArray refreshTokenArray = new JSONArray();
			refreshTokenArray.put(cdrRefreshToken);
			newObject.put("refresh_token", refreshTokenArray);

			// schemas lists only the token-instance schema, the same one passed to createOrModify.
			JSONArray schemaArray = new JSONArray();
			schemaArray.put(this.scimTokenInstanceSchema);
			newObject.put("schemas", schemaArray);
		}
		catch (JSONException e)
		{
			this.LOGGER.error("Error putting value when creating arrangement: " + cdrArrangementId, e);
			return false;
		}

		try
		{
			return SCIMHelper.createOrModify(this.scimBaseURL + this.scimTokenInstanceEndpoint, accessToken, softwareId, newObject, this.scimTokenInstanceSchema, "cdr_arrangement_id", cdrArrangementId, this.isIgnoreSSL);
		}
		catch (Exception e)
		{
			this.LOGGER.error("Error when creating or modifying the arrangement record",e);
			return false;
		}
	}

	/**
	 * One-shot read that returns the value and deletes it from session; a missing value means the
	 * outbound step was skipped or its value already used.
	 */
	private Object getSessionAttribute(String sessionAttrName, HttpServletRequest request, HttpServletResponse response) {
		// Get attribute
		Object returnValue = this.session.getAttribute(sessionAttrName, request, response);
		// Remove attribute to avoid unwanted caching
		this.session.removeAttribute(sessionAttrName, request, response);
		return returnValue;
	}

	/**
	 * Returns true only when the id_token acr equals one of claims.id_token.acr.values in the
	 * request object template; for example, values [a2, a3] accept acr a3 and reject a1. Any
	 * missing level in that template path, or an empty acr, is logged and returns false.
	 */
	private boolean compareACR(JSONObject idTokenObject)
	{
		String idTokenACR = getString(idTokenObject, "acr", null);
		if (StringUtils.isEmpty(idTokenACR))
		{
			this.LOGGER.error("Returned id_token does not contain acr value");
			return false;
		}
		// Get request object
		JSONObject requestObject = null;
		try
		{
			requestObject = new JSONObject(this.requestObjectTemplate);
		}
		catch (JSONException e)
		{
			this.LOGGER.error("Could not parse request object template", e);
			return false;
		}
		JSONObject requestClaimsObject = getJSONObject(requestObject, "claims");
		if (requestClaimsObject == null)
		{
			this.LOGGER.error("Request Object template missing claims member");
			return false;
		}
		JSONObject requestIdTokenObject = getJSONObject(requestClaimsObject, "id_token");
		if (requestIdTokenObject == null)
		{
			this.LOGGER.error("Request Object template missing claims id_token member");
			return false;
		}
		JSONObject requestACRObject = getJSONObject(requestIdTokenObject, "acr");
		if (requestACRObject == null)
		{
			this.LOGGER.error("Request Object template missing claims id_token acr member");
			return false;
		}
		JSONArray requestACRValuesArray = getJSONArray(requestACRObject, "values");
		if (requestACRValuesArray == null)
		{
			this.LOGGER.error("Request Object template missing claims id_token acr values member");
			return false;
		}
		for (int count = 0; count < requestACRValuesArray.length(); ++count)
		{
			String currentACR;
			try
			{
				// Entries that getString rejects are skipped rather than failing the whole check.
				currentACR = requestACRValuesArray.getString(count);
			}
			catch (JSONException e)
			{
				continue;
			}
			if (idTokenACR.equals(currentACR))
				return true;
		}
		return false;
	}

	/**
	 * Reads, and thereby deletes, the stored nonce before any other test, so it is spent even when
	 * the id_token is missing or wrong.
	 */
	private boolean compareNonce(JSONObject idTokenObject, HttpServletRequest request, HttpServletResponse response) {
		// Check nonce
		Object nonce = getSessionAttribute(Constants.SESSION_CDR_DATAIN_NONCE, request, response);
		// No stored nonce, as with a callback that has no matching outbound leg, fails without
		// logging.
		if (nonce == null) {
			return false;
		}
		// The cast holds because processSelectedDataHolder stores a UUID string here.
		if (StringUtils.isEmpty((String) nonce)) {
			this.LOGGER.error("Expected nonce is null - cannot compare nonce");
			return false;
		}
		if (idTokenObject == null) {
			this.LOGGER.error("ID Token is null - cannot compare nonce");
			return false;
		}
		if (!idTokenObject.has("nonce")) {
			this.LOGGER.error("ID Token does not contain nonce value - cannot compare nonce");
			return false;
		}
		// has was checked above, so the empty default is reached only when getString rejects the
		// value, and an empty string never equals a UUID.
		String idTokenNonce = getString(idTokenObject, "nonce", "");
		if (!nonce.equals(idTokenNonce)) {
			this.LOGGER.error("ID Token does not contain correct nonce value.");
			return false;
		}
		return true;
	}

	/**
	 * Decrypts the id_token JWE with the platform's current RSA private key and returns the inner
	 * compact JWS. Only RSA-OAEP key management and A256GCM content encryption are accepted;
	 * anything else, or a decryption error, is logged and returns null. A payload without three
	 * dot-separated parts is logged but still returned, and getJSONObjectFromJWT then yields null
	 * for it.
	 */
	private String getIdTokenJwsFromJWE(String idToken)
	{
		JsonWebEncryption jwe = new JsonWebEncryption();

		jwe.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST,
				new String[] { KeyManagementAlgorithmIdentifiers.RSA_OAEP }));
		jwe.setContentEncryptionAlgorithmConstraints(
				new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST,
						new String[] { ContentEncryptionAlgorithmIdentifiers.AES_256_GCM }));
		String jwt = null;
		// The kid is read from the token for the debug log and set on the header; the decryption
		// key is always the current RSA key.
		String idTokenKid = getKidFromJwt(idToken);
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Expecting KID: " + idTokenKid + ", Actual: " + MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getKeyId());
 		Key encKey = MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getPrivateKey();
		jwe.setKey(encKey);
		jwe.setKeyIdHeaderValue(idTokenKid);
		try
		{
			jwe.setCompactSerialization(idToken);
			jwt = jwe.getPayload();
		}
		catch (JoseException e)
		{
			this.LOGGER.error("Unable to decrypt idToken: " + idToken, e);
			return null;
		}

		if ((jwt == null) || (jwt.split("\\.").length != 3))
		{
			this.LOGGER.error("Invalid ID Token JWT: " + jwt);
		}

		return jwt;
	}

	/**
	 * Parses the claims by base64url-decoding the middle of three dot-separated segments. Returns
	 * null for null input, a wrong segment count or claims that are not a JSON object.
	 */
	private JSONObject getJSONObjectFromJWT(String jwt)
	{
		if (jwt != null && jwt.split("\\.").length == 3)
		{
			String jwtPayload = jwt.split("\\.")[1];
			// Java's URL decoder accepts the unpadded segments that JWTs use; the bytes become
			// text using the platform default charset.
			String decodedJwtPayload = new String(Base64.getUrlDecoder().decode(jwtPayload.getBytes()));
			JSONObject idTokenObject = null;
			try
			{
				idTokenObject = new JSONObject(decodedJwtPayload);
			}
			catch (JSONException e)
			{
				this.LOGGER.error("Unable to parse idToken: " + decodedJwtPayload, e);
			}
			return idTokenObject;
		}
		this.LOGGER.error("Invalid ID Token JWT: " + jwt);
		return null;
	}

	/**
	 * Reads kid from the base64url-decoded first segment; returns null when the token is null, the
	 * header is not JSON, or it has no kid.
	 */
	private String getKidFromJwt(String jwt) {
		if (jwt == null) {
			return null;
		}

		String header = jwt.split("\\.")[0];
		String headerDecoded = new String(Base64.getUrlDecoder().decode(header.getBytes()));
		JSONObject headerObj = null;
		try {
			headerObj = new JSONObject(headerDecoded);
		} catch (JSONException e) {
			return null;
		}

		String kid = getString(headerObj, "kid", null);
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Decrypting jwt with: " + kid);
		return kid;
	}

	/**
	 * Builds the outbound leg for one data holder. It stores the choice, a fresh nonce and a PKCE
	 * verifier in session, then fills and signs the request object from the template. It hands off
	 * to PAR when the data holder advertises a PAR endpoint and to a plain redirect otherwise. The
	 * errors caught here render the error page rather than throwing.
	 */
	private AuthnAdapterResponse processSelectedDataHolder(HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters, String trackedRequestedDataHolder, String trackedRequestedContext)
			throws AuthnAdapterException
	{
		// Data holder from the tracked parameter, otherwise from the selection form
		String requestedDataHolder = StringUtils.isEmpty(trackedRequestedDataHolder) ? request.getParameter(Constants.PARAM_SELECTED_DATAHOLDER) : trackedRequestedDataHolder;
		// Attempt to refresh when unknown or inactive
		if (!this.dataHolderList.keySet().contains(requestedDataHolder)
				|| !this.dataHolderList.get(requestedDataHolder).isActive())
		{
			// An unknown or inactive entry triggers a synchronous reload before giving up, so a
			// data holder added since the last timer run can still be chosen.
			refreshDataHolders();
			// If it still doesn't exist, Error
			if (!this.dataHolderList.keySet().contains(requestedDataHolder))
				return errorResponse(request, response, "invalid_dataholder", "Selected data holder does not exist");
		}
		// Retrieve the data holder
		DataHolder selectedDataHolder = this.dataHolderList.get(requestedDataHolder);
		// Checked again because the reload may have left the entry inactive.
		if (!selectedDataHolder.isActive())
			return errorResponse(request, response, "invalid_dataholder", "Selected data holder is not active");

		// processDHCodeExchange reads this back once when the data holder redirects with a code.
		this.session.setAttribute(Constants.SESSION_SELECTED_DATAHOLDER, selectedDataHolder, request, response, true);

		JSONObject requestObject = null;
		try
		{
			requestObject = new JSONObject(this.requestObjectTemplate);
		}
		catch (JSONException e)
		{
			this.LOGGER.error("Could not parse request object template", e);
		}
		if (requestObject == null)
			return errorResponse(request, response, "invalid_configuration", "Error rendering request object from template");

		// Defaults to code id_token when the template has no response_type.
		String responseType = getString(requestObject, "response_type", "code id_token");
		// Also rewrites scope inside requestObject, so the signed object and the scope query
		// parameter carry the same filtered list.
		String scope = getAllowedScopes(requestObject, selectedDataHolder);
		// PAR is used whenever the data holder has a non-empty PAR endpoint.
		boolean isSupportsPAR = !StringUtils.isEmpty(selectedDataHolder.getPushedAuthorizationRequestEndpoint());

		// Set nonce and state on the request object
		try
		{
			String resumeUrl = (String)inParameters.get("com.teltatec.adapter.input.parameter.resume.path");
			// The resume path travels encrypted in state so that it comes back with the callback.
			String state = SimpleStateEncryption.encrypt(resumeUrl);
			// A new random nonce is created per attempt; a second attempt in the same session
			// overwrites the stored one, so only the latest outbound leg can complete.
			String nonce = UUID.randomUUID().toString();
			// Store nonce into session
			this.session.setAttribute(Constants.SESSION_CDR_DATAIN_NONCE, nonce, request, response, true);
			requestObject.put("iss", selectedDataHolder.getClientId());
			requestObject.put("client_id", selectedDataHolder.getClientId());
			requestObject.put("redirect_uri", getRedirectUri());
			requestObject.put("nonce", nonce);
			requestObject.put("state", state);
			// Set PKCE details
			String codeChallenge = getPKCECodeChallenge(request, response);
			requestObject.put("code_challenge_method", "S256");
			requestObject.put("code_challenge", codeChallenge);
			if (isSupportsPAR) {
				// getJSONObject throws when the template lacks claims; that lands in the catch
				// below and ends in an error page.
				JSONObject claimsObject = requestObject.getJSONObject("claims");
				String userRef = (String) inParameters.get("com.teltatec.adapter.input.parameter.userid");
				// An existing active arrangement for this user, data holder and context is added
				// to the claims; when none is found, the claims stay unchanged.
				String cdrArrangementId = getArrangementId(userRef, requestedDataHolder, trackedRequestedContext);
				if (!StringUtils.isEmpty(cdrArrangementId)) {
					// Arrangement id exists
					claimsObject.put("cdr_arrangement_id", cdrArrangementId);
				}
			}
			// Consent sharing duration is included in the inbound request object (everything else generated)
		}
		catch (JSONException | UnsupportedEncodingException | NoSuchAlgorithmException e)
		{
			return errorResponse(request, response, "invalid_request", "Unable to create request object payload");
		}

		String requestObjectJwt = null;

		// Signed with the platform's current RSA key, the same key that later decrypts the
		// id_token and signs client assertions.
		try
		{
			// Fetch a signing key
			PrivateKey signingPrivateKey = MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getPrivateKey();
			// Fetch the key id
			String signingKid = MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getKeyId();
			// Create JWS Token
			requestObjectJwt = DCRRequestCreator.createRequestJWT(requestObject.toString(), signingKid, signingPrivateKey);
		}
		catch (JSONException | JoseException | IOException | InvalidJwtException e)
		{
			return errorResponse(request, response, "invalid_request", "Unable to create request jwt");
		}

		// Build the authorization request parameters
		Map<String, String> requestParameters = new HashMap<String, String>();
		// The plain flow puts these four parameters in the redirect; for PAR, processPAR adds
		// client authentication and posts them all.
		requestParameters.put("response_type", responseType);
		requestParameters.put("scope", scope);
		requestParameters.put("client_id", selectedDataHolder.getClientId());
		requestParameters.put("request", requestObjectJwt);

		if (isSupportsPAR)
		{
			return processPAR(selectedDataHolder, request, response, requestParameters);
		}
		return processStandardRequest(selectedDataHolder, request, response, requestParameters);
	}

	/**
	 * Keeps only the template scopes that the data holder lists as supported, in template order;
	 * for example, template openid profile accounts with supported [openid, accounts] gives openid
	 * accounts. If writing the result back into requestObject fails, the unfiltered template scope
	 * is returned.
	 */
	private String getAllowedScopes(JSONObject requestObject, DataHolder selectedDataHolder) {
		String defaultScopes = getString(requestObject, "scope", "");
		// Splits on single spaces; a double space yields an empty token, which is dropped unless
		// the supported list contains an empty string.
		String[] defaultScopesSplit = defaultScopes.split(" ");
		StringBuffer returnScopesBuffer = new StringBuffer();
		List<String> supportedScopes = Arrays.asList(selectedDataHolder.getScopesSupported());
		for (String defaultScope : defaultScopesSplit) {
			if (supportedScopes.contains(defaultScope)) {
				returnScopesBuffer.append(" " + defaultScope);
			}
		}

		String returnScopes = returnScopesBuffer.toString().trim();
		try {
			requestObject.put("scope", returnScopes);
			return returnScopes;
		} catch (JSONException e) {
			this.LOGGER.error("Unable to rewrite scope with supported dataholder scopes");
		}
		return defaultScopes;
	}

	/**
	 * Searches SCIM for an active token-instance record matching software id, user, data holder
	 * issuer and context. Returns its cdr_arrangement_id, or null when none is found or the search
	 * or field read throws.
	 */
	private String getArrangementId(String userRef, String trackedRequestedDataHolder, String trackedRequestedContext)
	{
		// Each value is escaped for a quoted filter string; a null value is formatted as the text
		// null.
		String filter = String.format("software_id eq \"%s\" and user_ref eq \"%s\" and data_holder_issuer eq \"%s\" and context eq \"%s\" and status eq \"active\"", escapeFilterValue(this.softwareId), escapeFilterValue(userRef), escapeFilterValue(trackedRequestedDataHolder), escapeFilterValue(trackedRequestedContext));
		String accessToken = SCIMHelper.getAccessToken(this.brandId, this.scimATM, this.scimScope);
		try
		{
			JSONObject tokenObj = SCIMHelper.searchObjectId(this.scimBaseURL + this.scimTokenInstanceEndpoint, accessToken, trackedRequestedContext, filter, this.isIgnoreSSL);
			if (tokenObj == null)
				return null;
			// otherwise return the arrangement identifier
			return tokenObj.getString("cdr_arrangement_id");
		}
		catch (Exception e)
		{
			this.LOGGER.error("Issue searching for cdr arrangement id", e);
		}
		return null;
	}

	/**
	 * Backslashes are doubled first and quotes then get a backslash, so a"b\c becomes a\"b\\c;
	 * doing the quotes first would double the backslashes just added.
	 */
	private static String escapeFilterValue(String value)
	{
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private String getRedirectUri()
	{
		// Built from the constant under which initHandlers registers the callback handler; the
		// authorization request, the stored record and the token request all use this value.
		return this.cdrDRIssuer + "/ext" + Constants.DEFAULT_CALLBACK_EXT;
	}

	/**
	 * Sends the browser to the authorization endpoint with every parameter URL-encoded in the
	 * query string, in HashMap iteration order and with a trailing ampersand. IN_PROGRESS tells
	 * the platform the adapter has already written the response.
	 */
	private AuthnAdapterResponse processStandardRequest(DataHolder selectedDataHolder, HttpServletRequest request, HttpServletResponse response, Map<String, String> requestParameters)
			throws AuthnAdapterException
	{
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Processing Standard");
		// PKCE travels in the request object, made with the verifier stored for this request
		StringBuilder queryParameters = new StringBuilder();
		for (String paramName : requestParameters.keySet()) {
			String paramValue = requestParameters.get(paramName);
			queryParameters.append(paramName).append("=");
			try {
				// UTF-8 is always supported by Java, so the raw fallback is not expected to run.
				queryParameters.append(URLEncoder.encode(paramValue, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				queryParameters.append(paramValue);
			}
			queryParameters.append("&");
		}
		String redirectUrl = String.format("%s?%s", selectedDataHolder.getAuthorizationEndpoint(), queryParameters);
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Redirecting to: " + redirectUrl);
		try {
			response.setStatus(302);
			response.sendRedirect(redirectUrl);
		} catch (IOException e) {
			return errorResponse(request, response, "unknown_error", "Could not redirect to: " + redirectUrl);
		}
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Returning in progress response");
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		return authnAdapterResponse;
	}

	/**
	 * Posts the authorization parameters, plus a client assertion, to the PAR endpoint and
	 * requires a 201 reply with a request_uri. It then redirects the browser with only client_id,
	 * response_type, scope and that request_uri.
	 */
	private AuthnAdapterResponse processPAR(DataHolder selectedDataHolder, HttpServletRequest request, HttpServletResponse response, Map<String, String> requestParameters)
		throws AuthnAdapterException
	{
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Processing PAR");

		HttpResponseObj parResponse;
		try {
			// Adds client_id, client_assertion_type and client_assertion to requestParameters
			// before the POST; aud is the advertised PAR endpoint even when a local base URL
			// rewrites the address below.
			addClientAssertion(selectedDataHolder.getClientId(), selectedDataHolder.getPushedAuthorizationRequestEndpoint(), requestParameters);
		} catch (JSONException | JoseException | IOException | InvalidJwtException e1) {
			return errorResponse(request, response, "invalid_configuration", "Unable to generate client assertion for PAR request.");
		}

		try {
			String parEndpoint = (StringUtils.isEmpty(selectedDataHolder.getLocalBaseUrl()) ? selectedDataHolder.getPushedAuthorizationRequestEndpoint() : selectedDataHolder.getPushedAuthorizationRequestEndpoint().replace(selectedDataHolder.getIssuer(), selectedDataHolder.getLocalBaseUrl()));
			if (this.LOGGER.isDebugEnabled())
				this.LOGGER.debug("Processing PAR endpoint: " + parEndpoint);
			parResponse = MASSLClient.executeHTTP(parEndpoint, "POST", null, requestParameters, new String[]{"TLSv1.2","TLSv1.1"}, this.masslNetworkKeystore, Constants.DEFAULT_KEYSTOREKEY, this.isIgnoreSSL, 30 * 1000);
		} catch (Exception e) {
			return errorResponse(request, response, "unknown_error", "Unable to initiate request using PAR");
		}

		if (parResponse == null) {
			return errorResponse(request, response, "unknown_error", "PAR response returned null");
		}
		// Only 201 counts as success.
		if (parResponse.getStatusCode() != 201) {
			return errorResponse(request, response, "unknown_error", "PAR response returned incorrect status response: " + parResponse.getStatusCode());
		}

		if (parResponse.getResponseBody() == null) {
			return errorResponse(request, response, "unknown_error", "PAR response returned null body");
		}

		JSONObject parJSON = null;
		try {
			parJSON = new JSONObject(parResponse.getResponseBody());
		} catch (JSONException e) {
			this.LOGGER.error("JSON parse error processing response: " + parResponse.getResponseBody(), e);
			return errorResponse(request, response, "unknown_error", "Unable to process PAR resoonse");
		}
		if (this.LOGGER.isDebugEnabled()) {
			try {
				LOGGER.debug("Processing PAR JSON: " + parJSON.toString(4));
			} catch (JSONException e) {
			}
		}
		String requestUri = getString(parJSON, "request_uri", null);
		if (StringUtils.isEmpty(requestUri)) {
			return errorResponse(request, response, "unknown_error", "PAR response missing request_uri");
		}

		// Generate request params
		StringBuilder queryParameters = new StringBuilder();
		// The signed request and the client assertion stay out of the browser redirect; they were
		// sent in the POST and are referred to by request_uri.
		for (String paramName : requestParameters.keySet()) {
			if (paramName.equals("client_id") || paramName.equals("response_type") || paramName.equals("scope")) {
				String paramValue = requestParameters.get(paramName);
				queryParameters.append(paramName).append("=");
				try {
					queryParameters.append(URLEncoder.encode(paramValue, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					queryParameters.append(paramValue);
				}
				queryParameters.append("&");
			}
		}
		// request_uri is inserted exactly as returned, without URL encoding.
		String redirectUrl = String.format("%s?%s&request_uri=%s", selectedDataHolder.getAuthorizationEndpoint(), queryParameters.toString(), requestUri);
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Redirecting to: " + redirectUrl);
		try {
			response.setStatus(302);
			response.sendRedirect(redirectUrl);
		} catch (IOException e) {
			return errorResponse(request, response, "unknown_error", "Could not redirect to: " + redirectUrl);
		}
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Returning in progress response");
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		return authnAdapterResponse;
	}

	/**
	 * Adds private-key JWT client authentication to requestParameters: client_id, the jwt-bearer
	 * assertion type, and an assertion whose aud, iss and sub are signed with the platform's
	 * current RSA key. Any failure propagates to processPAR, which shows an error page.
	 */
	private void addClientAssertion(String clientId, String aud, Map<String, String> requestParameters)
		throws JSONException, JsonParseException, JsonMappingException, JoseException, IOException, InvalidJwtException
	{
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Adding client assertion for client_id: " + clientId);
		requestParameters.put("client_id", clientId);
		requestParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
		JSONObject clientAssertion = new JSONObject();
		// Client assertion
		clientAssertion.put("aud", aud);
		clientAssertion.put("iss", clientId);
		clientAssertion.put("sub", clientId);
		// Fetch a signing key
		PrivateKey signingPrivateKey = MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getPrivateKey();
		// Fetch the key id
		String signingKid = MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getKeyId();
		// Create JWS Token
		String clientAssertionJwt = DCRRequestCreator.createRequestJWT(clientAssertion.toString(), signingKid, signingPrivateKey);
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug("Client assertion created");
		requestParameters.put("client_assertion", clientAssertionJwt);
	}

	/**
	 * Creates a new verifier, stores it in session for processDHCodeExchange and returns its
	 * challenge, which processSelectedDataHolder labels S256.
	 */
	private String getPKCECodeChallenge(HttpServletRequest request, HttpServletResponse response)
		throws JSONException, UnsupportedEncodingException, NoSuchAlgorithmException
	{
		// Construct the PKCE code verifier
		String codeVerifier = PkceUtil.generateCodeVerifier();
		// Store the code verifier
		this.session.setAttribute(Constants.SESSION_PKCE_CODEVERIFIER, codeVerifier, request, response, true);
		// Create the PKCE code challenge
		String codeChallenge = PkceUtil.generateCodeChallange(codeVerifier);
		return codeChallenge;
	}

	/**
	 * Renders the selection page listing active data holders only; a later lookupAuthN call reads
	 * the choice from the Constants.PARAM_SELECTED_DATAHOLDER request parameter. Render failures
	 * propagate as TemplateRendererUtilException.
	 */
	private AuthnAdapterResponse presentDataHolderSelection(HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters)
			throws TemplateRendererUtilException
	{
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		Map<String, Object> params = new HashMap<String, Object>();
		List<DataHolder> dataHolderList = new ArrayList<DataHolder>();
		// The concurrent map's iteration order is unspecified, so the page lists data holders in
		// no fixed order.
		for (String dataHolderIss : this.dataHolderList.keySet())
		{
			DataHolder dataHolder = this.dataHolderList.get(dataHolderIss);
			if (dataHolder.isActive())
			{
				dataHolderList.add(dataHolder);
			}
		}
		params.put("dataHolderList", dataHolderList);
		TemplateRendererUtil.render(request, response, "html.cdr.data.in.select.dataholder.html", params);
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		return authnAdapterResponse;
	}

	/**
	 * Sets status 400, renders the error page with the code and message, and returns IN_PROGRESS
	 * so the platform treats the response as already written instead of continuing the login. Only
	 * a render failure becomes an AuthnAdapterException.
	 */
	private AuthnAdapterResponse errorResponse(HttpServletRequest req, HttpServletResponse resp, String errorCode, String message) throws AuthnAdapterException {
		if (this.LOGGER.isDebugEnabled())
			this.LOGGER.debug(String.format("Error code: %s, Error msg: %s", errorCode, message));
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("errorCode", errorCode);
		params.put("message", message);
		resp.setStatus(400);
		try {
			TemplateRendererUtil.render(req, resp, "http.error.page.template.html", params);
		} catch (TemplateRendererUtilException e) {
			throw new AuthnAdapterException("Could not render error template", e);
		}
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		return authnAdapterResponse;
	}

	/**
	 * Returns null when the key is missing or its value is not a JSON object.
	 */
	private JSONObject getJSONObject(JSONObject jsonObject, String key)
	{
		if (!jsonObject.has(key))
			return null;
		try
		{
			return jsonObject.getJSONObject(key);
		}
		catch (JSONException e) {}
		return null;
	}

	/**
	 * Returns null when the key is missing or its value is not a JSON array.
	 */
	private JSONArray getJSONArray(JSONObject jsonObject, String key)
	{
		if (!jsonObject.has(key))
			return null;
		try
		{
			return jsonObject.getJSONArray(key);
		}
		catch (JSONException e) {}
		return null;
	}

	/**
	 * Returns defaultValue when the key is missing or getLong cannot convert the value; expires_in
	 * is read this way.
	 */
	private Long getLong(JSONObject jsonObject, String key, Long defaultValue)
	{
		if (!jsonObject.has(key))
			return defaultValue;
		try
		{
			return jsonObject.getLong(key);
		}
		catch (JSONException e) {}
		return defaultValue;
	}

	/**
	 * Returns defaultValue when the key is missing or getString rejects the value, so callers can
	 * test a single result for absence.
	 */
	private static String getString(JSONObject jsonObject, String key, String defaultValue)
	{
		if (!jsonObject.has(key))
			return defaultValue;
		try
		{
			return jsonObject.getString(key);
		}
		catch (JSONException e) {}
		return defaultValue;
	}

	/**
	 * Returns null; the work of this adapter happens in the parameter-map version of lookupAuthN
	 * above.
	 */
	@Override
	public Map lookupAuthN(final HttpServletRequest request, final HttpServletResponse response, final String partnerSpEntityId, final AuthnPolicy authnPolicy, final String resumePath) throws AuthnAdapterException, IOException {
		return null;
	}

	/**
	 * Synchronized and guarded by the static flag, so concurrent constructors register the
	 * callback handler with HandlerRegistry only once per loaded class.
	 */
	static synchronized void initHandlers() {
		if (!initialized)
		{
			callbackHandler = new DataHolderCallbackHandler();
			HandlerRegistry.registerHandler(Constants.DEFAULT_CALLBACK_EXT, callbackHandler);
			initialized = true;
		}
	}
}
