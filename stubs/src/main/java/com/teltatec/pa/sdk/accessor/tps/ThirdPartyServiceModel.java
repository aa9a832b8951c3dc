// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// A third-party service the gateway can call: its name and base address.
package com.teltatec.pa.sdk.accessor.tps;

public class ThirdPartyServiceModel {
    private String name;
    private String address;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }
}
