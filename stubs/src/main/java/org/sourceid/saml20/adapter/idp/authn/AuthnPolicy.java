// Stand-in for the federation server's SDK: only the members the adapter calls.
package org.sourceid.saml20.adapter.idp.authn;

public class AuthnPolicy {
}
