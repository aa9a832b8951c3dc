// Stand-in for the federation server's SDK: only the members the adapter calls.
package com.teltatec.sdk;

import java.util.Map;

public class AuthnAdapterResponse {
    public enum AUTHN_STATUS { SUCCESS, IN_PROGRESS, FAILURE }

    private AUTHN_STATUS authnStatus;
    private Map<String, Object> attributeMap;

    public AUTHN_STATUS getAuthnStatus() { return authnStatus; }

    public void setAuthnStatus(AUTHN_STATUS authnStatus) { this.authnStatus = authnStatus; }

    public Map<String, Object> getAttributeMap() { return attributeMap; }

    public void setAttributeMap(Map<String, Object> attributeMap) { this.attributeMap = attributeMap; }
}
