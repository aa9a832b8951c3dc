// Stand-in for the federation server's SDK: only the members the adapter calls.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

public class AdapterConfigurationGuiDescriptor {
    private final String description;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<FieldDescriptor> advancedFields = new ArrayList<>();
    private final List<TableDescriptor> tables = new ArrayList<>();
    private final List<ActionDescriptor> actions = new ArrayList<>();

    public AdapterConfigurationGuiDescriptor(String description) {
        this.description = description;
    }

    public String getDescription() { return description; }

    public void addField(FieldDescriptor field) { fields.add(field); }

    public void addAdvancedField(FieldDescriptor field) { advancedFields.add(field); }

    public void addTable(TableDescriptor table) { tables.add(table); }

    public void addAction(ActionDescriptor action) { actions.add(action); }

    public List<FieldDescriptor> getFields() { return fields; }

    public List<FieldDescriptor> getAdvancedFields() { return advancedFields; }

    public List<TableDescriptor> getTables() { return tables; }

    public List<ActionDescriptor> getActions() { return actions; }
}
