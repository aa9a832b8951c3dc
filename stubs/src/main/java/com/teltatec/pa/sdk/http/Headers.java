// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// HTTP header fields, names matched without regard to case.
package com.teltatec.pa.sdk.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Headers {
    private final Map<String, List<String>> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public String getFirstValue(String name) {
        List<String> values = fields.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public void add(String name, String value) {
        fields.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }

    public void removeFields(String name) {
        fields.remove(name);
    }

    public void set(String name, String value) {
        removeFields(name);
        add(name, value);
    }

    public String getAuthorization() { return getFirstValue("Authorization"); }

    public void setAuthorization(String value) { set("Authorization", value); }

    public void setContentType(String value) { set("Content-Type", value); }

    public Map<String, List<String>> getFields() { return fields; }
}
