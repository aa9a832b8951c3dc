// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.policy;

public class SimplePluginConfiguration {
    private String name;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
