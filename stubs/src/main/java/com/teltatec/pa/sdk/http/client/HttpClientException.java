// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.http.client;

public class HttpClientException extends Exception {
    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
