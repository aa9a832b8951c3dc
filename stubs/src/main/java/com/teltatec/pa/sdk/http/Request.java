// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class Request {
    private final Method method;
    private final String uri;
    private final Headers headers;
    private Body body;

    public Request(Method method, String uri, Headers headers, Body body) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.body = body;
    }

    public Method getMethod() { return method; }

    public String getUri() { return uri; }

    public Headers getHeaders() { return headers; }

    public Body getBody() { return body; }

    public void setBodyContent(byte[] content) { this.body = new Body(content); }

    public Map<String, String[]> getQueryStringParams() throws URISyntaxException {
        String query = new URI(uri).getRawQuery();
        return Body.parseForm(query == null ? "" : query);
    }
}
