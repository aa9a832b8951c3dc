// Stand-in for the federation server's SDK: only the members the adapter calls.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

public class TableDescriptor {
    private final String name;
    private final String description;
    private final List<FieldDescriptor> rowFields = new ArrayList<>();

    public TableDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public void addRowField(FieldDescriptor field) { rowFields.add(field); }

    public List<FieldDescriptor> getRowFields() { return rowFields; }
}
