// Stand-in for the federation server's SDK: only the members the adapter calls.
// A settings field: its name, description, default value and validators.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public abstract class FieldDescriptor {
    private final String name;
    private final String description;
    private String defaultValue;
    private final List<FieldValidator> validators = new ArrayList<>();

    protected FieldDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public String getDefaultValue() { return defaultValue; }

    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

    public void addValidator(FieldValidator validator) { validators.add(validator); }

    public void validate(String value) throws ValidationException {
        for (FieldValidator validator : validators) {
            validator.validate(value);
        }
    }
}
