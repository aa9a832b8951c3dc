// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.interceptor;

public enum Outcome {
    CONTINUE, RETURN
}
