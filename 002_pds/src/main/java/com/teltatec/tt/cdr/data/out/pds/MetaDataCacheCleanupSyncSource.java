/*
 * Polls a data register over HTTP and turns each software product marked REMOVED into LDAP delete
 * operations for the sync server to apply. Initialization reads the configuration and builds an
 * LDAP connection pool and an HTTP connection manager, and getNextBatchOfChanges relies on both,
 * so it must not run before initializeSyncSource. Each poll fetches the whole register document
 * and derives one client ID per configured prefix from each removed product's ID. It confirms in
 * LDAP that the client entry exists, then queues a delete for that entry and for every consent
 * entry whose audience names the client. No start point or acknowledgement state is kept, so every
 * poll rescans the full product list.
 */
package com.teltatec.tt.cdr.data.out.pds;

import com.teltatec.tt.cdr.data.out.pds.utilities.CDRMetaDataCacheUtils;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.sync.api.SyncSource;
import com.unboundid.directory.sdk.sync.config.SyncSourceConfig;
import com.unboundid.directory.sdk.sync.types.ChangeRecord;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.PostStepResult;
import com.unboundid.directory.sdk.sync.types.SetStartpointOptions;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.StringArgument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the "poll" implementation.
 * Implements SyncSource and overrides the abstract methods required to make this a source
 */
public final class MetaDataCacheCleanupSyncSource extends SyncSource {
    /**
     * Kept from initializeSyncSource so that logging and the helper methods can use it; every
     * method that logs dereferences it, so none of them may run before initialization.
     */
    private SyncServerContext serverContext;

    private String keystoreRootCAFileLocation;
    private static final String CONFIG_MTLS_KEYSTORE_CA_LOCATION = "mtls-keystore-ca-location";
    private String keystoreFileLocation;
    private static final String CONFIG_MTLS_KEYSTORE_LOCATION = "mtls-keystore-location";
    private String keystorePassword;
    private static final String CONFIG_MTLS_KEYSTORE_PASSWORD = "mtls-keystore-password";
    private static final String CONFIG_IGNORE_SSL_ERRORS = "ignore-ssl-errors";
    private String registerURL;
    private static final String CONFIG_REGISTER_URL = "register-endpoint-url";
    private String ldapServer;
    private static final String CONFIG_LDAP_SERVER = "ldap-server";
    private String clientStorageBaseDN;
    private static final String CONFIG_CLIENT_STORAGE_BASEDN = "client-storage-basedn";
    private String consentStorageBaseDN;
    private static final String CONFIG_CONSENT_STORAGE_BASEDN = "consent-storage-basedn";
    private String clientIdPrefix;
    private static final String CONFIG_CLIENTID_PREFIX = "clientid-prefix";

    /**
     * Shared across polls and handed to CDRMetaDataCacheUtils for each register fetch; setConfig
     * sizes it.
     */
    private PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();
    /**
     * Pool sizing and a single timeout in milliseconds, used for the LDAP pool, the LDAP connect
     * and response timeouts, the HTTP idle revalidation and the register fetch.
     */
    private int initialConnections = 5;
    private int maxConnections = 20;
    private int connectionTimeout = 10000;
    /**
     * Set by setConfig, whose initialization fails without the external server pool; the lookup
     * and search helpers use it without a null check.
     */
    private LDAPConnectionPool ldapConnection = null;
    /**
     * True only when the configured value equals "true" ignoring case; any other value, or none,
     * leaves it false.
     */
    private boolean ignoreSSLErrors = false;
    private static String[] allowedProtocols = null;




    /**
     * Sets the shared static protocol list each time an instance is built; the field is static, so
     * every instance sees the latest array.
     */
    public MetaDataCacheCleanupSyncSource() {
        allowedProtocols = new String[1];
        allowedProtocols[0] = "TLSv1.2";
    }

    /**
     * Registers nine single-valued string arguments; only the two base DNs and the client ID
     * prefix are marked required, so the sync server rejects a configuration that lacks any of
     * those three.
     */
    public void defineConfigArguments(final ArgumentParser parser) throws ArgumentException {
        Character shortIdentifier_s = 's';
        String longIdentifier_s = CONFIG_MTLS_KEYSTORE_CA_LOCATION;
        boolean required_s = false;
        int maxOccurrences_s = 1;
        String placeholder_s = "/opt/staging/cert/public.cer";
        String description_s = "CA root file location used for MTLS.";
        parser.addArgument(new StringArgument(shortIdentifier_s, longIdentifier_s, required_s, maxOccurrences_s, placeholder_s, description_s));

        Character shortIdentifier_p = 'p';
        String longIdentifier_p = CONFIG_MTLS_KEYSTORE_PASSWORD;
        boolean required_p = false;
        int maxOccurrences_p = 1;
        String placeholder_p = "";
        String description_p = "PKCS12 keystore password used for MTLS.";
        parser.addArgument(new StringArgument(shortIdentifier_p, longIdentifier_p, required_p, maxOccurrences_p, placeholder_p, description_p));

        Character shortIdentifier_k = 'k';
        String longIdentifier_k = CONFIG_MTLS_KEYSTORE_LOCATION;
        boolean required_k = false;
        int maxOccurrences_k = 1;
        String placeholder_k = "/opt/staging/cert/network.p12";
        String description_k = "PKCS12 keystore file location used for MTLS.";
        parser.addArgument(new StringArgument(shortIdentifier_k, longIdentifier_k, required_k, maxOccurrences_k, placeholder_k, description_k));

        Character shortIdentifier_i = 'i';
        String longIdentifier_i = CONFIG_IGNORE_SSL_ERRORS;
        boolean required_i = false;
        int maxOccurrences_i = 1;
        String placeholder_i = "false";
        String description_i = "Ignore SSL errors.";
        parser.addArgument(new StringArgument(shortIdentifier_i, longIdentifier_i, required_i, maxOccurrences_i, placeholder_i, description_i));

        Character shortIdentifier_u = 'u';
        String longIdentifier_u = CONFIG_REGISTER_URL;
        boolean required_u = false;
        int maxOccurrences_u = 1;
        String placeholder_u = "http://mockregister.data-holder.example:6084/cdr-register/v2/banking/data-recipients";
        String description_u = "URL of the CDR Register endpoint that will be cached";
        parser.addArgument(new StringArgument(shortIdentifier_u, longIdentifier_u, required_u, maxOccurrences_u, placeholder_u, description_u));

        Character shortIdentifier_d = 'd';
        String longIdentifier_d = CONFIG_LDAP_SERVER;
        boolean required_d = false;
        int maxOccurrences_d = 1;
        String placeholder_d = "pingdirectory";
        String description_d = "Name of the PingDirectory External Server as stored in this DataSync instance";
        parser.addArgument(new StringArgument(shortIdentifier_d, longIdentifier_d, required_d, maxOccurrences_d, placeholder_d, description_d));

        Character shortIdentifier_a = 'a';
        String longIdentifier_a = CONFIG_CLIENT_STORAGE_BASEDN;
        boolean required_a = true;
        int maxOccurrences_a = 1;
        String placeholder_a = null;
        String description_a = "OAuth Client storage base DN";
        parser.addArgument(new StringArgument(shortIdentifier_a, longIdentifier_a, required_a, maxOccurrences_a, placeholder_a, description_a));

        Character shortIdentifier_f = 'f';
        String longIdentifier_f = CONFIG_CONSENT_STORAGE_BASEDN;
        boolean required_f = true;
        int maxOccurrences_f = 1;
        String placeholder_f = null;
        String description_f = "Consent storage base DN";
        parser.addArgument(new StringArgument(shortIdentifier_f, longIdentifier_f, required_f, maxOccurrences_f, placeholder_f, description_f));

        // The value may hold several prefixes separated by commas; getNextBatchOfChanges splits on
        // "," without trimming, so a space after a comma becomes part of the next prefix.
        Character shortIdentifier_g = 'g';
        String longIdentifier_g = CONFIG_CLIENTID_PREFIX;
        boolean required_g = true;
        int maxOccurrences_g = 1;
        String placeholder_g = "dcr-";
        String description_g = "Client ID Prefix";
        parser.addArgument(new StringArgument(shortIdentifier_g, longIdentifier_g, required_g, maxOccurrences_g, placeholder_g, description_g));
    }


    @Override
    public void initializeSyncSource(SyncServerContext serverContext, SyncSourceConfig config, ArgumentParser parser) throws EndpointException {
        serverContext.logMessage(LogSeverity.DEBUG,"METADATACACHECLEANUP: Plugin initialization started");
        // The superclass initialization runs before the context is stored and before setConfig,
        // which logs through serverContext and so needs that field set first.
        super.initializeSyncSource(serverContext, config, parser);
        this.serverContext = serverContext;
        setConfig(parser);
        serverContext.logMessage(LogSeverity.INFO,"METADATACACHECLEANUP: Plugin initialization complete");
    }


    /**
     * Copies every argument value into its field, then opens the LDAP pool to the named external
     * server and sizes the HTTP connection manager. It must run before the first poll, because the
     * search and lookup helpers and the register fetch use the pool and manager set here.
     */
    private void setConfig(ArgumentParser parser) throws EndpointException {
        serverContext.logMessage(LogSeverity.DEBUG,"METADATACACHECLEANUP: Set configuration started");
        StringArgument keystoreRootCAFileLocationArg= (StringArgument)parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_CA_LOCATION);
        keystoreRootCAFileLocation = keystoreRootCAFileLocationArg.getValue();

        StringArgument keystoreFileLocationArg = (StringArgument)parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_LOCATION);
        keystoreFileLocation = keystoreFileLocationArg.getValue();

        StringArgument keystorePasswordArg = (StringArgument)parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_PASSWORD);
        keystorePassword = keystorePasswordArg.getValue();
        StringArgument ignoreSSLErrorsArg = (StringArgument)parser.getNamedArgument(CONFIG_IGNORE_SSL_ERRORS);
        // The null checks cover an unset argument, so the flag falls back to false rather than
        // throwing.
        ignoreSSLErrors = ignoreSSLErrorsArg != null && ignoreSSLErrorsArg.getValue() != null && ignoreSSLErrorsArg.getValue().equalsIgnoreCase("true");

        StringArgument clientIdPrefixArg = (StringArgument)parser.getNamedArgument(CONFIG_CLIENTID_PREFIX);
        clientIdPrefix = clientIdPrefixArg.getValue();

        StringArgument clientStorageBaseDNArg = (StringArgument)parser.getNamedArgument(CONFIG_CLIENT_STORAGE_BASEDN);
        clientStorageBaseDN = clientStorageBaseDNArg.getValue();

        StringArgument consentStorageBaseDNArg = (StringArgument)parser.getNamedArgument(CONFIG_CONSENT_STORAGE_BASEDN);
        consentStorageBaseDN = consentStorageBaseDNArg.getValue();

        StringArgument registerURLArg = (StringArgument)parser.getNamedArgument(CONFIG_REGISTER_URL);
        registerURL=registerURLArg.getValue();

        StringArgument ldapServerArg = (StringArgument)parser.getNamedArgument(CONFIG_LDAP_SERVER);
        ldapServer = ldapServerArg.getValue();

        //Creating connection from connection pool
        LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
        // Configuring the connection pool
        connectionOptions.setAbandonOnTimeout(true);
        // Both timeouts use connectionTimeout (10000 ms), and abandon-on-timeout makes the pool
        // give up on requests that outlast it.
        connectionOptions.setConnectTimeoutMillis(this.connectionTimeout);
        connectionOptions.setResponseTimeoutMillis(this.connectionTimeout);
        connectionOptions.setUseKeepAlive(true);
        try {
            // A failed connection fails the initialization, so no poll runs without the pool.
            this.ldapConnection = serverContext.getLDAPExternalServerConnectionPool(this.ldapServer, connectionOptions, this.initialConnections, this.maxConnections, true);
        } catch (LDAPException e) {
            serverContext.logMessage(LogSeverity.FATAL_ERROR,String.format("METADATACACHECLEANUP: Unable to connect to external server %s", this.ldapServer));
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, String.format("Unable to connect to external server %s: %s", this.ldapServer, e.getMessage()));
        }
        serverContext.logMessage(LogSeverity.INFO,"METADATACACHECLEANUP: Set configuration complete");


        // Idle HTTP connections are revalidated after 10000 ms, each route gets at most 5
        // connections, and the total is capped at maxConnections (20).
        poolingConnManager.setValidateAfterInactivity(this.connectionTimeout);
        poolingConnManager.setDefaultMaxPerRoute(5);
        poolingConnManager.setMaxTotal(this.maxConnections);
    }

    // Releases the pools opened in setConfig when the server takes this source out of service
    public void finalizeSyncSource() {
        this.ldapConnection.close();
        poolingConnManager.close();
    }

    public String getExtensionName() {
        return "CDR MetaDataCache Cleanup";
    }

    public String[] getExtensionDescription() {
        return new String[] {"CDR Register API Plugin", "Retrieves data from the CDR register, and caches it in PingDirectory."};
    }

    /**
     * Reports the configured register URL as this source's endpoint.
     */
    public String getCurrentEndpointURL() {
        return registerURL;
    }

    // Main poll method, called by the scheduler. The number of changes SDS wants is returned in maxChanges, as a hint.
    // This implementation will poll for the next ChangeRecord, create the ChangeRecord, add it to the List of
    // ChangeRecords and return the list.
    public List<ChangeRecord> getNextBatchOfChanges(int maxChanges, AtomicLong numStillPending) throws EndpointException {
        serverContext.logMessage(LogSeverity.DEBUG,"METADATACACHECLEANUP: getNextBatchOfChanges called");
        // maxChanges only sets the list's starting capacity; the batch is not cut to it, and one
        // removed product can add a client delete plus any number of consent deletes.
        List<ChangeRecord> returnChangeRecords = new ArrayList<ChangeRecord>(maxChanges);

        // wait until previously returned changes have been processed
        if (numStillPending.intValue() > 0) {
            // Returning an empty list here keeps a poll from queuing the same deletes again while
            // earlier ones are still in progress.
            serverContext.logMessage(LogSeverity.DEBUG,String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): There are still pending tasks=%d", numStillPending.intValue()));
            return returnChangeRecords;
        }
        // Nothing is checked before this step: any poll that finds no pending work refetches the
        // full register document.
        serverContext.logMessage(LogSeverity.MILD_WARNING,"METADATACACHECLEANUP: getNextBatchOfChanges(): Cache expired or update forced; initiating update");
        // Returns the raw response body as a string; a null or blank result is treated as a failed
        // fetch below.
        String cachedJSON = CDRMetaDataCacheUtils.fetchFromCDRRegister(poolingConnManager, serverContext,
                this.registerURL, this.keystoreFileLocation, this.keystoreRootCAFileLocation,
                this.keystorePassword, this.ignoreSSLErrors, this.connectionTimeout);
        // Throwing with RETRY_OPERATION_LIMITED hands the failure back to the sync server instead
        // of returning an empty batch that would look like "no changes".
        if (cachedJSON == null || cachedJSON.trim().equals("")) {
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED,"Unable to retrieve software product metadata");
        }
        // Yields null when the text is not a JSON object, lacks softwareProducts, or holds a
        // non-array there; all three cases end in the exception below.
        JSONArray softwareProducts = getSoftwareProductsFromJSON(cachedJSON);
        if (softwareProducts == null) {
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED,"Software product response is null");
        }
        JSONObject currentObject = null;
        // One bad array element is logged and skipped so that the remaining products are still
        // processed.
        for (int count = 0; count < softwareProducts.length(); count++) {

            try {
                currentObject = softwareProducts.getJSONObject(count);
            } catch (JSONException je) {
                serverContext.logMessage(LogSeverity.SEVERE_ERROR,String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): expecting JSONObject type for softwareProducts item", cachedJSON));
                continue;
            }

            // Each prefix is tried separately, so with prefixes "dcr-,abc-" one removed product
            // can yield two client IDs and two sets of deletes when both clients exist.
            for (String clientPrefix : this.clientIdPrefix.split(",")) {
                // Null when the product is not REMOVED, has no readable product ID, or the derived
                // client entry is not in LDAP; in all three cases nothing is queued for this
                // prefix.
                String removedClientIdFromSoftwareObject = getRemovedClientIdFromSoftwareObject(clientPrefix, currentObject);
                if (removedClientIdFromSoftwareObject == null) {
                    continue;
                }
                serverContext.logMessage(LogSeverity.DEBUG,String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): found client to remove: %s", removedClientIdFromSoftwareObject));

                //  delete client
                addDeleteClientChangeRecord(returnChangeRecords, removedClientIdFromSoftwareObject);

                //  delete consent
                addDeleteConsentChangeRecords(returnChangeRecords, removedClientIdFromSoftwareObject);

            } //end for checking all client id prefixes
        } // end for

        // Records keep the order they were added: for each client, its own delete comes before the
        // deletes for its consent entries.
        return returnChangeRecords;
    }

    // Rather than having the SDS server fetch the entry, this implementation supplies the entry with the ChangeRecord.
    // This implementation returns null, because the entries are inherently self-contained within the ChangeRecord.
    public Entry fetchEntry(SyncOperation operation) throws EndpointException {
        serverContext.logMessage(LogSeverity.DEBUG,String.format("METADATACACHECLEANUP: fetchEntry(): called with operation: %s", operation));
        // Returning null works here because every record built in addDeleteChangeRecord already
        // carries a full entry.
        return null;
    }

    // Following successful processing of one or more ChangeRecords, SDS server calls acknowledgeCompletedOps to
    // report successful processing of those ChangeRecords. If this implementation was tracking downstream status, it
    // would ACK those external changes here. It is possible that `completedOps` may be an empty List.
    public void acknowledgeCompletedOps(LinkedList<SyncOperation> completedOps) throws EndpointException {
        // Nothing is tracked per operation, so completed batches need no bookkeeping; the only
        // guard against requeuing is the pending count in getNextBatchOfChanges.
        serverContext.logMessage(LogSeverity.DEBUG,"METADATACACHECLEANUP: acknowledgeCompletedOps called");
    }

    // If SDS administrator has executed `Override Start Point` via the dsconfig tool, this method allows the extension
    // to store the current `SetStartpointOptions.changeID` - which may be an empty String, or null, and `SetStartpointOptions.changeTime`
    // For this implementation, `setStartpoint` and `getStartpoint` is irrelevant, so no implementation it provided.
    public void setStartpoint(SetStartpointOptions options) throws EndpointException {
        serverContext.logMessage(LogSeverity.DEBUG,"METADATACACHECLEANUP: setStartpoint called");
    }

    // Return whatever was last persisted via `setStartpoint`.
    // For this implementation, `setStartpoint` and `getStartpoint` is irrelevant, so no implementation it provided.
    public Serializable getStartpoint() {
        // With no stored start point, every poll starts again from the full register list.
        serverContext.logMessage(LogSeverity.DEBUG,"METADATACACHECLEANUP: getStartpoint called");
        return null;
    }

    // lookup ping-consent-record for a ping-consent-audience attr that matches clientIdFromSoftwareObject, and add a delete change record
    private void addDeleteConsentChangeRecords(List<ChangeRecord> returnChangeRecords, String clientIdFromSoftwareObject) {

        // The client ID goes into the filter as given, so an ID like "dcr-1234" yields
        // "(ping-consent-audience=dcr-1234)".
        String filter = String.format("(ping-consent-audience=%s)", clientIdFromSoftwareObject);

        SearchResult results;
        try {
            // SUBORDINATE_SUBTREE leaves out the base DN itself, so only entries below
            // consentStorageBaseDN match; only entryUUID is requested, because that is all the
            // change record needs besides the DN.
            results = this.ldapConnection.search(this.consentStorageBaseDN, SearchScope.SUBORDINATE_SUBTREE, filter, new String[] {"entryUUID"});
        } catch (LDAPSearchException e) {
            // A failed search is logged and the client delete just added for this ID is taken back,
            // so a later poll finds the client again and queues it with its consents.
            serverContext.logMessage(LogSeverity.SEVERE_ERROR,"METADATACACHECLEANUP: getNextBatchOfChanges(): unable to query for consent records");
            returnChangeRecords.remove(returnChangeRecords.size() - 1);
            return;
        }

        if (results != null) {

            // create change records for each returned entry
            SearchResultEntry entry;
            String entryUUID;
            Map<String, String> attributes;
            Iterator<SearchResultEntry> resultItr = results.getSearchEntries().iterator();
            while (resultItr.hasNext()) {
                entry = resultItr.next();

                // Reads the single value of entryUUID that the search asked for; the value is
                // carried into the delete record's full entry.
                entryUUID = entry.getAttribute("entryUUID").getValue();

                attributes = new HashMap<String, String>();
                attributes.put("entryUUID", entryUUID);

                // Each match becomes its own delete, so a client with three consent entries adds
                // three records.
                addDeleteChangeRecord(returnChangeRecords, entry.getDN(), "ping-consent-record", attributes);
            }
        } else {
            serverContext.logMessage(LogSeverity.MILD_ERROR,"METADATACACHECLEANUP: getNextBatchOfChanges(): query for consent records resulted in null");
        }

    }

    /**
     * Queues the delete for the client entry itself, built at the same DN that isClientRegistered
     * has already confirmed exists.
     */
    private void addDeleteClientChangeRecord(List<ChangeRecord> returnChangeRecords, String clientIdFromSoftwareObject) {

        String targetDN = getClientDN(clientIdFromSoftwareObject);

        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("pf-oauth-client-id", clientIdFromSoftwareObject);

        addDeleteChangeRecord(returnChangeRecords, targetDN, "pf-oauth-client", attributes);
    }

    /**
     * Builds one DELETE record for the sync server: the target DN, an objectClass property, and a
     * minimal full entry holding objectClass plus the identifying attributes passed in. Because
     * the record carries the full entry, the sync server does not need fetchEntry to find out what
     * was deleted.
     */
    private void addDeleteChangeRecord(List<ChangeRecord> returnChangeRecords, String targetDN, String targetClass, Map<String, String> attributes) {

        ChangeRecord.Builder bldr = new ChangeRecord.Builder(ChangeType.DELETE, targetDN);
        // The objectClass is set both as a record property and as an attribute of the full entry,
        // so either one tells the two kinds of delete apart.
        bldr.addProperty("objectClass", targetClass);
        Attribute objectClass = new Attribute("objectClass", targetClass);
        Entry fullEntry = new Entry(targetDN, objectClass);
        for (String key : attributes.keySet()) {
            fullEntry.addAttribute(key, attributes.get(key));
        }
        // The change time is the moment the record is built, not any time taken from the register
        // data.
        bldr.changeTime(System.currentTimeMillis());
        bldr.fullEntry(fullEntry);
        ChangeRecord record = bldr.build();
        returnChangeRecords.add(record);
        // Logs the whole list so far after each addition, so the log grows with the batch size.
        serverContext.logMessage(LogSeverity.DEBUG,String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): addDeleteClientChangeRecord: %s", returnChangeRecords));
    }

    /**
     * Decides whether a derived client ID should produce deletes at all: only IDs with an existing
     * LDAP entry go on.
     */
    private boolean isClientRegistered(String clientIdFromSoftwareObject) {

        // A null ID comes from a product with no readable ID; rejecting it here avoids a lookup of
        // a malformed DN.
        if (clientIdFromSoftwareObject == null || clientIdFromSoftwareObject.trim().equals("")) {
            return false;
        }
        String targetDN = getClientDN(clientIdFromSoftwareObject);

        try {

            //Obtain entry object
            SearchResultEntry endpointEntry = ldapConnection.getEntry(targetDN);
            // getEntry returns null when the DN does not exist, so a missing client gives false
            // without an exception.
            boolean isClientExist = (endpointEntry != null);
            serverContext.logMessage(LogSeverity.DEBUG,String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): isClientExist: %s, %s", targetDN, isClientExist));
            return isClientExist;

        } catch (LDAPException e) {
            // Lookup errors are logged at DEBUG and treated as "not registered", so the product is
            // skipped quietly for this poll.
            serverContext.logMessage(LogSeverity.DEBUG,String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): isClientExist error: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * For example, ID "dcr-1234" with base "ou=clients,o=example" gives
     * "pf-oauth-client-id=dcr-1234,ou=clients,o=example"; the ID is inserted without escaping.
     */
    private String getClientDN(String clientId) {

        return String.format("pf-oauth-client-id=%s,%s", clientId, this.clientStorageBaseDN);
    }

    /**
     * Maps one register product to a client ID under one prefix, or to null when it does not
     * apply.
     */
    private String getRemovedClientIdFromSoftwareObject(String prefix, JSONObject currentObject) {
        String softwareProductStatus = getJSONString(currentObject, "softwareProductStatus");
        // The status check ignores case, so "removed" and "Removed" match too; a missing status
        // gives null and the product is skipped.
        if (!"REMOVED".equalsIgnoreCase(softwareProductStatus)) {
            return null;
        }

        String softwareId = getJSONString(currentObject, "softwareProductId");

        // UUID.nameUUIDFromBytes gives the same name-based UUID for the same product ID every
        // time, so the derived client ID is stable from poll to poll. getBytes uses the platform
        // default charset, so non-ASCII IDs depend on it.
        String clientId = (softwareId != null ? prefix + UUID.nameUUIDFromBytes(softwareId.getBytes()) : null);

        // The existence check means products whose clients were already deleted stop producing
        // records on later polls.
        return (isClientRegistered(clientId) ? clientId : null);
    }

    /**
     * Turns a missing or unreadable member into null, which callers treat as "no value" rather
     * than an error.
     */
    private String getJSONString(JSONObject jsonObj, String claim) {
        try {
            return jsonObj.getString(claim);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Validates the fetched text in three steps (parse, member present, member is an array) and
     * logs the full text at each failure before returning null.
     */
    private JSONArray getSoftwareProductsFromJSON(String cachedJSON) {

        JSONObject cachedJSONObj = null;
        try {
            cachedJSONObj = new JSONObject(cachedJSON);
        } catch (JSONException je) {
            serverContext.logMessage(LogSeverity.SEVERE_ERROR,String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): Failed to parse cachedJSON: %s, %s", cachedJSON, je.getMessage()));
            return null;
        }

        // has() is checked first, so a missing member gets its own log message, separate from the
        // case where the member exists with the wrong type.
        if (!cachedJSONObj.has("softwareProducts")) {
            serverContext.logMessage(LogSeverity.SEVERE_ERROR,String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): cachedJSON missing softwareProducts member: %s", cachedJSON));
            return null;
        }

        JSONArray softwareProducts = null;
        try {
            softwareProducts = cachedJSONObj.getJSONArray("softwareProducts");
        } catch (JSONException je) {
            serverContext.logMessage(LogSeverity.SEVERE_ERROR,String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): expecting JSONArray type for softwareProducts", cachedJSON));
            return null;
        }

        return softwareProducts;
    }
}
