// Stand-in for the federation server's SDK: only the members the adapter calls.
package org.sourceid.saml20.adapter.gui.validation;

public interface FieldValidator {
    void validate(String value) throws ValidationException;
}
