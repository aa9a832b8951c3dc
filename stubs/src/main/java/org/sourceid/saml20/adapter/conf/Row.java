// Stand-in for the federation server's SDK: only the members the adapter calls.
package org.sourceid.saml20.adapter.conf;

import java.util.Map;

public class Row {
    private final Map<String, String> fields;

    public Row(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getFieldValue(String name) {
        return fields.get(name);
    }
}
