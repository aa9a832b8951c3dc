// Stand-in for the federation server's SDK: only the members the adapter calls.
// The adapter's descriptor: its name, attribute contract and settings GUI.
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import com.teltatec.sdk.IdpAuthenticationAdapterV2;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor {
    private final String type;
    private final Set<String> attributeContract;
    private final AdapterConfigurationGuiDescriptor guiDescriptor;

    public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapterV2 adapter, String type, Set<String> attributeContract,
            boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiDescriptor, boolean supportsPasswordReset) {
        this.type = type;
        this.attributeContract = attributeContract;
        this.guiDescriptor = guiDescriptor;
    }

    public String getType() { return type; }

    public Set<String> getAttributeContract() { return attributeContract; }

    public AdapterConfigurationGuiDescriptor getGuiDescriptor() { return guiDescriptor; }
}
