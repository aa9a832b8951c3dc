// Stand-in for the sync server: creates the sync sources named in its settings, lets each define and
// parse its arguments, initializes it, then polls it and applies each change to the destination directory.
package com.teltatec.stubs.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.teltatec.stubs.Http;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.sync.api.SyncSource;
import com.unboundid.directory.sdk.sync.config.SyncSourceConfig;
import com.unboundid.directory.sdk.sync.types.ChangeRecord;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.args.ArgumentParser;

import org.json.JSONObject;

public class SyncServer {
    private final JSONObject settings;
    private final Map<String, SyncSource> sources = new LinkedHashMap<>();
    private final Map<String, LinkedList<ChangeRecord>> pending = new LinkedHashMap<>();
    private final LDAPConnectionPool destination;

    /** Creates, configures and initializes every sync source; a bad argument stops the start. */
    public SyncServer(JSONObject settings) throws Exception {
        this.settings = settings;
        this.destination = connect(settings.getString("destination"), new LDAPConnectionOptions(), 1, 2);
        for (Object item : settings.getJSONArray("syncSources")) {
            JSONObject sourceSettings = (JSONObject) item;
            String name = sourceSettings.getString("name");
            SyncSource source = (SyncSource) Class.forName(sourceSettings.getString("class")).getDeclaredConstructor().newInstance();
            ArgumentParser parser = new ArgumentParser(name.replaceAll("[^A-Za-z0-9-]", "-"), source.getExtensionName());
            source.defineConfigArguments(parser);
            List<String> arguments = new ArrayList<>();
            JSONObject values = sourceSettings.getJSONObject("arguments");
            for (String argument : values.keySet()) {
                arguments.add("--" + argument);
                arguments.add(values.get(argument).toString());
            }
            parser.parse(arguments.toArray(new String[0]));
            source.initializeSyncSource(new Context(name), new SyncSourceConfig(), parser);
            sources.put(name, source);
            pending.put(name, new LinkedList<>());
        }
    }

    /** Polls every source once and applies what it returns. */
    public void pollOnce() {
        for (Map.Entry<String, SyncSource> item : sources.entrySet()) {
            String name = item.getKey();
            SyncSource source = item.getValue();
            LinkedList<ChangeRecord> queue = pending.get(name);
            try {
                // The AtomicLong is created anew on each poll and never read after the call, so
                // any count of still-pending changes the source stores in it is ignored here.
                queue.addAll(source.getNextBatchOfChanges(100, new AtomicLong(queue.size())));
                LinkedList<SyncOperation> completed = new LinkedList<>();
                while (!queue.isEmpty()) {
                    ChangeRecord record = queue.removeFirst();
                    SyncOperation operation = new SyncOperation(record, destination.getEntry(record.getIdentifiableInfo().toString()));
                    apply(source, operation);
                    completed.add(operation);
                }
                source.acknowledgeCompletedOps(completed);
            } catch (Exception e) {
                queue.clear();
                System.out.printf("[%s] poll failed: %s%n", name, e.getMessage());
            }
        }
    }

    public SyncSource getSyncSource(String name) {
        return sources.get(name);
    }

    private void apply(SyncSource source, SyncOperation operation) throws Exception {
        ChangeRecord record = operation.getChangeRecord();
        String dn = record.getIdentifiableInfo().toString();
        if (record.getChangeType() == ChangeType.DELETE) {
            if (operation.getDestinationEntryBeforeChange() != null) {
                destination.delete(dn);
            }
            return;
        }
        Entry entry = record.getFullEntry() != null ? record.getFullEntry() : source.fetchEntry(operation);
        if (entry == null) {
            return;
        }
        if (operation.getDestinationEntryBeforeChange() == null) {
            destination.add(new Entry(dn, entry.getAttributes()));
            return;
        }
        List<Modification> modifications = new ArrayList<>();
        for (String attributeName : record.getChangedAttributes()) {
            Attribute attribute = entry.getAttribute(attributeName);
            modifications.add(attribute == null ? new Modification(ModificationType.REPLACE, attributeName)
                    : new Modification(ModificationType.REPLACE, attributeName, attribute.getValues()));
        }
        destination.modify(dn, modifications);
    }

    private LDAPConnectionPool connect(String serverName, LDAPConnectionOptions options, int initial, int max) throws LDAPException {
        JSONObject servers = settings.getJSONObject("externalServers");
        if (!servers.has(serverName)) {
            throw new LDAPException(ResultCode.PARAM_ERROR, "Unknown external server " + serverName);
        }
        JSONObject server = servers.getJSONObject(serverName);
        LDAPConnection connection = new LDAPConnection(options, server.getString("host"), server.getInt("port"),
                server.getString("bindDN"), server.getString("bindPassword"));
        return new LDAPConnectionPool(connection, initial, max);
    }

    private class Context implements SyncServerContext {
        private final String sourceName;

        Context(String sourceName) {
            this.sourceName = sourceName;
        }

        public void logMessage(LogSeverity severity, String message) {
            System.out.printf("[%s] %s %s%n", sourceName, severity, message);
        }

        public LDAPConnectionPool getLDAPExternalServerConnectionPool(String serverName, LDAPConnectionOptions options,
                int initialConnections, int maxConnections, boolean throwOnConnectionFailure) throws LDAPException {
            return connect(serverName, options, initialConnections, maxConnections);
        }
    }

    public static void main(String[] args) throws Exception {
        JSONObject settings = Http.readJson(args.length > 0 ? args[0] : "stubs/conf/sync.json");
        SyncServer server = new SyncServer(settings);
        long interval = settings.optLong("pollIntervalSeconds", 5) * 1000;
        while (true) {
            server.pollOnce();
            Thread.sleep(interval);
        }
    }
}
