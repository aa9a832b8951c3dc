// Stand-in for the federation server's SDK: only the members the adapter calls.
// A configuration is the adapter's field values by name and its tables by name.
package org.sourceid.saml20.adapter.conf;

import java.util.Map;

public class Configuration {
    private final Map<String, String> fields;
    private final Map<String, Table> tables;

    public Configuration(Map<String, String> fields, Map<String, Table> tables) {
        this.fields = fields;
        this.tables = tables;
    }

    public String getFieldValue(String name) {
        return fields.get(name);
    }

    public boolean getBooleanFieldValue(String name) {
        return Boolean.parseBoolean(fields.get(name));
    }

    public int getIntFieldValue(String name) {
        return Integer.parseInt(fields.get(name).trim());
    }

    public Table getTable(String name) {
        return tables.get(name);
    }
}
