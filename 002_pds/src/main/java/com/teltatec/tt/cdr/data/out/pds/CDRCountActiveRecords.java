/*
 * Builds a sync source that, each time it is polled with nothing pending, counts distinct active
 * consent subjects and distinct recipient organisations, and emits the two totals as one MODIFY
 * change record for a counter entry. It reads a cached JSON list of software products from a
 * directory entry. For each product marked ACTIVE, it searches consent entries whose audience
 * equals a configured prefix plus a name-based UUID of the product id. initializeSyncSource must
 * run first, because setConfig reads the arguments and opens the LDAP pool that every search
 * shares. finalizeSyncSource closes that pool, and the startpoint and acknowledgement methods keep
 * no state, so every poll recounts from scratch.
 */
package com.teltatec.tt.cdr.data.out.pds;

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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CDRCountActiveRecords extends SyncSource
{
	 /**
	  * Null until initializeSyncSource stores it, and every method logs through it, so no other
	  * method can be called before initialization.
	  */
	 private SyncServerContext serverContext;
	    
	    /**
	     * Optional argument, so this can be null; it is handed unchanged to the external server
	     * pool lookup in setConfig.
	     */
	    private String ldapServer;
	    private static final String CONFIG_LDAP_SERVER = "ldap-server";
	    
	    /**
	     * Entry whose cachedJSON attribute holds the software product list read on each poll.
	     */
	    private String metadataCacheSoftwareProductObjectDN;
	    private static final String CONFIG_SPCACHE_OBJECT_DN = "software-product-cache-object-dn";
	    
	    /**
	     * Target DN of the single MODIFY record that carries both counts.
	     */
	    private String counterObjectDN;
	    private static final String CONFIG_COUNTER_OBJECT_DN = "counter-object-dn";
	    
	    /**
	     * Search base for consent entries; the subordinate-subtree scope used in getConsentRecords
	     * leaves this entry itself out.
	     */
	    private String consentStorageBaseDN;
	    private static final String CONFIG_CONSENT_STORAGE_BASEDN = "consent-storage-basedn";
	    
	    /**
	     * Comma-separated, and each part gets its own search per active product, so "dcr-,abc-"
	     * gives two searches. Parts are not trimmed, so a space after a comma stays in the prefix.
	     */
	    private String clientIdPrefix;
	    private static final String CONFIG_CLIENTID_PREFIX = "clientid-prefix";
	    	    	    	    
	    /**
	     * Configured at the end of setConfig and closed in finalizeSyncSource.
	     */
	    private PoolingHttpClientConnectionManager poolingConnManager = 
	    		new PoolingHttpClientConnectionManager();
	    
	    /**
	     * Initial and maximum sizes of the LDAP pool; maxConnections also caps the total of the
	     * HTTP pool.
	     */
	    private int initialConnections = 5;
	    private int maxConnections = 20;
	    /**
	     * Milliseconds, used for the LDAP connect and response timeouts and for the HTTP
	     * validate-after-inactivity period.
	     */
	    private int connectionTimeout = 10000;
	    
	    /**
	     * Shared by getNextBatchOfChanges and getConsentRecords; it is only set when setConfig
	     * obtains the pool.
	     */
	    private LDAPConnectionPool ldapConnection = null;
	    
	    private static String[] allowedProtocols = null;
	  
	    public CDRCountActiveRecords()
	    {
	    	this.allowedProtocols = new String[1];
	    	this.allowedProtocols[0] = "TLSv1.2";
	    }
	    
	    /**
	     * Registers five single-occurrence string arguments, of which only ldap-server is
	     * optional. setConfig reads them back by these long identifiers, so the constants must
	     * stay identical in both places.
	     */
	    public void defineConfigArguments(final ArgumentParser parser) throws ArgumentException
	    {
	        final Character shortIdentifier_d = 'd';
	        final String longIdentifier_d = CONFIG_LDAP_SERVER;
	        final boolean required_d = false;
	        final int maxOccurrences_d = 1;
	        // A placeholder only names the value in usage text; it does not supply a default, so
	        // an omitted ldap-server stays null.
	        final String placeholder_d = "pingdirectory";
	        final String description_d = "Name of the PingDirectory External Server as stored in this DataSync instance";
	        parser.addArgument(new StringArgument(shortIdentifier_d, longIdentifier_d, required_d, maxOccurrences_d, placeholder_d, description_d));
	        
			final Character shortIdentifier_f = 'f';
	        final String longIdentifier_f = CONFIG_CONSENT_STORAGE_BASEDN;
	        final boolean required_f = true;
	        final int maxOccurrences_f = 1;
	        final String placeholder_f = null;
	        final String description_f = "Consent storage base DN";
	        parser.addArgument(new StringArgument(shortIdentifier_f, longIdentifier_f, required_f, maxOccurrences_f, placeholder_f, description_f));
	        
			final Character shortIdentifier_s = 's';
	        final String longIdentifier_s = CONFIG_SPCACHE_OBJECT_DN;
	        final boolean required_s = true;
	        final int maxOccurrences_s = 1;
	        final String placeholder_s = null;
	        final String description_s = "Software Product Cache Object DN";
	        parser.addArgument(new StringArgument(shortIdentifier_s, longIdentifier_s, required_s, maxOccurrences_s, placeholder_s, description_s));
	        
			final Character shortIdentifier_c = 'c';
	        final String longIdentifier_c = CONFIG_COUNTER_OBJECT_DN;
	        final boolean required_c = true;
	        final int maxOccurrences_c = 1;
	        final String placeholder_c = null;
	        final String description_c = "CDR Counter Object DN";
	        parser.addArgument(new StringArgument(shortIdentifier_c, longIdentifier_c, required_c, maxOccurrences_c, placeholder_c, description_c));
	        
			final Character shortIdentifier_g = 'g';
	        final String longIdentifier_g = CONFIG_CLIENTID_PREFIX;
	        final boolean required_g = true;
	        final int maxOccurrences_g = 1;
	        final String placeholder_g = "dcr-";
	        final String description_g = "Client ID Prefix";
	        parser.addArgument(new StringArgument(shortIdentifier_g, longIdentifier_g, required_g, maxOccurrences_g, placeholder_g, description_g));

	    }
	    
	    /**
	     * The context must be stored before setConfig, which logs through this.serverContext. An
	     * EndpointException from setConfig propagates and aborts initialization.
	     */
	    @Override
	    public void initializeSyncSource(
	            final SyncServerContext serverContext,
	            final SyncSourceConfig config,
	            final ArgumentParser parser) throws EndpointException
	    {
	        serverContext.logMessage(LogSeverity.DEBUG, "CDRCOUNTER: Plugin initialization started");
	        super.initializeSyncSource(serverContext, config, parser);
	        this.serverContext = serverContext;
	        
	        setConfig(parser);
	        serverContext.logMessage(LogSeverity.INFO, "CDRCOUNTER: Plugin initialization complete");	                
	    }

	    private void setConfig(final ArgumentParser parser) throws EndpointException
	    {
	        this.serverContext.logMessage(LogSeverity.DEBUG, "CDRCOUNTER: Set configuration started");
	        
	        // The four required arguments always have a value here; only the ldap-server value can
	        // be null.
	        StringArgument clientIdPrefixArg = (StringArgument)parser.getNamedArgument(CONFIG_CLIENTID_PREFIX);
	        this.clientIdPrefix = clientIdPrefixArg.getValue();
	          
	        StringArgument consentStorageBaseDNArg = (StringArgument)parser.getNamedArgument(CONFIG_CONSENT_STORAGE_BASEDN);
	        this.consentStorageBaseDN = consentStorageBaseDNArg.getValue();
	        
	        StringArgument counterObjectDNArg = (StringArgument)parser.getNamedArgument(CONFIG_COUNTER_OBJECT_DN);
	        this.counterObjectDN = counterObjectDNArg.getValue();
	        
	        StringArgument softwareProductCacheObjectDNArg = (StringArgument)parser.getNamedArgument(CONFIG_SPCACHE_OBJECT_DN);
	        this.metadataCacheSoftwareProductObjectDN = softwareProductCacheObjectDNArg.getValue();
	        
	        StringArgument ldapServerArg = (StringArgument)parser.getNamedArgument(CONFIG_LDAP_SERVER);
	        this.ldapServer = ldapServerArg.getValue();

	        // With abandon-on-timeout, a request still unanswered after 10000 ms is abandoned
	        // rather than left holding a pooled connection; keep-alive is enabled on the sockets.
	        LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions(); 
	        connectionOptions.setAbandonOnTimeout(true);
	        connectionOptions.setConnectTimeoutMillis(this.connectionTimeout);
	        connectionOptions.setResponseTimeoutMillis(this.connectionTimeout);
	        connectionOptions.setUseKeepAlive(true);
	        
	        try
	        {
	        	// A failed connection fails the initialization, so no poll runs without the pool.
	        	this.ldapConnection = this.serverContext.getLDAPExternalServerConnectionPool(this.ldapServer, connectionOptions, this.initialConnections, this.maxConnections, true);	        	
	        }
	        catch(LDAPException e)
	        {
	    		serverContext.logMessage(
	    				LogSeverity.FATAL_ERROR, 
	    				String.format("CDRCOUNTER: Unable to connect to external server %s",this.ldapServer));
	    		// The LDAP error text is kept in the thrown exception, while the log line only
	    		// names the server.
	    		throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, String.format("Unable to connect to external server %s: %s", this.ldapServer, e.getMessage()));
	        }
	        
	        this.serverContext.logMessage(LogSeverity.INFO, "CDRCOUNTER: Set configuration complete");
	        
	        // HTTP connections idle longer than connectionTimeout are revalidated before reuse;
	        // the limits are 5 per route and maxConnections (20) in total.
	        poolingConnManager.setValidateAfterInactivity(this.connectionTimeout);
	        poolingConnManager.setDefaultMaxPerRoute(5);
	        poolingConnManager.setMaxTotal(this.maxConnections);
	    }
	    
		@Override
		public void finalizeSyncSource()
		{
			// Releases the pools opened in setConfig when the server takes this source out of service
			this.ldapConnection.close();
			poolingConnManager.close();
		}

		@Override
		public String getExtensionName() 
		{
			return "CDR MetaDataCache Cleanup";
		}

		@Override
		public String[] getExtensionDescription() {
			return new String[] {"CDR Active Record Counter", "Records number of unique active participants."};
		}

		@Override
		public String getCurrentEndpointURL() 
		{
			return "cdrcounter";
		}

		/**
		 * Returns an empty list while earlier changes are pending or when the cache entry cannot
		 * be read or lacks cachedJSON. Throws when cachedJSON is blank or yields no
		 * softwareProducts array. Otherwise it returns exactly one record, even when every count
		 * is zero, and maxChanges only sizes the list.
		 */
		@Override
		public List<ChangeRecord> getNextBatchOfChanges(int maxChanges, AtomicLong numStillPending) throws EndpointException 
		{
			serverContext.logMessage(LogSeverity.DEBUG, "CDRCOUNTER: getNextBatchOfChanges called");
			List<ChangeRecord> returnChangeRecords = new ArrayList<ChangeRecord>(maxChanges);
			
			// A new counter record is only built once numStillPending has dropped to zero, so
			// records are not queued behind an unfinished one.
			if(numStillPending.intValue() > 0) 
			{
				// still processing last change set
				serverContext.logMessage(LogSeverity.DEBUG, 
						String.format("CDRCOUNTER: getNextBatchOfChanges(): There are still pending tasks=%d", numStillPending.intValue()));
				return returnChangeRecords;
			}
			else
			{
				serverContext.logMessage(LogSeverity.MILD_WARNING,
					"CDRCOUNTER: getNextBatchOfChanges(): Cache expired or update forced; initiating update");
			}
				
			SearchResultEntry endpointEntry = null;
						
			try {
					// Only cachedJSON is requested; getEntry returns null for a missing entry, and
					// the check below treats that like a missing attribute.
					endpointEntry = this.ldapConnection.getEntry(this.metadataCacheSoftwareProductObjectDN, new String[] {"cachedJSON"});
			} catch (LDAPException e1) {
					serverContext.logMessage(LogSeverity.SEVERE_ERROR, "CDRCOUNTER: error when loading metadata cache entry");
					return returnChangeRecords;
			}
				
			if( (endpointEntry == null) || (!endpointEntry.hasAttribute("cachedJSON")) )
			{
				serverContext.logMessage(LogSeverity.SEVERE_WARNING, "CDRCOUNTER: metadata cache entry not ready");
				return returnChangeRecords;					
			}
			
			String cachedJSON = endpointEntry.getAttributeValue("cachedJSON");
			// These sets deduplicate across all products and prefixes: a subject with consents for
			// three products counts once, and the same ADR_ORG_ID seen twice counts once.
			Set<String> uniqueActiveUsers = new HashSet<String>();
			Set<String> uniqueActiveRecipients = new HashSet<String>();
			
			// A blank or whitespace-only value is thrown as an error, unlike a missing attribute,
			// which only yields an empty batch.
			if(cachedJSON == null || cachedJSON.trim().equals(""))
			{
				throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, "Unable to retrieve software product metadata");
			}

			JSONArray softwareProducts = getSoftwareProductsFromJSON(cachedJSON);
			
			if(softwareProducts == null)
			{
				throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, "Software product response is null");				
			}
		
			// The counts are gathered over every active software product in this loop; one MODIFY
			// record with the totals is added after it.
			for(int count = 0; count < softwareProducts.length(); count++)
			{	
				JSONObject currentObject = null; 
				try
				{
					// A non-object array element is logged and skipped without stopping the count.
					currentObject = softwareProducts.getJSONObject(count);
				}
				catch(JSONException e)
				{
					serverContext.logMessage(LogSeverity.SEVERE_ERROR,
							String.format("CDRCOUNTER: getNextBatchOfChanges(): expecting JSONObject type for softwareProducts item", cachedJSON));
					continue;
				}
				
				String softwareProductId = getJSONString(currentObject,"softwareProductId");
				String softwareProductStatus = getJSONString(currentObject,"softwareProductStatus");
				
				// The status match ignores case, so "Active" passes. getJSONString returns null
				// for a missing key, so a product without an id or a status is skipped.
				if(softwareProductId == null || softwareProductStatus == null || !softwareProductStatus.equalsIgnoreCase("ACTIVE"))
				{
					serverContext.logMessage(LogSeverity.DEBUG,
							String.format("CDRCOUNTER: getNextBatchOfChanges(): software product not active: " + softwareProductId, cachedJSON));
					continue;
				}
						
				for(String clientPrefix : this.clientIdPrefix.split(","))
				{
					// With prefix "dcr-" and product id "sp1", the audience searched is "dcr-"
					// followed by the UUID derived from "sp1".
					SearchResult consentRecords = getConsentRecords(clientPrefix,softwareProductId);
						
					// Null means the id was unusable or the search failed. That prefix is skipped
					// and counting goes on, so a failed search lowers the totals instead of
					// failing the batch.
					if(consentRecords == null)
					{
						continue;
					}
						
					for(SearchResultEntry currentEntry : consentRecords.getSearchEntries())
					{
						String userId = currentEntry.getAttributeValue("ping-consent-subject");
							
						// The subject is added before the consent data is checked, so an entry
						// with a subject but missing or unparsable data still counts as a user,
						// though not as a recipient.
						if(userId != null && !userId.equals(""))
						{
							uniqueActiveUsers.add(userId);
						}
							
						String consentData = currentEntry.getAttributeValue("ping-consent-data");
							
						if(consentData == null || consentData.equals(""))
						{
							continue;
						}
							
						JSONObject consentDataObj = null;
							
						try 
						{
							consentDataObj = new JSONObject(consentData);	
						} 
						catch (JSONException e) 
						{
							serverContext.logMessage(LogSeverity.SEVERE_ERROR,
									String.format("CDRCOUNTER: getNextBatchOfChanges(): consent data cannot be parsed to JSON: " + currentEntry.getDN(), cachedJSON));
							continue;
						}
							
						JSONArray adrOrgIdArray = getJSONArray(consentDataObj,"ADR_ORG_ID");
							
						// Only a one-element array contributes: ["org1"] adds org1, while [] or
						// ["org1","org2"] is logged and skipped.
						if(adrOrgIdArray == null || adrOrgIdArray.length() != 1)
						{
							serverContext.logMessage(LogSeverity.SEVERE_ERROR,
									String.format("CDRCOUNTER: getNextBatchOfChanges(): Could not get ADR_ORG_ID json array: " + currentEntry.getDN(), cachedJSON));
							continue;
						}
							
						try 
						{
							// getString throws when the element is not a string, which lands in
							// the catch below.
							String adrOrgId = adrOrgIdArray.getString(0);
							uniqueActiveRecipients.add(adrOrgId);
						} catch (JSONException e) 
						{
							serverContext.logMessage(LogSeverity.SEVERE_ERROR,
									String.format("CDRCOUNTER: getNextBatchOfChanges(): issue getting value from ADR_ORG_ID json array: " + currentEntry.getDN(), cachedJSON));
							continue;
						}
					}
				}
			}
					
			// Set sizes become decimal strings because record properties and entry attribute
			// values are strings here. No active products gives "0" and "0", which are still sent.
			String activeUserCount = String.valueOf(uniqueActiveUsers.size());
			String activeRecipientCount = String.valueOf(uniqueActiveRecipients.size());
					
			serverContext.logMessage(LogSeverity.INFO, 
					String.format("CDRCOUNTER: ACTIVE USER COUNT=%s, ACTIVE RECIPIENT COUNT=%s",
							activeUserCount,activeRecipientCount));
					
			addModifyChangeRecord(returnChangeRecords, activeUserCount, activeRecipientCount);

			return returnChangeRecords;
		}

		@Override
		public Entry fetchEntry(SyncOperation operation) throws EndpointException {
	        serverContext.logMessage(LogSeverity.DEBUG, String.format("CDRCOUNTER: fetchEntry(): called with operation: %s", operation));
	        // No server is contacted: the entry handed back is the destination entry the operation
	        // already carries.
	        return operation.getDestinationEntryBeforeChange();
		}

		@Override
		public void acknowledgeCompletedOps(LinkedList<SyncOperation> completedOps) throws EndpointException {
			// Nothing to record: no position is tracked, because each poll recomputes the counts.
			serverContext.logMessage(LogSeverity.DEBUG, "CDRCOUNTER: acknowledgeCompletedOps called");
		}

		@Override
		public void setStartpoint(SetStartpointOptions options) throws EndpointException {
			serverContext.logMessage(LogSeverity.DEBUG, "CDRCOUNTER: setStartpoint called");
		}

		@Override
		public Serializable getStartpoint() {
			// Null because there is no resumable position; setStartpoint likewise only logs.
			serverContext.logMessage(LogSeverity.DEBUG, "CDRCOUNTER: getStartpoint called");
			return null;
		}
		
		/**
		 * Puts the two counts on the record twice, as properties and as attributes of a full entry
		 * with objectClass cdrCounterAux at counterObjectDN. It names both counter attributes as
		 * the changed ones and stamps the current time.
		 */
		private void addModifyChangeRecord(List<ChangeRecord> returnChangeRecords, String activeUserCount, String activeRecipientCount)
		{
			final ChangeRecord.Builder bldr = new ChangeRecord.Builder(ChangeType.MODIFY, this.counterObjectDN);
			bldr.addProperty("objectClass","cdrCounterAux");
			bldr.addProperty("cdrCounterActiveUserCount", activeUserCount);
			bldr.addProperty("cdrCounterActiveRecipientCount", activeRecipientCount);

	        final Attribute objectClass = new Attribute("objectClass", "cdrCounterAux");
	        Entry fullEntry = new Entry(this.counterObjectDN,objectClass);
	        fullEntry.addAttribute("cdrCounterActiveUserCount",activeUserCount);
	        fullEntry.addAttribute("cdrCounterActiveRecipientCount",activeRecipientCount);
			bldr.changeTime(System.currentTimeMillis());
			bldr.fullEntry(fullEntry);
			bldr.changedAttributes(new String[] {"cdrCounterActiveUserCount","cdrCounterActiveRecipientCount"});
			final ChangeRecord record = bldr.build();
			returnChangeRecords.add(record);
			
			serverContext.logMessage(LogSeverity.DEBUG, 
					String.format("CDRCOUNTER: getNextBatchOfChanges(): addModifyClientChangeRecord: %s", returnChangeRecords));
		}
		
		/**
		 * Returns null for a null id or a failed search; otherwise every entry below the consent
		 * base whose audience equals the derived client id, with the three consent attributes.
		 */
		private SearchResult getConsentRecords(String prefix, String softwareId)
		{
			if(softwareId == null)
			{
				return null;
			}
			
			// client id is the prefix followed by a name-based UUID of the software product id
			String clientIdFromSoftwareObject = softwareId != null ? prefix + UUID.nameUUIDFromBytes(softwareId.getBytes()) : null;
			
			if(clientIdFromSoftwareObject == null || clientIdFromSoftwareObject.trim().equals(""))
			{
				return null;
			}
			
			// Equality filter, for example (ping-consent-audience=dcr-<uuid>).
			final String filter = String.format("(ping-consent-audience=%s)",clientIdFromSoftwareObject);
			
			SearchResult results = null;
			
			try
			{
				// SUBORDINATE_SUBTREE matches entries below the base but not the base entry
				// itself.
				results = this.ldapConnection.search(
						this.consentStorageBaseDN,SearchScope.SUBORDINATE_SUBTREE,filter,
						new String[] {"ping-consent-audience","ping-consent-data","ping-consent-subject"});
			}
			catch(LDAPSearchException e)
			{
				this.serverContext.logMessage(LogSeverity.SEVERE_ERROR,
						"CDRCOUNTER: getNextBatchOfChanges(): unable to query for consent records");
				return null;
			}
			
			return results;
		}
		
	    /**
	     * Returns null when the key is absent or its value cannot be read as a string, so callers
	     * test for null instead of catching.
	     */
	    private String getJSONString(JSONObject jsonObj, String claim)
	    {	
			String val;
			
			try 
			{
				val = jsonObj.getString(claim);
			} 
			catch (JSONException e) 
			{
				val = null;
			}
			
			return val;
	    }
	    
	    /**
	     * Same contract as getJSONString: null when the key is missing or its value is not a JSON
	     * array.
	     */
	    private JSONArray getJSONArray(JSONObject jsonObj, String claim)
	    {	
	    	JSONArray val;
			
			try 
			{
				val = jsonObj.getJSONArray(claim);
			} 
			catch (JSONException e) 
			{
				val = null;
			}
			
			return val;
	    }

	    /**
	     * Each failure, whether unparsable text, no softwareProducts member or a non-array member,
	     * is logged and returns null, which getNextBatchOfChanges then throws as an
	     * EndpointException.
	     */
	    private JSONArray getSoftwareProductsFromJSON(String cachedJSON)
	    {
			JSONObject cachedJSONObj = null;
			try
			{
				cachedJSONObj = new JSONObject(cachedJSON);
			}
			catch(JSONException e)
			{
				serverContext.logMessage(LogSeverity.SEVERE_ERROR,
						String.format("CDRCOUNTER: getNextBatchOfChanges(): Failed to parse cachedJSON: %s, %s", cachedJSON, e.getMessage()));
				return null;
			}
			
			if(!cachedJSONObj.has("softwareProducts"))
			{
				serverContext.logMessage(LogSeverity.SEVERE_ERROR,
						String.format("CDRCOUNTER: getNextBatchOfChanges(): cachedJSON missing softwareProducts member: %s", cachedJSON));
				return null;
			}
			
			JSONArray softwareProducts = null;
			
			try
			{
				softwareProducts = cachedJSONObj.getJSONArray("softwareProducts");
			}
			catch(JSONException e)
			{
				serverContext.logMessage(LogSeverity.SEVERE_ERROR,
						String.format("CDRCOUNTER: getNextBatchOfChanges(): expecting JSONArray type for softwareProducts", cachedJSON));
				return null;
			}
			
			return softwareProducts;
	    }

}
