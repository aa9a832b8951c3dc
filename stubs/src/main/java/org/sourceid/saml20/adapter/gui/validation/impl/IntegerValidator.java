// Stand-in for the federation server's SDK: only the members the adapter calls.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class IntegerValidator implements FieldValidator {
    private final int min;
    private final int max;

    public IntegerValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public void validate(String value) throws ValidationException {
        try {
            int number = Integer.parseInt(value.trim());
            if (number < min || number > max) {
                throw new ValidationException(String.format("Value must be between %d and %d", min, max));
            }
        } catch (NumberFormatException | NullPointerException e) {
            throw new ValidationException("Value must be a whole number");
        }
    }
}
