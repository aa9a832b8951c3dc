// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// A third-party service the gateway can call: its base address.
package com.teltatec.pa.sdk.accessor.tps;

public class ThirdPartyServiceModel {
    private String address;

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }
}
