/*
 * Rebuilds and applies the data holder dynamic client registration from the adapter configuration.
 * actionInvoked copies configuration fields into instance fields and, when a certificate is named,
 * builds an MTLS keystore from it. It then turns each data holder table row into a DataHolder,
 * filling an empty client ID from SCIM. configureDynamicClientRegistration reads those fields to
 * assemble the register, client and data holder JSON, runs DCRConfigGenerator on it and writes it
 * to the config file; on success the result is pushed to DCRConfigUtils. The private builders rely
 * on fields set by actionInvoked, so they must run after it.
 */
package com.teltatec.tt.cdr.data.in.pf.action;

import com.teltatec.access.KeyAccessor;
import com.teltatec.tt.cdr.data.in.pf.Constants;
import com.teltatec.tt.cdr.data.in.pf.model.DataHolder;
import com.teltatec.tt.cdr.data.in.pf.utils.DCRConfigException;
import com.teltatec.tt.cdr.data.in.pf.utils.DCRConfigGenerator;
import com.teltatec.tt.cdr.data.in.pf.utils.DCRConfigUtils;
import com.teltatec.tt.cdr.data.in.pf.utils.DataHolderSelectorUtils;
import com.teltatec.tt.cdr.data.in.pf.utils.SCIMHelper;
import com.teltatec.tt.cdr.data.in.pf.utils.SimpleFileUtil;
import com.teltatec.tt.cdr.data.in.pf.utils.http.KeyStoreCreator;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500PrivateCredential;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

import software.amazon.awssdk.utils.StringUtils;

public class ActionExecuteClientConfiguration implements ActionDescriptor.Action {
    private static final Log LOGGER = LogFactory.getLog(ActionExecuteClientConfiguration.class);
    private static final long serialVersionUID = 1L;

    /**
     * The register URL default is replaced on each invocation by whatever the configuration field
     * returns, even an empty value.
     */
    private String cdrRegisterBaseUrl = Constants.DEFAULT_CDR_REGISTER_BASEURL;
    private String brandId = null;
    private String softwareId = null;

    private boolean isIgnoreSSL = false;
    private boolean isValidateSoftwareStatement = false;

    private String scimATM = null;
    private String scimScope = null;
    private String scimBaseURL = null;
    private String scimDataHolderEndpoint = null;

    private String cdrDRIssuer = null;

    /**
     * No configuration field sets these, so the client configuration always carries the Constants
     * defaults.
     */
    private String idTokenEncryptedResponseAlgAlgorithm = Constants.DEFAULT_IDTOKEN_ALG_ALGORITHM;
    private String idTokenEncryptedResponseEncAlgorithm = Constants.DEFAULT_IDTOKEN_ENC_ALGORITHM;

    private KeyStore masslNetworkKeystore = null;

    /**
     * Keyed by issuer, so when two rows share an issuer only the later row is kept; the map is
     * cleared at the start of each table pass.
     */
    private final Map<String, DataHolder> dataHolderList = new HashMap<>();

    public String actionInvoked(Configuration configuration) {
        // The configuration field is a bypass flag, so it is negated to get whether the software
        // statement is validated.
        isValidateSoftwareStatement = !configuration.getBooleanFieldValue(Constants.CONFIG_IGNORESSAVALIDATION);
        isIgnoreSSL = configuration.getBooleanFieldValue(Constants.CONFIG_IGNORESSL);

        cdrDRIssuer = configuration.getFieldValue(Constants.CONFIG_DATARECIPIENT_ISSUER);

        cdrRegisterBaseUrl = configuration.getFieldValue(Constants.CONFIG_CDR_REGISTER_BASEURL);
        brandId = configuration.getFieldValue(Constants.CONFIG_CDR_SOFTWARE_BRANDID);
        softwareId = configuration.getFieldValue(Constants.CONFIG_CDR_SOFTWARE_ID);

        scimATM = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_ACCESS_TOKEN_ISSUER);
        scimScope = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_ACCESS_TOKEN_SCOPE);
        scimBaseURL = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_BASEURL);
        scimDataHolderEndpoint = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_DATAHOLDER_ENDPOINT);

        String clientCertificateAlias = configuration.getFieldValue(Constants.CONFIG_CDR_NETWORK_CERTIFICATENAME);
        // Without an alias no keystore is built here. A conversion failure returns the error text
        // before any data holder row is read.
        if (!StringUtils.isEmpty(clientCertificateAlias)) {
            KeyAccessor keyAccessor = new KeyAccessor();
            X500PrivateCredential masslPrivateCredential = keyAccessor.getClientSslKeypair(clientCertificateAlias);
            try {
                masslNetworkKeystore = KeyStoreCreator.getKeystoreFromX500(masslPrivateCredential);
            } catch (Exception e) {
                String msg = "Could not transform network MTLS certificate into a Keystore object";
                LOGGER.fatal(msg, e);
                return msg + ", " + e.getMessage();
            }
        }

        dataHolderList.clear();
        Table dataHolderTable = configuration.getTable(Constants.CONFIG_TABLE_DATAHOLDERS);
        List<Row> dataHolderRows = dataHolderTable.getRows();

        // This object holds only an empty data_holders array while rows are resolved. It is what
        // the SCIM lookup receives, and it is replaced by the registration result afterwards.
        JSONObject configObject = new JSONObject();
        try {
            configObject.put("data_holders", new JSONArray());
        } catch (JSONException e) {
            LOGGER.error("Could not generate new data holders array");
        }

        for (Row dataHolder : dataHolderRows) {

            String issuer = dataHolder.getFieldValue(Constants.CONFIG_DATAHOLDER_ISSUER);
            String clientId = dataHolder.getFieldValue(Constants.CONFIG_DATAHOLDER_CLIENTID);
            String baseUriOverride = dataHolder.getFieldValue(Constants.CONFIG_DATAHOLDER_LOCALBASEURL);

            // A row without a known client ID asks SCIM for one, fetching a new access token for
            // each such row. On failure the error is logged, the ID stays empty and the row is
            // still kept, so its JSON entry will lack client_id.
            if (StringUtils.isEmpty(clientId)) {
                try {
                    String accessToken = SCIMHelper.getAccessToken(brandId, scimATM, scimScope);
                    clientId = DataHolderSelectorUtils.getDataHolderClientIdFromSCIM(issuer, baseUriOverride, configObject, scimBaseURL + scimDataHolderEndpoint, accessToken, softwareId, isIgnoreSSL);
                } catch (Exception e) {
                    LOGGER.error("Error getting client_id from disk config", e);
                }
            }

            DataHolder dh = new DataHolder(issuer, clientId, baseUriOverride);
            dataHolderList.put(issuer, dh);
        }

        // Any failure here returns before updateDataHolderList, so the list is pushed to
        // DCRConfigUtils only after a full success.
        try {
            configObject = configureDynamicClientRegistration();
        } catch (JSONException | DCRConfigException | IOException e) {
            String msg = "Unable to configure data holders";
            LOGGER.fatal(msg, e);
            return msg + ", " + e.getMessage();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(dataHolderList.size() + " data holder config items loaded");
        }

        DCRConfigUtils.updateDataHolderList(dataHolderList, configObject);

        return "Successfully configured all data holders";
    }

    /**
     * Builds the JSON in a fixed order before registration runs against it: register settings,
     * then client settings, then one entry per data holder.
     */
    private JSONObject configureDynamicClientRegistration() throws JSONException, DCRConfigException, IOException {
        JSONObject base = new JSONObject();
        configureCDRRegister(base);

        configureClientConfiguration(base);

        JSONArray dataHolders = new JSONArray();
        // Iteration follows HashMap order, so the data_holders array need not match the row order
        // of the table.
        for (String dhIssuer : dataHolderList.keySet()) {
            configureDataHolder(dataHolders, dhIssuer);
        }
        base.put("data_holders", dataHolders);

        // The private key and key ID of the current RSA signing key are both passed to the
        // generator.
        PrivateKey signingPrivateKey = MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getPrivateKey();
        String signingKid = MgmtFactory.getJwkFacilitator().getCurrentRsaKey().getKeyId();

        DCRConfigException dcrError = null;
        try {
            // The generator is constructed only for its work on base, and the instance is
            // discarded. A DCR error is held rather than thrown so that the file below is still
            // written.
            new DCRConfigGenerator(isValidateSoftwareStatement, isIgnoreSSL, base, masslNetworkKeystore, Constants.DEFAULT_KEYSTOREKEY, signingPrivateKey, signingKid);
        } catch (DCRConfigException e) {
            LOGGER.fatal("Errors performing DCR against one of the configured data holders.", e);
            dcrError = e;
        }

        // Pretty-printed with an indent of four spaces before being logged and saved.
        String updatedConfigJsonString = base.toString(4);
        LOGGER.info("Updated configuration: " + updatedConfigJsonString);

        // A write failure is rethrown at once and so takes precedence over a held DCR error.
        String configFile = SimpleFileUtil.getDataHolderConfigFileNameWithPath(Constants.FILENAME_DATA_HOLDER_CONFIG_JSON);
        try {
            SimpleFileUtil.writeFile(new File(configFile), updatedConfigJsonString.getBytes());
        } catch (IOException e) {
            LOGGER.error("Unable to write: " + configFile, e);
            throw e;
        }
        // The data holders registered so far are kept in the file; the failed ones are reported
        if (dcrError != null) {
            throw dcrError;
        }
        return base;
    }

    /**
     * iss is always written. base_uri_override and client_id are written only when non-empty, so
     * an unresolved client ID leaves that key out.
     */
    private void configureDataHolder(JSONArray dataHolders, String dhIssuer) throws JSONException {
        JSONObject dataHolderObject = new JSONObject();
        DataHolder dataHolder = dataHolderList.get(dhIssuer);

        dataHolderObject.put("iss", dataHolder.getIssuer());

        if (!StringUtils.isEmpty(dataHolder.getLocalBaseUrl())) {
            dataHolderObject.put("base_uri_override", dataHolder.getLocalBaseUrl());
        }

        if (!StringUtils.isEmpty(dataHolder.getClientId())) {
            dataHolderObject.put("client_id", dataHolder.getClientId());
        }
        dataHolders.put(dataHolderObject);
    }

    private void configureCDRRegister(JSONObject base) throws JSONException {
        JSONObject registerConfiguration = new JSONObject();
        registerConfiguration.put("cdr-register-baseurl", cdrRegisterBaseUrl);
        registerConfiguration.put("brand_id", brandId);
        registerConfiguration.put("software_id", softwareId);
        base.put("cdr-register-configuration", registerConfiguration);
    }

    private void configureClientConfiguration(JSONObject base) throws JSONException {
        JSONObject clientConfiguration = new JSONObject();
        clientConfiguration.put("preferred_id_token_encrypted_response_alg", idTokenEncryptedResponseAlgAlgorithm);
        clientConfiguration.put("preferred_id_token_encrypted_response_enc", idTokenEncryptedResponseEncAlgorithm);
        clientConfiguration.put("token_endpoint_auth_signing_alg", Constants.DEFAULT_SIGNING_ALGORITHM);
        clientConfiguration.put("request_object_signing_alg", Constants.DEFAULT_SIGNING_ALGORITHM);
        clientConfiguration.put("id_token_signed_response_alg", Constants.DEFAULT_SIGNING_ALGORITHM);
        clientConfiguration.put("token_endpoint_auth_method", Constants.DEFAULT_CLIENTAUTH_PRIVATE_KEY_JWT);

        JSONArray redirectUris = new JSONArray();
        redirectUris.put(cdrDRIssuer + "/ext" + Constants.DEFAULT_CALLBACK_EXT);
        clientConfiguration.put("redirect_uris", redirectUris);

        JSONArray grantTypes = new JSONArray();
        grantTypes.put("authorization_code");
        grantTypes.put("client_credentials");
        grantTypes.put("refresh_token");
        clientConfiguration.put("grant_types", grantTypes);

        JSONArray responseTypes = new JSONArray();
        responseTypes.put("code id_token");
        clientConfiguration.put("response_types", responseTypes);

        base.put("client-configuration", clientConfiguration);
    }
}
