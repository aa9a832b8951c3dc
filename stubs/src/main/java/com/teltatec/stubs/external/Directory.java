// Stand-in for the directory server: the LDAP SDK's in-memory server, seeded from an LDIF file,
// without schema checking so that the plug-ins' own attributes can be stored.
package com.teltatec.stubs.external;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public final class Directory {
    public static final String BIND_DN = "cn=Directory Manager";
    public static final String BIND_PASSWORD = "password";

    private Directory() {
    }

    public static InMemoryDirectoryServer start(int port, String baseDN, String ldifPath) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", port));
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifPath);
        server.startListening();
        return server;
    }
}
