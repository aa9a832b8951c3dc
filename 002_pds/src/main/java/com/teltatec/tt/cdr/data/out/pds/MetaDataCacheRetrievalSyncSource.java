/*
 * Keeps a JSON copy of one remote endpoint cached in an LDAP entry by acting as a sync source that
 * the sync server polls. initializeSyncSource runs setConfig, which reads the arguments declared
 * in defineConfigArguments, opens an LDAP connection pool to the named external server and tunes a
 * shared HTTP connection pool. On each poll, getNextBatchOfChanges asks timeToUpdate, which reads
 * the nextUpdate timestamp back from the cached entry; once that time has passed, it emits one
 * synthetic MODIFY record. The server then calls fetchEntry for that record, which downloads the
 * JSON through CDRMetaDataCacheUtils and returns an entry holding the data and a new nextUpdate of
 * now plus cacheLifetime, so the written entry itself schedules the next refresh.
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
import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.IntegerArgument;
import com.unboundid.util.args.StringArgument;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * One instance serves one endpoint: every change record it emits and every entry it reads target
 * the same DN, built as endpointObjectName followed by baseDN.
 */
public final class MetaDataCacheRetrievalSyncSource extends
        SyncSource
{
    //Sync Server Context Entry
    private SyncServerContext serverContext;

    //Root CA Certificate Location  
    private String keystoreRootCAFileLocation;
    /**
     * The CONFIG_ constants are the long argument names; defineConfigArguments registers each one
     * and setConfig looks it up by the same string, so renaming one changes the name used in the
     * server configuration.
     */
    private final static String CONFIG_MTLS_KEYSTORE_CA_LOCATION = "mtls-keystore-ca-location";
    // Full chain certificate location
    private String keystoreFileLocation;
    private final static String CONFIG_MTLS_KEYSTORE_LOCATION = "mtls-keystore-location";
    //Keystore password
    private String keystorePassword;
    private final static String CONFIG_MTLS_KEYSTORE_PASSWORD = "mtls-keystore-password";
    /**
     * Declared as a string argument, not a boolean; setConfig treats only the text "true", in any
     * letter case, as enabled.
     */
    private final static String CONFIG_IGNORE_SSL_ERRORS = "ignore-ssl-errors";

    //The base DN used to store all the endpoints (example: ou=metacdr,dc=example,dc=com)
    private String baseDN;
    private final static String CONFIG_BASE_DN = "base-dn";
    //Attribute under base DN to store the endpoint (example: cn=GetDataRecipients)
    private String endpointObjectName;
    private final static String CONFIG_ENDPOINT_NAME = "endpoint-name";

    //LDAP OCC for the endpoint
    private String endpointClass;
    private final static String CONFIG_ENDPOINT_CLASS = "endpoint-class";

    //LDAP attributename in which endpoint JSON data will be cached
    private String cacheAttribute;
    private final static String CONFIG_CACHE_ATTRIBUTE = "cache-attribute-name";

    //The URL that will be get the data for the specific endpoint
    private String registerURL;
    private final static String CONFIG_REGISTER_URL = "register-endpoint-url";
    
    //LDAP SERVER NAME Configuration
    private String ldapServer;
    private final static String CONFIG_LDAP_SERVER = "ldap-server";

    // Cache lifetime in seconds
    private int cacheLifetime;
    private final static String CONFIG_CACHE_LIFETIME = "cache-lifetime";
    /**
     * Serves both as the placeholder text and as the real default of the cache-lifetime argument,
     * so an unset lifetime gives 180 seconds, three minutes between refreshes.
     */
    private final static int DEFAULT_CACHE_LIFETIME = 180;

    //declare the pooling management for HTTP connections
    private PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();
    
    //initial connections for HTTPS in the default pool
    private int initialConnections = 5;
    
    //max connections for HTTPS in the default pool
    private int maxConnections = 20;
    
    //connection timeout in milliseconds
    private int connectionTimeout = 10000;

    //LDAP pool handler
    private LDAPConnectionPool ldapConnection = null;

    //Ignore SSL errors
    private boolean ignoreSSLErrors = false;

   //List of protocols
    private static String[] allowedProtocols = null;

    /**
     * Attribute on the cached entry that holds the next refresh time; fetchEntry writes it,
     * getNextUpdateTime reads it, and getNextBatchOfChanges lists it among the changed attributes.
     */
    private static String nextUpdateAttribute = "nextUpdate";

    // For converting the ZULU time that LDAP stores to an Instant object; 
    private static final DateTimeFormatter GeneralizedTimeFormatter
	= DateTimeFormatter.ofPattern("uuuuMMddHHmmss[.SSS]X")
	.withZone(ZoneId.of("UTC"));
    
	/**
	 * allowedProtocols is static, so every construction replaces the one array shared by all
	 * instances with a single TLSv1.2 entry.
	 */
	public MetaDataCacheRetrievalSyncSource()
	{
                allowedProtocols = new String[1];
                allowedProtocols[0] = "TLSv1.2";
	}
	
        
    	/**
    	 * Registers eleven optional, single-occurrence arguments. For the string arguments the
    	 * placeholder is only display text, not a default, so an unset argument yields null from
    	 * getValue in setConfig; only cache-lifetime, an IntegerArgument, carries a real default.
    	 */
    	@Override
	public void defineConfigArguments(final ArgumentParser parser)
	        throws ArgumentException
	{
		// All six locals are reassigned before every addArgument call, so each block stands on its
		// own and depends on no value left over from the block above.
		Character shortIdentifier;
		String longIdentifier;
		boolean required;
		int maxOccurrences;
		String placeholder;
		String description;
		
		shortIdentifier = 's';
		longIdentifier = CONFIG_MTLS_KEYSTORE_CA_LOCATION;
		required = false;
		maxOccurrences = 1;
                placeholder = "/opt/staging/cert/public.cer";
		description = "CA root file location used for MTLS.";
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));

		shortIdentifier = 'p';
		longIdentifier = CONFIG_MTLS_KEYSTORE_PASSWORD;
		required = false;
		maxOccurrences = 1;
                placeholder = "";
		description = "PKCS12 keystore password used for MTLS.";
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));

		shortIdentifier = 'k';
		longIdentifier = CONFIG_MTLS_KEYSTORE_LOCATION;
		required = false;
		maxOccurrences = 1;
                placeholder = "/opt/staging/cert/network.p12";
		description = "PKCS12 keystore file location used for MTLS.";
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));

		shortIdentifier = 'i';
		longIdentifier = CONFIG_IGNORE_SSL_ERRORS;
		required = false;
		maxOccurrences = 1;
                placeholder = "false";
		description = "Ignore SSL errors.";
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));
      

		shortIdentifier = 'b';
 		longIdentifier = CONFIG_BASE_DN;
		required = false;
		maxOccurrences = 1;
		placeholder = "ou=metadataCache,dc=data-holder,dc=com";
		description = "DN of the OU used to cache the various endpoints";	
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));
                
		shortIdentifier = 'e';
 		longIdentifier = CONFIG_ENDPOINT_NAME; //the name of the endpoint
		required = false;
		maxOccurrences = 1;
		placeholder = "cn=GetDataRecipients";
		description = "Object name to store CDR endpoint cache";
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));
                
		shortIdentifier = 'c';
 		longIdentifier = CONFIG_ENDPOINT_CLASS;
		required = false;
		maxOccurrences = 1;
		placeholder = "cachedEndpoint";
		description = "LDAP classname associated with the endpoint CN";
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));

		shortIdentifier = 'a';
                longIdentifier = CONFIG_CACHE_ATTRIBUTE;
		required = false;
		maxOccurrences = 1;
		placeholder = "cachedJSON";
		description = "Attribute name in which JSON data will be cached";
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));
                
		shortIdentifier = 'u';
                longIdentifier = CONFIG_REGISTER_URL;
		required = false;
		maxOccurrences = 1;
		placeholder = "http://mockregister.data-holder.local:6084/cdr-register/v2/banking/data-recipients";
		description = "URL of the CDR Register endpoint that will be cached";
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));
                
                // Configure the LDAP Server Entry
		shortIdentifier = 'd';
                longIdentifier = CONFIG_LDAP_SERVER;
		required = false;
		maxOccurrences = 1;
		placeholder = "pingdirectory";
		description = "Name of the PingDirectory External Server as stored in this DataSync instance";
		parser.addArgument(new StringArgument(shortIdentifier,
		        longIdentifier, required, maxOccurrences, placeholder,
		        description));
                
                // Cache lifetime
                shortIdentifier = 'o';
                longIdentifier = CONFIG_CACHE_LIFETIME;
                required = false;
                maxOccurrences = 1;
                placeholder = Integer.toString(DEFAULT_CACHE_LIFETIME);
                description = "How long this endpoint will be cached for (in seconds)";
                int defaultValue = DEFAULT_CACHE_LIFETIME;
                parser.addArgument(new IntegerArgument(shortIdentifier,
                        longIdentifier, required, maxOccurrences, placeholder,
                        description, defaultValue));
		
	}
        
    
	/**
	 * The server calls this once before any polling; every later method relies on the fields and
	 * pools that setConfig fills in here.
	 */
	@Override
	public void initializeSyncSource(
	        final SyncServerContext serverContext, final SyncSourceConfig config,
	        final ArgumentParser parser) throws EndpointException
{
        serverContext.logMessage(
        LogSeverity.DEBUG,
        "METADATACACHE: Plugin initialization started");
		super.initializeSyncSource(serverContext, config, parser);
		// Must come before setConfig, whose first statement logs through this field.
		this.serverContext = serverContext;

		//Read the configuration and open the LDAP connection pool
		setConfig(parser);
                
        serverContext.logMessage(
                LogSeverity.INFO,
                "METADATACACHE: Plugin initialization complete");
	}
	
	//This section is used to retrieve data from the config settings
	private void setConfig(ArgumentParser parser) throws EndpointException
	{
            serverContext.logMessage(
            LogSeverity.DEBUG,
            "METADATACACHE: Set configuration started");
		//Configuration Name
		StringArgument keystoreRootCAFileLocationArg = (StringArgument) parser
		        .getNamedArgument(CONFIG_MTLS_KEYSTORE_CA_LOCATION);
		// An unset argument leaves null here, stored as is; the three MTLS values are only passed
		// on to fetchFromCDRRegister in fetchEntry.
		keystoreRootCAFileLocation = keystoreRootCAFileLocationArg.getValue();

		//Configuration Name
		StringArgument keystoreFileLocationArg = (StringArgument) parser
		        .getNamedArgument(CONFIG_MTLS_KEYSTORE_LOCATION);
		keystoreFileLocation = keystoreFileLocationArg.getValue();
		
		//Configuration Name
		StringArgument keystorePasswordArg = (StringArgument) parser
		        .getNamedArgument(CONFIG_MTLS_KEYSTORE_PASSWORD);
		keystorePassword = keystorePasswordArg.getValue();

		//Configuration Name
		StringArgument ignoreSSLErrorsArg = (StringArgument) parser
		        .getNamedArgument(CONFIG_IGNORE_SSL_ERRORS);
		// Example: "TRUE" or "true" enables it, while "yes", an unset value or a missing argument
		// object all leave it false; the two null checks cover the last two cases.
		ignoreSSLErrors = ((ignoreSSLErrorsArg!=null) && (ignoreSSLErrorsArg.getValue() != null) && (ignoreSSLErrorsArg.getValue().equalsIgnoreCase("true")));

                
                // Configuration Name
		StringArgument baseDNArg = (StringArgument) parser
                        .getNamedArgument(CONFIG_BASE_DN);
                // baseDN and endpointObjectName are joined with a comma in both
                // getNextBatchOfChanges and getNextUpdateTime, so the record emitted and the entry
                // read back always name the same DN.
                baseDN = baseDNArg.getValue();

		// Configuration Name
		StringArgument endpointObjectNameArg = (StringArgument) parser
                        .getNamedArgument(CONFIG_ENDPOINT_NAME);
                endpointObjectName = endpointObjectNameArg.getValue();

                // Configuration Name
		StringArgument cacheAttributeArg = (StringArgument) parser
                        .getNamedArgument(CONFIG_CACHE_ATTRIBUTE);
                cacheAttribute = cacheAttributeArg.getValue();     
                
                // Configuration Name
		StringArgument endpointClassArg = (StringArgument) parser
                        .getNamedArgument(CONFIG_ENDPOINT_CLASS);
                endpointClass = endpointClassArg.getValue();
                
                // Configuration Name
		StringArgument registerURLArg = (StringArgument) parser
                        .getNamedArgument(CONFIG_REGISTER_URL);
                registerURL = registerURLArg.getValue();
                
                //Configuration LDAP Name stored in the PingDirectory instance where the data will cached
		StringArgument ldapServerArg = (StringArgument) parser
                        .getNamedArgument(CONFIG_LDAP_SERVER);
                // Holds the name of an external server known to the sync server, not a host name;
                // getLDAPExternalServerConnectionPool below resolves it.
                ldapServer = ldapServerArg.getValue();
                
		// Cache lifetime
                IntegerArgument cacheLifetimeArg = (IntegerArgument) parser
                        .getNamedArgument(CONFIG_CACHE_LIFETIME);
                // Unboxes the Integer, which the declared default of 180 keeps non-null. A
                // lifetime of 0 makes fetchEntry write nextUpdate equal to the refresh time, so
                // the next poll with no pending changes already finds it due.
                cacheLifetime = cacheLifetimeArg.getValue();
                
                /*
                * Create ldap connection
                */
                LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
		//set connection options
		connectionOptions.setAbandonOnTimeout(true);
		// Both the connect and the response limit use connectionTimeout, 10000 ms; with
		// abandon-on-timeout set, a request that times out is also abandoned on the server, not
		// just given up locally.
		connectionOptions.setConnectTimeoutMillis(connectionTimeout);
		connectionOptions.setResponseTimeoutMillis(connectionTimeout);
		connectionOptions.setUseKeepAlive(true);
		try {
			// Requests a pool of initialConnections (5) to maxConnections (20) connections; in
			// this class only getNextUpdateTime reads through it.
			ldapConnection = serverContext.getLDAPExternalServerConnectionPool(ldapServer, connectionOptions, initialConnections,
                            maxConnections,true);
		} catch (LDAPException e) {
			// A failed connection fails the initialization, so no poll runs without the pool.
			serverContext.logMessage(LogSeverity.FATAL_ERROR, String.format("METADATACACHE: Unable to connect to external server %s",ldapServer));
			throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, String.format("Unable to connect to external server %s: %s", ldapServer, e.getMessage()));
		}
                
            serverContext.logMessage(
            LogSeverity.INFO,
            "METADATACACHE: Set configuration complete");

        // The HTTP pool already exists from field initialization, so these lines only tune it:
        // connections idle for more than 10000 ms are checked before reuse.
        poolingConnManager.setValidateAfterInactivity(connectionTimeout);
		// All downloads go to the single registerURL, so they share one route, and this per-route
		// cap of 5 applies before the total cap of 20.
		poolingConnManager.setDefaultMaxPerRoute(5);
		poolingConnManager.setMaxTotal(maxConnections);

                
	}
        
		
	@Override
	public void finalizeSyncSource()
	{
		// Releases the pools opened in setConfig when the server takes this source out of service
		ldapConnection.close();
		poolingConnManager.close();
	}

	@Override
	public String getExtensionName()
	{
		return "CDR Register API Plugin";
	}
	
	@Override
	public String[] getExtensionDescription()
	{
		return new String[]
		{
				"CDR Register API Plugin", "Retrieves data from the CDR register, and caches it in PingDirectory."
		};
	}

	/**
	 * Reports the configured register URL as this source's endpoint; this is null if the argument
	 * was left unset.
	 */
	@Override
	public String getCurrentEndpointURL()
	{
            return registerURL;
	}
        
	/**
	 * Returns either an empty list or exactly one MODIFY record; maxToReturn only sets the list's
	 * initial capacity. The server passes the record on to fetchEntry.
	 */
	@Override
        public List<ChangeRecord> getNextBatchOfChanges(final int maxToReturn,
        final AtomicLong numPendingChanges)
        throws EndpointException
{
    serverContext.logMessage(
        LogSeverity.DEBUG,
        "METADATACACHE: getNextBatchOfChanges called");

    List<ChangeRecord> returnChangeRecords = new ArrayList<ChangeRecord> (maxToReturn);

    // While the server still holds unprocessed operations, nothing new is emitted and
    // timeToUpdate, with its LDAP read, is skipped, so a second refresh is not queued while one is
    // pending.
    if (numPendingChanges.intValue() > 0)
    {
        /*
        * If there are still pending changes, this method will process them first.
        * There's nothing to do here, so we'll just move along
        */
        serverContext.logMessage(
            LogSeverity.DEBUG,
            String.format("METADATACACHE getNextBatchOfChanges(): There are still pending tasks=%d",numPendingChanges.intValue()));

        return returnChangeRecords;
    }
    // Each pass through here costs one LDAP read of the cached entry through getNextUpdateTime.
    if (timeToUpdate())
    {
    /*
    * We'll be building a ChangeRecord here
    */
    serverContext.logMessage(
        LogSeverity.MILD_WARNING,
        "METADATACACHE getNextBatchOfChanges(): Cache expired or update forced; initiating update");
            
    /*
    * The idea here is that each cached endpoint has a pseudo-DN (endpointObjectName,baseDN).
    * In order to force a sync operation, all we have to do is create
    * a ChangeRecord (from this function) and pass it to function fetchEntry(). The build block below will create a 
    * properly-formatted ChangeRecord.
    */
    String targetDN = String.format("%s,%s",endpointObjectName,baseDN);
    
    // Example: endpointObjectName cn=GetDataRecipients and baseDN ou=metacdr,dc=example,dc=com
    // give cn=GetDataRecipients,ou=metacdr,dc=example,dc=com. The record is synthetic: nothing
    // changed at the remote end, and the MODIFY type only makes the server fetch and sync that
    // entry.
    ChangeRecord.Builder bldr = new ChangeRecord.Builder(ChangeType.MODIFY, targetDN);
    // Names the JSON attribute and nextUpdate as changed, the two values that fetchEntry replaces
    // on every refresh.
    String[] changeAttributeNames = {cacheAttribute,nextUpdateAttribute};
    bldr.changedAttributes(changeAttributeNames);
    bldr.addProperty("objectClass", endpointClass);
    bldr.changeTime(System.currentTimeMillis());
    ChangeRecord record = bldr.build();
            
    /*
    * We've got a record; we'll just add it in an array to pass to fetchEntry
    */
    returnChangeRecords.add(record);
            
    } 

    serverContext.logMessage(
        LogSeverity.DEBUG,
        String.format("METADATACACHE getNextBatchOfChanges(): returnChangeRecords: %s",returnChangeRecords));

    return returnChangeRecords;

}
      
        /**
         * Uses only the RDN from the record and ignores its change type and attributes; every call
         * makes a fresh download, however recently the cache was filled.
         */
        @Override
	public Entry fetchEntry(final SyncOperation operation)
	        throws EndpointException
        {
    
    serverContext.logMessage(
        LogSeverity.DEBUG,
        String.format("METADATACACHE fetchEntry(): called with operation: %s",operation));

    // Stays null unless the download returns a body; null is the value handed back on failure.
    Entry returnEntry = null;

    // It's in SyncOperation where the ChangeRecord is found
    ChangeRecord record = operation.getChangeRecord();
    
    //Escaped characters in the DN carry a backslash; this strips out every backslash
    //from the RDN before building the entry.
    String targetDN = record.getIdentifiableInfo().getRDNString().replaceAll("\\\\","");
    
    // Use the CDRMetaDataCacheUtils class to actually go fetch the endpoint data from the CDR Register
    String cachedJSON = CDRMetaDataCacheUtils.fetchFromCDRRegister(poolingConnManager,
            serverContext,
            registerURL,
            keystoreFileLocation,
            keystoreRootCAFileLocation,
            keystorePassword,
            ignoreSSLErrors,
            connectionTimeout);

    // Only null from fetchFromCDRRegister counts as failure; any other string is stored unchanged
    // as the cached JSON.
    if(cachedJSON != null)
    {
        //Create the object that will be returned to DSync for imidiate en-caching
        returnEntry = new Entry(targetDN);
        
        //Create the LDAP Class (OCC) info
        returnEntry.addAttribute("objectClass", endpointClass);
        
        //create the LDAP object with the JSON attached
        returnEntry.addAttribute(cacheAttribute, cachedJSON);

        // Calculate new next update time and build Entry
        Instant newNextUpdateTime = Instant.now().plusSeconds(cacheLifetime);
        serverContext.logMessage(
            LogSeverity.DEBUG,
            String.format("METADATACACHE fetchEntry(): Setting next update time to: %s",newNextUpdateTime));
        
        // Example: with the default lifetime of 180, a refresh at 12:00:00 UTC writes 12:03:00 as
        // fourteen digits, a three-digit fraction and Z; polls before then see a positive gap in
        // timeToUpdate and skip.
        returnEntry.addAttribute(nextUpdateAttribute, GeneralizedTimeFormatter.format(newNextUpdateTime));
        serverContext.logMessage(
            LogSeverity.DEBUG,
            String.format("METADATACACHE fetchEntry(): Change entry built: %s",returnEntry));

    }
    else
    {
        // Nothing here writes nextUpdate on this path, so the old, already passed timestamp stays
        // and the next poll without pending changes requests another refresh.
        serverContext.logMessage(
            LogSeverity.FATAL_ERROR,
            "METADATACACHE fetchEntry(): Registry GET failed; unable to build change entry");
    }

    // If the code above fails, returnEntry will still be null, which signals failure to DSync
    return returnEntry;
	}

        // Unused here; only logs the call
        @Override
	public void acknowledgeCompletedOps(
	final java.util.LinkedList<SyncOperation> completedOperations)
	        throws EndpointException
	{
        // Stub method to Acknowledge any completed operations
        serverContext.logMessage(
                LogSeverity.DEBUG,
                "METADATACACHE: acknowledgeCompletedOps called");
	}
	
        // Unused here; only logs the call
 	@Override
	public void setStartpoint(final SetStartpointOptions startpointOptions)
	        throws EndpointException
	{
		// Stub method to Set a marker indicating the latest data that has been processed from the remote endpoint
     serverContext.logMessage(LogSeverity.DEBUG, "METADATACACHE: setStartpoint called");

	}


        // Unused here; only logs the call
	@Override
	public Serializable getStartpoint()
	{
		// Stub method to Get a marker indicating the latest data that has been processed from the remote endpoint
        serverContext.logMessage(LogSeverity.DEBUG, "METADATACACHE: getStartpoint called");

		// Returning null stores no startpoint; the refresh schedule lives only in the nextUpdate
		// attribute of the cached entry.
		return null;
	}
        
        /**
         * Returns the stored nextUpdate instant, Instant.now() when the entry or the attribute is
         * missing, or null when the LDAP read throws LDAPException; timeToUpdate treats both of
         * the last two outcomes as due.
         */
        private Instant getNextUpdateTime()
        {
        try {
            String endpointDN = String.format("%s,%s",endpointObjectName,baseDN);
            // Reads the whole entry through the pool opened in setConfig; a null result means no
            // entry exists at that DN, as before the first refresh has been written.
            SearchResultEntry endpointEntry = ldapConnection.getEntry(endpointDN);
            if (endpointEntry != null)
            {
                serverContext.logMessage(
                    LogSeverity.DEBUG,
                    String.format("METADATACACHE getNextUpdateTime(): Retrieved %s endpoint OU",endpointDN));

                if (endpointEntry.hasAttribute(nextUpdateAttribute))
                {
                    serverContext.logMessage(
                        LogSeverity.DEBUG,
                        String.format("METADATACACHE getNextUpdateTime(): %s attribute found in %s",nextUpdateAttribute, endpointDN));

                    // Takes the first value if the attribute holds more than one.
                    String nextUpdateString = endpointEntry.getAttribute(nextUpdateAttribute).getValue();
                    // The optional [.SSS] section lets both the fractional values written by
                    // fetchEntry and whole-second values parse; X reads the trailing Z or a
                    // numeric offset.
                    OffsetDateTime odt = OffsetDateTime.parse(nextUpdateString, GeneralizedTimeFormatter);
                    Instant nextUpdate = odt.toInstant();
                    return nextUpdate;
                }
                else
                {
            serverContext.logMessage(
                        LogSeverity.MILD_WARNING,
                        String.format("METADATACACHE getNextUpdateTime(): %s attribute NOT found in %s. Defaulting to now.",nextUpdateAttribute, endpointDN));
                        // Returning the current time makes the gap in timeToUpdate zero or
                        // negative, which counts as due.
                        return Instant.now();
                }
            }
            else
            {
                serverContext.logMessage(
                        LogSeverity.MILD_WARNING,
                        String.format("METADATACACHE getNextUpdateTime(): Unable to retrieve %s endpoint OU. Defaulting to now.",endpointDN));
                        return Instant.now();
            }
            
        }
        catch (LDAPException e)
        {
			serverContext.logMessage(LogSeverity.FATAL_ERROR, String.format("METADATACACHE getNextUpdateTime(): Unable to connect to external server %s",ldapServer));
            // Only LDAPException is handled here; timeToUpdate turns this null return into its
            // fallback update.
            return null;
        }
        }
        /**
         * Returns true unless nextUpdate lies at least one whole second in the future.
         */
        private boolean timeToUpdate()
        {
            Instant now = Instant.now();
            Instant nextUpdateAt = getNextUpdateTime();
            
    serverContext.logMessage(
                LogSeverity.DEBUG,
                String.format("METADATACACHE timeToUpdate(): now=%s",now));

    serverContext.logMessage(
                LogSeverity.DEBUG,
                String.format("METADATACACHE timeToUpdate(): nextUpdateAt=%s",nextUpdateAt));

            if(nextUpdateAt != null)
            {
                //nextUpdateAt != null, so we have a valid value for the nextUpdate attribute.
                //if the time now is greater than the time at which we should update, then the
                //cache has expired
                long secondsToUpdate = Duration.between(now, nextUpdateAt).toSeconds();
    serverContext.logMessage(
                    LogSeverity.INFO,
                    String.format("METADATACACHE timeToUpdate(): Next update in %s seconds",secondsToUpdate));

                // Duration.toSeconds rounds toward negative infinity: nextUpdate 150.4 s ahead
                // gives 150 and skips, 0.4 s ahead gives 0 and updates, and 2 s in the past gives
                // -2 and updates.
                if(secondsToUpdate > 0)
                {
    serverContext.logMessage(
                        LogSeverity.INFO,
                        String.format("METADATACACHE timeToUpdate(): Update for %s is not yet due",endpointObjectName));
                    return false;
                }
            }
            else
            {
    // A null nextUpdateAt comes only from an LDAPException in getNextUpdateTime; the method still
    // falls through to true, so each idle poll during such a failure requests a refresh.
    serverContext.logMessage(
                    LogSeverity.SEVERE_WARNING,
                    "METADATACACHE timeToUpdate(): nextUpdate time not found in PingDirectory; attempting update as a fallback option. THIS MAY CAUSE YOU TO SPAM THE CDR REGISTER.");
            }

    serverContext.logMessage(
                LogSeverity.DEBUG,
                "METADATACACHE timeToUpdate(): timeToUpdate=true");

            // Reached when the gap is zero or negative, or when nextUpdateAt was null.
            return true;
        }        
}
