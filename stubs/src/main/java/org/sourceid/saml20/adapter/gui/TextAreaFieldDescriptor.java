// Stand-in for the federation server's SDK: only the members the adapter calls.
package org.sourceid.saml20.adapter.gui;

public class TextAreaFieldDescriptor extends FieldDescriptor {
    public TextAreaFieldDescriptor(String name, String description, int rows, int columns) {
        super(name, description);
    }
}
