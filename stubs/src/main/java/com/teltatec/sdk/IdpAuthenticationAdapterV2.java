// Stand-in for the federation server's SDK: only the members the adapter calls.
package com.teltatec.sdk;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public interface IdpAuthenticationAdapterV2 {
    IdpAuthnAdapterDescriptor getAdapterDescriptor();

    void configure(Configuration configuration);

    Map<String, Object> getAdapterInfo();

    AuthnAdapterResponse lookupAuthN(HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters)
            throws AuthnAdapterException, IOException;

    boolean logoutAuthN(Map inParameters, HttpServletRequest request, HttpServletResponse response, String resumePath)
            throws AuthnAdapterException, IOException;

    Map lookupAuthN(HttpServletRequest request, HttpServletResponse response, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath)
            throws AuthnAdapterException, IOException;
}
