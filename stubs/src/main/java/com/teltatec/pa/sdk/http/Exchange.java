// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// One request through the gateway, its response once there is one, and the rules' properties.
package com.teltatec.pa.sdk.http;

import java.util.HashMap;
import java.util.Map;

public class Exchange {
    private final Request request;
    private Response response;
    private final Map<String, Object> properties = new HashMap<>();

    public Exchange(Request request) {
        this.request = request;
    }

    public Request getRequest() { return request; }

    public Response getResponse() { return response; }

    public void setResponse(Response response) { this.response = response; }

    public void setProperty(String name, Object value) { properties.put(name, value); }

    public Object getProperty(String name) { return properties.get(name); }
}
