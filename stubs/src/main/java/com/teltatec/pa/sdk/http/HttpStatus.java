// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.http;

public final class HttpStatus {
    public static final HttpStatus OK = new HttpStatus(200);
    public static final HttpStatus UNAUTHORIZED = new HttpStatus(401);
    public static final HttpStatus NOT_FOUND = new HttpStatus(404);

    private final int code;

    public HttpStatus(int code) {
        this.code = code;
    }

    public boolean equals(Object other) {
        return other instanceof HttpStatus && ((HttpStatus) other).code == code;
    }

    public int hashCode() { return code; }

    public String toString() { return String.valueOf(code); }
}
