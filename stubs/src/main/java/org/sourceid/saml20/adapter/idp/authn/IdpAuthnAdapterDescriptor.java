// Stand-in for the federation server's SDK: only the members the adapter calls.
// The adapter's descriptor: its name, attribute contract and settings GUI.
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import com.teltatec.sdk.IdpAuthenticationAdapterV2;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor {
    private final IdpAuthenticationAdapterV2 adapter;
    private final String type;
    private final Set<String> attributeContract;
    private final boolean supportsExtendedContract;
    private final AdapterConfigurationGuiDescriptor guiDescriptor;
    private final boolean supportsPasswordReset;

    public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapterV2 adapter, String type, Set<String> attributeContract,
            boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiDescriptor, boolean supportsPasswordReset) {
        this.adapter = adapter;
        this.type = type;
        this.attributeContract = attributeContract;
        this.supportsExtendedContract = supportsExtendedContract;
        this.guiDescriptor = guiDescriptor;
        this.supportsPasswordReset = supportsPasswordReset;
    }

    public String getType() { return type; }

    public Set<String> getAttributeContract() { return attributeContract; }

    public AdapterConfigurationGuiDescriptor getGuiDescriptor() { return guiDescriptor; }
}
