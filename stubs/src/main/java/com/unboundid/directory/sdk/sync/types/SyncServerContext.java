// Stand-in for the sync server's SDK: only the members the sync sources call.
package com.unboundid.directory.sdk.sync.types;

import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;

public interface SyncServerContext {
    void logMessage(LogSeverity severity, String message);

    LDAPConnectionPool getLDAPExternalServerConnectionPool(String serverName, LDAPConnectionOptions options,
            int initialConnections, int maxConnections, boolean throwOnConnectionFailure) throws LDAPException;
}
