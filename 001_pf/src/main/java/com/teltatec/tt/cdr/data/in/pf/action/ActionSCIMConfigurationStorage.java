/*
 * Copies the local data holder configuration file into a SCIM directory when the admin action
 * runs. It reads the adapter settings, parses the JSON file and gets one access token. It then
 * creates or updates one software record that holds the register and client configuration,
 * followed by one record for each data holder that already has a client_id. When
 * SCIMHelper.createOrModify reports a failure, the identifier is collected and named in the
 * returned message. Any exception stops the run and returns its message instead.
 */
package com.teltatec.tt.cdr.data.in.pf.action;

import com.teltatec.tt.cdr.data.in.pf.Constants;
import com.teltatec.tt.cdr.data.in.pf.utils.SCIMHelper;
import com.teltatec.tt.cdr.data.in.pf.utils.SimpleFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;

public class ActionSCIMConfigurationStorage implements ActionDescriptor.Action {
    private static final Log LOGGER = LogFactory.getLog(ActionSCIMConfigurationStorage.class);
    private static final long serialVersionUID = 1L;

    /**
     * The returned string is the action's result message. It takes one of three forms: a read or
     * persist error, a list of failed software or issuer identifiers, or the success text.
     */
    public String actionInvoked(Configuration configuration) {
        boolean isIgnoreSSL = configuration.getBooleanFieldValue(Constants.CONFIG_IGNORESSL);
        String brandId = configuration.getFieldValue(Constants.CONFIG_CDR_SOFTWARE_BRANDID);
        String softwareId = configuration.getFieldValue(Constants.CONFIG_CDR_SOFTWARE_ID);

        String scimATM = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_ACCESS_TOKEN_ISSUER);
        String scimScope = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_ACCESS_TOKEN_SCOPE);
        String scimBaseURL = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_BASEURL);
        String scimSoftwareEndpoint = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_SOFTWARE_ENDPOINT);
        String scimSoftwareSchema = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_SOFTWARE_SCHEMA);
        String scimDataHolderEndpoint = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_DATAHOLDER_ENDPOINT);
        String scimDataHolderSchema = configuration.getFieldValue(Constants.CONFIG_SCIM_STORAGE_DATAHOLDER_SCHEMA);

        JSONObject config;
        try {
            // The file must hold 'cdr-register-configuration', 'client-configuration' and
            // 'data_holders'. If one is missing, the throw happens in the second try block, after
            // the token has been fetched.
            config = new JSONObject(SimpleFileUtil.readFileToString(new File(SimpleFileUtil.findDataHolderConfigFileNameWithPath(Constants.FILENAME_DATA_HOLDER_CONFIG_JSON))));
        } catch (Exception e) {
            String msg = "Unable to read " + Constants.FILENAME_DATA_HOLDER_CONFIG_JSON;
            LOGGER.error(msg, e);
            return msg + ", " + e.getMessage();
        }

        // Fetched once and reused for every record written below.
        String accessToken = SCIMHelper.getAccessToken(brandId, scimATM, scimScope);
        List<String> failed = new ArrayList<>();
        try {
            JSONObject software = new JSONObject();
            software.put("cdr-register-configuration", config.getJSONObject("cdr-register-configuration"));
            software.put("client-configuration", config.getJSONObject("client-configuration"));
            if (!SCIMHelper.createOrModify(scimBaseURL + scimSoftwareEndpoint, accessToken, softwareId, software, scimSoftwareSchema, "software_id", softwareId, isIgnoreSSL)) {
                failed.add(softwareId);
            }

            JSONArray dataHolders = config.getJSONArray("data_holders");
            for (int count = 0; count < dataHolders.length(); count++) {
                JSONObject dataHolder = dataHolders.getJSONObject(count);
                // Entries without a client_id have not been registered yet, so they are skipped
                // and not counted as failures.
                if (!dataHolder.has("client_id")) {
                    continue;
                }
                String issuer = dataHolder.getString("iss");
                JSONObject dataHolderObject = new JSONObject();
                dataHolderObject.put("data_holder_issuer", issuer);
                dataHolderObject.put("client_id", dataHolder.getString("client_id"));
                // When the entry has no override, optString returns null and org.json's put leaves
                // the key out, so the record carries only the issuer and client_id.
                dataHolderObject.put("base_uri_override", dataHolder.optString("base_uri_override", null));
                // A false result only records the issuer; the loop goes on with the next entry.
                if (!SCIMHelper.createOrModify(scimBaseURL + scimDataHolderEndpoint, accessToken, softwareId, dataHolderObject, scimDataHolderSchema, "data_holder_issuer", issuer, isIgnoreSSL)) {
                    failed.add(issuer);
                }
            }
        } catch (Exception e) {
            String msg = "Unable to persist configuration";
            LOGGER.error(msg, e);
            return msg + ", " + e.getMessage();
        }

        if (!failed.isEmpty()) {
            return "Unable to persist configuration for: " + String.join(", ", failed);
        }
        return "Successfully persisted the configuration";
    }
}
