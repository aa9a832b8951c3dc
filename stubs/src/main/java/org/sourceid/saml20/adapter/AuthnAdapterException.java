// Stand-in for the federation server's SDK: only the members the adapter calls.
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {
    public AuthnAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
