// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.http.client;

import com.teltatec.pa.sdk.http.HttpStatus;

public class ClientResponse {
    private final HttpStatus status;
    private final byte[] body;

    public ClientResponse(HttpStatus status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    public HttpStatus getStatus() { return status; }

    public byte[] getBody() { return body; }
}
