// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.http;

public enum Method {
    GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS;

    public String getName() {
        return name();
    }

    /** True for the methods whose requests carry no body. */
    public boolean isRequestBodyEmpty() {
        return this == GET || this == HEAD || this == DELETE || this == OPTIONS;
    }
}
