// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.http;

public class Response {
    private final int statusCode;
    private final Headers headers;
    private Body body;

    public Response(int statusCode, Headers headers, Body body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() { return statusCode; }

    public Headers getHeaders() { return headers; }

    public Body getBody() { return body; }

    public void setBodyContent(byte[] content) { this.body = new Body(content); }
}
