// Stand-in for the federation server's SDK: only the members the adapter calls.
package org.sourceid.saml20.adapter.gui;

public class ClientCertKeypairFieldDescriptor extends FieldDescriptor {
    public ClientCertKeypairFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
