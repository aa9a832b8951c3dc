/*
 * Exercises three sync sources against a freshly started in-memory LDAP directory and HTTP
 * register, both on free ports and recreated for every test. One source caches register JSON in
 * the directory, one deletes removed clients with their consents, and one writes counts.
 * settings() loads the shared sync configuration and rewires the register address and directory
 * port to these servers. syncServer keeps only the sources a test names and builds the server from
 * them. Tests then call pollOnce or fetch a batch of changes, and read entries back to check what
 * was written or deleted.
 */
package com.teltatec.tt.cdr.data.out.pds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.teltatec.stubs.Http;
import com.teltatec.stubs.external.Directory;
import com.teltatec.stubs.external.Register;
import com.teltatec.stubs.sync.SyncServer;
import com.unboundid.directory.sdk.sync.types.ChangeRecord;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.util.args.ArgumentException;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SyncSourcesTest {
    /**
     * Entry written by the status-cache source; the counter source needs it before it writes
     * anything, as counterWaitsForTheCacheEntry shows.
     */
    private static final String CACHE_DN = "cn=GetSoftwareProductsStatus,ou=metadataCache,dc=data-holder,dc=com";
    private static final String COUNTER_DN = "cn=CDRCounter,ou=counters,dc=data-holder,dc=com";
    private static final String CLIENTS = "ou=clients,dc=data-holder,dc=com";
    private static final String REMOVED_CLIENT = "pf-oauth-client-id=dcr-c321f110-adbd-36e2-ad2b-12a912358e43," + CLIENTS;

    /**
     * Both fields are replaced before every test, so a register stopped by one test or entries
     * deleted by another do not carry over.
     */
    private InMemoryDirectoryServer directory;
    private Server register;

    @BeforeEach
    void startOutsideWorld() throws Exception {
        // Port 0 lets the server pick a free port; settings() reads the real one back with
        // getListenPort.
        directory = Directory.start(0, "dc=data-holder,dc=com", "stubs/conf/directory.ldif");
        register = Register.start(0, Http.readJson("stubs/conf/register.json"));
    }

    @AfterEach
    void stopOutsideWorld() throws Exception {
        register.stop();
        directory.shutDown(true);
    }

    /** stubs/conf/sync.json pointed at this test's directory and register. */
    private JSONObject settings() throws Exception {
        String text = Http.readJson("stubs/conf/sync.json").toString().replace("localhost:8101", "localhost:" + Http.port(register));
        JSONObject settings = new JSONObject(text);
        // The directory port is a number under externalServers.pingdirectory, so it is set
        // directly rather than by text replacement.
        settings.getJSONObject("externalServers").getJSONObject("pingdirectory").put("port", directory.getListenPort());
        return settings;
    }

    /** The sync stand-in with only the named sources of the settings. */
    private SyncServer syncServer(JSONObject settings, String... sourceNames) throws Exception {
        JSONArray sources = new JSONArray();
        // Keeps sources in their original order; a name with no matching source is ignored, and a
        // name given twice still keeps that source once.
        for (Object source : settings.getJSONArray("syncSources")) {
            if (List.of(sourceNames).contains(((JSONObject) source).getString("name"))) {
                sources.put(source);
            }
        }
        // Overwrites syncSources in the object passed in, so that object no longer holds the full
        // list afterwards.
        settings.put("syncSources", sources);
        return new SyncServer(settings);
    }

    private SyncServer syncServer(String... sourceNames) throws Exception {
        return syncServer(settings(), sourceNames);
    }

    /**
     * getEntry returns null when no such entry exists, which the tests use to check deletions and
     * writes that must not happen.
     */
    private Entry entry(String dn) throws Exception {
        return directory.getEntry(dn);
    }

    @Test
    void retrievalCachesRegisterJsonWithNextUpdate() throws Exception {
        syncServer("software-products-status-cache").pollOnce();

        Entry cached = entry(CACHE_DN);
        JSONObject json = new JSONObject(cached.getAttributeValue("cachedJSON"));
        // The fourth product in the register data has status REMOVED, so finding it here shows the
        // register content reached the cache.
        assertEquals("REMOVED", json.getJSONArray("softwareProducts").getJSONObject(3).getString("softwareProductStatus"));
        // nextUpdate is a UTC generalized time with milliseconds, e.g. 20200101000000.000Z as used
        // in the next test.
        Instant nextUpdate = DateTimeFormatter.ofPattern("uuuuMMddHHmmss.SSSX").withZone(ZoneOffset.UTC)
                .parse(cached.getAttributeValue("nextUpdate"), Instant::from);
        long seconds = Duration.between(Instant.now(), nextUpdate).toSeconds();
        // The source schedules the next fetch 180 seconds after the poll; the lower bound of 170
        // allows for time spent between writing the entry and this check.
        assertTrue(seconds > 170 && seconds <= 180, "next update in " + seconds + " s");
    }

    @Test
    void retrievalWaitsUntilNextUpdateIsDue() throws Exception {
        SyncServer server = syncServer("software-products-status-cache");
        server.pollOnce();
        directory.modify(CACHE_DN, new Modification(ModificationType.REPLACE, "cachedJSON", "stale"));

        // nextUpdate is still about three minutes ahead, so this poll must leave the planted value
        // stale in place.
        server.pollOnce();
        assertEquals("stale", entry(CACHE_DN).getAttributeValue("cachedJSON"));

        // A nextUpdate in the past makes the entry due, so the next poll fetches from the register
        // again and replaces stale.
        directory.modify(CACHE_DN, new Modification(ModificationType.REPLACE, "nextUpdate", "20200101000000.000Z"));
        server.pollOnce();
        assertTrue(entry(CACHE_DN).getAttributeValue("cachedJSON").contains("softwareProducts"));
    }

    @Test
    void retrievalWritesNothingWhenRegisterFails() throws Exception {
        SyncServer server = syncServer("software-products-status-cache");
        // With the register down the fetch fails, and the source must not create the cache entry
        // at all.
        register.stop();
        server.pollOnce();
        assertNull(entry(CACHE_DN));
    }

    @Test
    void retrievalEmitsNothingWhileOperationsArePending() throws Exception {
        SyncServer server = syncServer("software-products-status-cache");
        // Runs before any poll; with the pending-operations count at 1 the source must return an
        // empty batch, in contrast to the count of 0 used in the counter test.
        assertTrue(server.getSyncSource("software-products-status-cache").getNextBatchOfChanges(10, new AtomicLong(1)).isEmpty());
    }

    @Test
    void cleanupDeletesRemovedClientsAndTheirConsents() throws Exception {
        syncServer("removed-clients-cleanup").pollOnce();

        // The removed client and its consents c5 and c6 must be gone, while the other client and
        // consent c4 stay.
        assertNull(entry(REMOVED_CLIENT));
        assertNull(entry("ping-consent-id=c5,ou=consents,dc=data-holder,dc=com"));
        assertNull(entry("ping-consent-id=c6,ou=consents,dc=data-holder,dc=com"));
        assertNotNull(entry("pf-oauth-client-id=dcr-32052b71-4f78-343b-9671-26e7dbce1e82," + CLIENTS));
        assertNotNull(entry("ping-consent-id=c4,ou=consents,dc=data-holder,dc=com"));
    }

    @Test
    void cleanupDeletesNothingWhenRegisterIsNotOk() throws Exception {
        JSONObject settings = settings();
        // Index 2 must be removed-clients-cleanup, or syncServer filters the edited source out;
        // the unknown path makes the register fail, and nothing may be deleted.
        settings.getJSONArray("syncSources").getJSONObject(2).getJSONObject("arguments")
                .put("register-endpoint-url", "http://localhost:" + Http.port(register) + "/cdr-register/v1/unknown");
        syncServer(settings, "removed-clients-cleanup").pollOnce();
        assertNotNull(entry(REMOVED_CLIENT));
    }

    @Test
    void counterCountsUniqueActiveUsersAndRecipients() throws Exception {
        // The cache source is included because the counter waits for its entry; one poll is enough
        // for both to write.
        SyncServer server = syncServer("software-products-status-cache", "active-records-counter");
        server.pollOnce();

        Entry counter = entry(COUNTER_DN);
        // Both counts are 2 for the data seeded from directory.ldif.
        assertEquals("2", counter.getAttributeValue("cdrCounterActiveUserCount"));
        assertEquals("2", counter.getAttributeValue("cdrCounterActiveRecipientCount"));
        // With no operations pending the source emits exactly one change record, whose full entry
        // carries the same counts as the written counter.
        List<ChangeRecord> records = server.getSyncSource("active-records-counter").getNextBatchOfChanges(100, new AtomicLong(0));
        assertEquals(1, records.size());
        assertEquals("2", records.get(0).getFullEntry().getAttributeValue("cdrCounterActiveUserCount"));
    }

    @Test
    void counterWaitsForTheCacheEntry() throws Exception {
        // Without the cache source no CACHE_DN entry exists, so the counter writes nothing.
        syncServer("active-records-counter").pollOnce();
        assertNull(entry(COUNTER_DN));
    }

    @Test
    void unreachableDirectoryStopsTheStart() throws Exception {
        // Each source is built on its own so every one of them must fail at construction when its
        // directory cannot be reached.
        for (String name : List.of("software-products-status-cache", "removed-clients-cleanup", "active-records-counter")) {
            JSONObject settings = settings();
            // Copies the pingdirectory definition under the name elsewhere with port 1 and points
            // every source's ldap-server at that copy.
            settings.getJSONObject("externalServers").put("elsewhere", new JSONObject(settings.getJSONObject("externalServers").getJSONObject("pingdirectory").toString()).put("port", 1));
            for (Object source : settings.getJSONArray("syncSources")) {
                ((JSONObject) source).getJSONObject("arguments").put("ldap-server", "elsewhere");
            }
            // The failure comes from the SyncServer constructor as an EndpointException whose
            // message names the server, elsewhere.
            EndpointException error = assertThrows(EndpointException.class, () -> syncServer(settings, name));
            assertTrue(error.getMessage().contains("elsewhere"), error.getMessage());
        }
    }

    @Test
    void missingRequiredArgumentStopsTheStart() throws Exception {
        JSONObject settings = settings();
        JSONObject cleanup = settings.getJSONArray("syncSources").getJSONObject(2);
        // Only the cleanup source is kept and one of its arguments is removed, so the error can
        // only come from that source.
        cleanup.getJSONObject("arguments").remove("client-storage-basedn");
        settings.put("syncSources", new JSONArray().put(cleanup));

        // Arguments are checked in the constructor, before any poll, and the message names the
        // missing argument.
        ArgumentException error = assertThrows(ArgumentException.class, () -> new SyncServer(settings));
        assertTrue(error.getMessage().contains("client-storage-basedn"), error.getMessage());
    }
}
