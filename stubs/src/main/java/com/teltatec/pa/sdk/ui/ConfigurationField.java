// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.ui;

public class ConfigurationField {
    private final String label;
    private final ConfigurationType type;
    private final boolean required;
    private final String defaultValue;
    private final boolean advanced;

    public ConfigurationField(String name, String label, ConfigurationType type, boolean required, String defaultValue, boolean advanced) {
        this.label = label;
        this.type = type;
        this.required = required;
        this.defaultValue = defaultValue;
        this.advanced = advanced;
    }

    public String toString() {
        return String.format("%s (%s, %s%s%s)", label, type, required ? "required" : "optional",
                defaultValue == null || defaultValue.isEmpty() ? "" : ", default " + defaultValue, advanced ? ", advanced" : "");
    }
}
