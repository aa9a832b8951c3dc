// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.http.client;

import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.Method;

public class ClientRequest {
    private final Method method;
    private final String uri;
    private final Headers headers;
    private final byte[] body;

    public ClientRequest(Method method, String uri, Headers headers) {
        this(method, uri, headers, null);
    }

    public ClientRequest(Method method, String uri, Headers headers, byte[] body) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.body = body;
    }

    public static Headers createHeaders() {
        return new Headers();
    }

    public Method getMethod() { return method; }

    public String getUri() { return uri; }

    public Headers getHeaders() { return headers; }

    public byte[] getBody() { return body; }
}
