// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.http;

public final class CommonMediaTypes {
    public static final String APPLICATION_FORM_URL = "application/x-www-form-urlencoded";
    public static final String JSON = "application/json";
}
